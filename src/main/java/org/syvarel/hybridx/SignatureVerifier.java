/*
 * Checks a SHA1withRSA signature over a string, taking both the signature and the X.509-encoded
 * public key as Base64 text. Any empty argument returns false at once, while a malformed key or an
 * algorithm problem surfaces as one of the declared checked exceptions.
 */
package org.syvarel.hybridx;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

    public static boolean verifySignature(String signContent, String sign, String publicKey)
            throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException {
        if (TextUtils.isEmpty(signContent) || TextUtils.isEmpty(sign)
                || TextUtils.isEmpty(publicKey)) {
            return false;
        }

        // Holds the content being verified, encoded with the platform default charset, so the
        // signer must have signed the same byte sequence.
        byte[] keyBytes = signContent.getBytes();
        byte[] sigBytes = Base64.decode(sign, Base64.DEFAULT);
        byte[] keyEncode = Base64.decode(publicKey, Base64.DEFAULT);
        X509EncodedKeySpec x509 = new X509EncodedKeySpec(keyEncode);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(x509);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(pubKey);
        signature.update(keyBytes);
        return signature.verify(sigBytes);
    }
}
