package resource;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the emulator ("monitor") detector that the start's risk check calls. It answers
 * from the device's real build properties: the fingerprint, model, maker, brand, device, product
 * and hardware names that the Android emulators and Genymotion report.
 */
public class MonitorManager {

    public interface Listener {
        void onResult(boolean isMonitor);
    }

    private static final MonitorManager INSTANCE = new MonitorManager();

    public static MonitorManager getInstance() {
        return INSTANCE;
    }

    public boolean checkMonitor(Context context, Listener listener) {
        boolean result = startsWith(Build.FINGERPRINT, "generic") || startsWith(Build.FINGERPRINT, "unknown")
                || contains(Build.MODEL, "google_sdk") || contains(Build.MODEL, "Emulator")
                || contains(Build.MODEL, "Android SDK built for")
                || contains(Build.MANUFACTURER, "Genymotion")
                || (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic"))
                || startsWith(Build.PRODUCT, "sdk") || contains(Build.PRODUCT, "emulator")
                || contains(Build.HARDWARE, "goldfish") || contains(Build.HARDWARE, "ranchu")
                || contains(Build.HARDWARE, "vbox86");
        if (listener != null) {
            listener.onResult(result);
        }
        return result;
    }

    private static boolean startsWith(String value, String prefix) {
        return value != null && value.startsWith(prefix);
    }

    private static boolean contains(String value, String part) {
        return value != null && value.contains(part);
    }
}
