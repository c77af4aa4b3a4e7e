package com.wellebex.khylib.utils;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the account-opening SDK's EncodingUtils (not served by any registry): the bytes of
 * a string in the given charset, or in the default one when that charset is unknown.
 */
public class EncodingUtils {
    public static byte[] getBytes(String data, String charset) {
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }
}
