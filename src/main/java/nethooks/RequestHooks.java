package nethooks;

import tracking.CallTracker;

/**
 * Hooks the HTTP plugin runs before a request and after its response; they track the call in
 * flight like the other transfers.
 */
public class RequestHooks {

    public static void onBeforeRequest(Object call) {
        CallTracker.begin(call);
    }

    public static void onAfterResponse(Object call) {
        CallTracker.end(call);
    }
}
