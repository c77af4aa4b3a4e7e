/*
 * Encrypts and decrypts short strings with RSA, using a key pair embedded as Base64 constants.
 * encrypt and decrypt pass the matching embedded key to rsaEncrypt and rsaDecrypt. Those parse the
 * key on every call, apply PKCS#1 v1.5 padding and carry ciphertext as unwrapped Base64. Any
 * failure comes back as an empty string, so a caller cannot tell an error from an empty plaintext.
 */
package app.resource;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA工具类
 * */
public class RsaCipher {
    /**
     * Reverses encrypt: text produced with the embedded public key decrypts back to the original
     * here.
     */
    public static String decrypt(String encryptedText){
        return rsaDecrypt(encryptedText,PRIVATE_KEY);
    }
    /**
     * Base64-decodes the input, decrypts it as one RSA block and decodes the result as UTF-8. A
     * malformed key, bad Base64, wrong key or padding failure all return "".
     */
    public static String rsaDecrypt(String encryptedText, String privateKeyBase64) {
        try {
            PrivateKey privateKey = loadPrivateKey(privateKeyBase64);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decrypted = cipher.doFinal(Base64.decode(encryptedText, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encrypts with the embedded public key, producing output meant for decrypt.
     */
    public static String encrypt(String plainText){
        return rsaEncrypt(plainText,PUBLIC_KEY);
    }
    /**
     * Only one block is processed, so the UTF-8 plaintext must fit within the modulus size minus
     * 11 padding bytes; otherwise doFinal throws and "" is returned. PKCS#1 v1.5 padding is
     * random, so encrypting the same text twice gives different outputs.
     */
    public static String rsaEncrypt(String plainText, String publicKeyBase64) {
        try {
            PublicKey publicKey = loadPublicKey(publicKeyBase64);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = cipher.doFinal(data);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Expects Base64 of a PKCS#8 DER private key. Invalid Base64 throws from Base64.decode, and
     * rsaDecrypt's catch turns that into "".
     */
    private static PrivateKey loadPrivateKey(String base64Key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] key = Base64.decode(base64Key, Base64.NO_WRAP);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(key);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo DER key.
     */
    private static PublicKey loadPublicKey(String base64Key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] key = Base64.decode(base64Key, Base64.NO_WRAP);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(key);
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    // 私钥 Base64 编码（PKCS#8），与下方公钥为本应用生成的一对，只用于本地存储加解密
    private static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDC9az3pdAbhg0mbHaMuizz" +
            "4+BGbY1rd1Rq3I/aKT2CmsBr0DngRsJd5w+IiwoN6KNlz/oSfT5AX6WgfOK/GGsIbEaSiZq9" +
            "jom7uDYNbK0hEzT6Pt+IiZjU8eZarfczHn8G3vQ8zSW00i3vEIT9V1gcIOoLrOTXTMKGn+tf" +
            "iNTmgkWAkAwjQJHoiwGKg31LsHvAoL9RTdlq7npkhpuH5OVeNXvIvzUhdSq1ebZvaRFfxODa" +
            "IPF6ZEHzNIgGsdGYb8+Wv9dGz34sG5gpntBzpf4jrKnS0DhexEGF4fRHkIYLdW/Al9+QUcQC" +
            "4GRLzBbq0HWCZcSLvY18VI+AwanpJHR8RmNGOVJXphLMGadQTTD354lnHihBE4rohHekHpm9" +
            "yZAmcBrp4C7tIyF0t/vOzBTqnLufKkz73Qo7fV5oBUD/mDqh1/cp9my0cT5Vt7IjImh+vKGf" +
            "o3fffJfzSqBrDWeu4B/tJQG7cOkYmRs3zkKUoVxnHkabzXRZr9NimA6yvAjFCkJ86wrqcUyE" +
            "YkCaS08fTzfiM+l7P4FNE1GSlrI4h8RQ5uJMTZrc00shDJyUEdKIaMyI70Gf+OYu+clmqG7c" +
            "hcolePVfOPQSyGSSmN7ZI65miXWI8KxO+sMqIV/4zyj4GJOXURZbp7CCxihIqG5p9iqUo2EJ" +
            "gVDeTRJ4IDPav1VzG/QGflZoZZNCuKGqqP9kt+1DKB3lKUaE+++mHjPDqVfDCXUITWb6nvet" +
            "RKT5knssIbv5QK3xaimsIt8dUXxOTiYArIsAv0rhp8dPX+O8m6pydc9z1MLOvu7K628z0285" +
            "X9PoPQ8hrWE3Ct2Pn6dIQS/x/RDrYpkBJuBZ72mfG6cQ0uBrL56mQ7OkcgHEdCTBJ0kXcUzV" +
            "0QONAW3TMdBmekv8KLG6UCwPIfZ+VdnDqmThwc7bs5liJjIqECPopguC4HKYYRDgLbHCt3UO" +
            "LMOvsihIr4y3wBupKIThhvLJsp6n1OA69sP8imuXQKy/QTah+7MNvm0kxtc1lqwGd+ji6c6c" +
            "p/4jCKCAJjUCkNAqydFOwDRvpSfT1iFhEsw0WCTpzmJnUzBteNeO24CqtPpie2VJ8hU1aNIb" +
            "sHzflkEMJzHsv8Yg0WMm7obMTWmvpDXt96KcmSuneAj+Af5le3oUmabviTvngiEOit21YmDX" +
            "ul3ql3gpNoZAT+an49h+Z2aGg+CsBvwlbbliKXptVvhC83GJYlHXkBDYVYVSPBTN+aoYPfBg" +
            "Khh+bW4bcEwGS7eJuj0NqRTEGGyP68QB61Ntw7QatmDpBE4skpA/E4nECcD/sg1bdFwSF2wR" +
            "Efaxr2/a43tj/20vRAXMNBkf24bZ8QhX6vG3ZbaRucMnJ9CTiPAnjnKR9M2dx8iaY1OJNkZ0" +
            "AvlbuObcuNUKhBPhJ2Iiuj/ufsoAG9kd/Tu1RVdee6HbCiVWO3Po5o91xvgNgi5I3luJL0uC" +
            "xlJCH3Iz9tMGgBfU+OUH1II8p/IstrPi6FO9yy1hgzp2Ugf1KIxgtEd90z0jSFytmXBv8K+G" +
            "Vo+V2e0j22q4AhCqs9a5TOqI78WDWoPEOhXMcYAe";

    // 公钥 Base64 编码
    private static final String    PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwvWs96XQG4YNJmx2jLos8+PgV8TN" +
            "m4eQKdh/7yVOy46k3tiaryJQZdHvjmq5gejycqv3WcQeBCNgaIjif1DKUbU7C8Dn946JupEk" +
            "y7kO8VpGfFbPl7jWmfLT4oYr3j3t0vKQeW0EONMdZSUzO09p8lC6QH1CkkmEjXvrMYjU63sy" +
            "RcQmnUygLp6QzL9OirmMD2iNDhZKm+aW8XZnBOCkXGV31rq1KsVoN44yIXygbcBU7yDxdmUW" +
            "KggIhnJiDHtPlY+ngseuWwe6obKUqcofMqycSNk3sbzAEN4FCYiAVnyfzr+Pl0nVSOBkTXAX" +
            "6+Fg0D8UznwOdBgvgZXbHzyzuQIDAQAB";
}
