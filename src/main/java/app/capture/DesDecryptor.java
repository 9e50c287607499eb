/*
 * Decrypts DESede/CBC strings with a fixed key and IV that are built inside the class, for callers
 * that hold encoded values. The static initializer runs once when the class loads, before any call
 * to decrypt. Each call rebuilds the key, cipher and IV, so no state is shared between calls.
 */
package app.capture;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import x0.ByteDecoder;

public abstract class DesDecryptor {
    static {
        try {
            MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Decrypts an encoded DESede/CBC value; blank or "null" input is returned unchanged.
    public static String decrypt(String S) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (S == null || S.trim().isEmpty() || S.equals("null")) {
            return S;
        }
        // The key bytes come from decoding a constant, turning it into a UTF-8 string and calling
        // getBytes() with the platform charset. DESedeKeySpec needs at least 24 bytes, or it
        // throws InvalidKeyException.
        byte[] keyBytes = new String(new ByteDecoder().decode("ZjNmNGIzOWMyNTAzMGQ0MTk0YTM5YzUxNjViNzU1YTM="), "UTF-8").getBytes();
        DESedeKeySpec spec = new DESedeKeySpec(keyBytes);
        SecretKey key = SecretKeyFactory.getInstance("desede").generateSecret(spec);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        // DESede in CBC mode needs an IV of exactly 8 bytes. Any other length makes init throw
        // InvalidAlgorithmParameterException.
        byte[] ivBytes = new String(new ByteDecoder().decode("MzhkOWJjMzI="), "UTF-8").getBytes();
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
        // The input is decoded by ByteDecoder before decryption. A wrong key or damaged input
        // usually surfaces as BadPaddingException.
        return new String(cipher.doFinal(new ByteDecoder().decode(S)), "UTF-8");
    }
}
