package tracking;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps the transfers (downloads, uploads) that are in flight: begin when one starts, end when
 * its response arrives.
 */
public class CallTracker {

    private static final Map<Object, Long> ACTIVE = Collections.synchronizedMap(new IdentityHashMap<>());

    public static void begin(Object call) {
        ACTIVE.put(call, System.currentTimeMillis());
    }

    public static void end(Object call) {
        ACTIVE.remove(call);
    }

}
