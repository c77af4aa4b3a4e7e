/*
 * String helpers for random alphanumeric text, lowercase hex from bytes, and an any-empty check.
 */
package org.syvarel.hybridx;

import android.text.TextUtils;

import java.util.Random;

public class StringUtils {

    /**
     * 生成随机字符串
     *
     * @param length 随机字符串长度
     */
    public static String randomString(int length) {
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        // A length of 0 or less gives an empty string; each character picks one of three classes
        // with equal chance.
        for (int i = 0; i < length; i++) {
            switch (random.nextInt(3)) {
                case 0:
                    // Math.round of a value in [0,25) plus 65 yields 65 to 90, A to Z, with A and
                    // Z half as likely as the other letters; the lowercase case does the same from
                    // 97.
                    String upper = String.valueOf((char) Math.round(Math.random() * 25 + 65));
                    sb.append(upper);
                    break;
                case 1:
                    String lower = String.valueOf((char) Math.round(Math.random() * 25 + 97));
                    sb.append(lower);
                    break;
                case 2:
                    String num = String.valueOf(new Random().nextInt(10));
                    sb.append(num);
            }
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        // The masks keep the sign of a negative byte out, so byte -1 gives 15 and 15, then FF,
        // lowercased to ff.
        for (int i = 0; i < bytes.length; i++) {
            // 高四位
            int high = (bytes[i] & 0xF0) >> 4;
            // 低四位
            int low = bytes[i] & 0x0F;
            sb.append(hexDigits[high]);
            sb.append(hexDigits[low]);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * True if any argument is null or empty; with no arguments the loop never runs and the result
     * is false.
     */
    public static boolean isAnyEmpty(String... strings) {
        for (String string : strings) {
            if (TextUtils.isEmpty(string)) {
                return true;
            }
        }
        return false;
    }
}
