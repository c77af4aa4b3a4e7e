package com.talsaza.femas.common.util.inner;

import app.resource.RsaCipher;

/**
 * RSA encryption with a PEM public key, through RsaCipher (RSA/ECB/PKCS1Padding, Base64 without
 * line breaks).
 */
public class FmAuthenUtil {

    /**
     * @return the Base64 cipher text, or "" when the key or the text cannot be used
     */
    public static String encrypt(String plain, String pemPublicKey) {
        if (plain == null || pemPublicKey == null) {
            return "";
        }
        String body = pemPublicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return RsaCipher.rsaEncrypt(plain, body);
    }
}
