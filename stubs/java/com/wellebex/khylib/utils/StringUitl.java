package com.wellebex.khylib.utils;

/**
 * Stand-in for the account-opening SDK's StringUitl (not served by any registry).
 */
public class StringUitl {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
