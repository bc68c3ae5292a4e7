package lorvilia.opencart.mobikul.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {
    /**
     * Returns Base64 RSA ciphertext, or null if the key or input is rejected. PKCS#1 padding
     * limits input to the key size minus 11 bytes, e.g. 245 UTF-8 bytes for a 2048-bit key.
     */
    public static String encrypt(String rawText, String base64PublicKey){
        String encoded = null;
        try {
            //converting the base64 formated public key to PublicKey object
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(base64PublicKey,Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            //encrypting the data with the public key
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            //base64 encode the encrypted bytes to get a string
            byte[] encodedBytes = cipher.doFinal(rawText.getBytes("UTF-8"));
            // DEFAULT flags insert line breaks and a trailing newline into the output.
            encoded = Base64.encodeToString(encodedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return encoded;
    }
}
