package app.resource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hex MD5 digest of an already salted text: the request "sign" header, the update package's
 * signature and password, and the authentication plugin's hash.
 */
public class SaltedHasher {

    public static String hash(String saltedText) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(saltedText.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static String sign(String saltedText) throws Exception {
        return hash(saltedText);
    }
}
