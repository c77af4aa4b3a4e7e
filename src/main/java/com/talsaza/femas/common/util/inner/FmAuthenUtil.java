package com.talsaza.femas.common.util.inner;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a PEM public key (RSA/ECB/PKCS1Padding, Base64 without line breaks).
 */
public class FmAuthenUtil {

    /**
     * @return the Base64 cipher text, or "" when the key or the text cannot be used
     */
    public static String encrypt(String plain, String pemPublicKey) {
        if (plain == null || pemPublicKey == null) {
            return "";
        }
        try {
            String body = pemPublicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            FmLog.d("FmAuthenUtil", "encrypt: " + e.getMessage());
            return "";
        }
    }
}
