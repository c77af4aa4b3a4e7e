package com.talsaza.femas.common.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * String helpers shared by the femas modules.
 */
public class FmStringUtil {

    private static final AtomicInteger ATOMIC_ID = new AtomicInteger(0);

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * True for a non-empty string of ASCII digits only.
     */
    public static boolean isNumeric(String str) {
        if (isNullOrEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * A random nonce for the request signature, unique per call; the time is folded into it.
     */
    public static String generateNonce(long time) {
        return UUID.nameUUIDFromBytes((UUID.randomUUID().toString() + time).getBytes()).toString().replace("-", "");
    }

    public static int getAtomicId() {
        return ATOMIC_ID.incrementAndGet();
    }
}
