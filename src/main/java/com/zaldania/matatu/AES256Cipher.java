/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. Both methods build a
 * fresh Cipher per call and share one static IV, so data only decrypts with the same key bytes
 * that encrypted it.
 */
package com.zaldania.matatu;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {
    /**
     * Fixed IV bytes used by both encrypt and decrypt; changing them makes previously encrypted
     * data undecryptable.
     */
    private static byte[] ivBytes = "a2xhcgAAAAAAAAAA".getBytes();

    /**
     * The key length picks the AES variant, and init throws InvalidKeyException for lengths other
     * than 16, 24 or 32. Padding rounds output up to the next multiple of 16: 20 input bytes give
     * 32, and 16 give 32.
     */
    public static byte[] encrypt(byte[] keyBytes, byte[] dataBytes) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher;
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

        return cipher.doFinal(dataBytes);
    }

    /**
     * A wrong key or altered input usually surfaces here as BadPaddingException from doFinal.
     */
    public static byte[] decrypt(byte[] keyBytes, byte[] dataBytes) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

        return cipher.doFinal(dataBytes);
    }
}
