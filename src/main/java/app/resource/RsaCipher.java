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
    public static String decrypt(String encryptedText){
        return rsaDecrypt(encryptedText,PRIVATE_KEY);
    }
    public static String rsaDecrypt(String encryptedText, String privHex) {
        try {
            PrivateKey privateKey = loadPrivateKey(privHex);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decrypted = cipher.doFinal(Base64.decode(encryptedText, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String encrypt(String encryptedText){
        return rsaEncrypt(encryptedText,PUBLIC_KEY);
    }
    public static String rsaEncrypt(String plainText, String pubHex) {
        try {
            PublicKey publicKey = loadPublicKey(pubHex);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = cipher.doFinal(data);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static PrivateKey loadPrivateKey(String hex) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] key = Base64.decode(hex, Base64.NO_WRAP);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(key);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    private static PublicKey loadPublicKey(String hex) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] key = Base64.decode(hex, Base64.NO_WRAP);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(key);
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    private static final String PRIVATE_KEY = "YOUR_RSA_PRIVATE_KEY_BASE64";

    // 公钥 Base64 编码
    private static final String    PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1nZTt2N/ISi2z8YTCBOX3eZM" +
            "9NXsUySwng+G/17ChuDKRscpcogwVjodyUNmR0roaZa3X58jRQnXbYJfpo9APA9NhwAgK/NO" +
            "qamnaI55hWONFDDTXrk69ymTapZhRUfYiGzuaETrNP+L0Z5ulPUQj6pl+zw5NrhU464AwbWa" +
            "r1FT8/mhk4A7qyqEaLeZ5VKpowDDlv4969/on3bYQx28N4vi2fBWXbPnCDsI9UeHFfL2E8uG" +
            "AnbGFoLeIt/7V9p1pZQZoCGoS9hw8sPDAfMR8eftD32t3P0SxReFRvKEFu0IE96hmE1CFSMk" +
            "U7LZk+vbMw6QLiiLxH+ZZ5NS6TKZfQIDAQAB";
}
