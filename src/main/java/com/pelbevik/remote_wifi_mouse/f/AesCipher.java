/*
 * Static helpers that encrypt and decrypt strings with a javax.crypto transformation chosen by the
 * caller, and carry the ciphertext as Base64 text. Both helpers pass the caller's iv array through
 * newIv, which fills it with fresh random bytes before the cipher is initialised. makeKey turns a
 * string into an AES key spec.
 */
package com.pelbevik.remote_wifi_mouse.f;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static String decrypt(String cipherTransformation, String encryptedText,
                                        SecretKey key, byte[] iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec ivSpec = newIv(iv);
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        // Base64.DEFAULT decoding accepts the line breaks that encodeToString with DEFAULT
        // inserts.
        byte[] encryptedTextBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        byte[] decryptedTextBytes = cipher.doFinal(encryptedTextBytes);
        // Builds the text from the decrypted bytes using the platform default charset.
        return new String(decryptedTextBytes);
    }

    public static String encrypt(String cipherTransformation, String plainText,
                                        SecretKey key, byte[] iv )
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        IvParameterSpec ivSpec = newIv(iv);
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        // After this call the caller's iv array holds the IV that was actually used for
        // encryption.
        byte[] encryptedTextBytes = cipher.doFinal(plainText.getBytes());
        // DEFAULT output wraps lines at 76 characters and ends with a newline.
        return Base64.encodeToString(encryptedTextBytes, Base64.DEFAULT);
    }

    // Fills the given array with random bytes and wraps it as the IV
    public static IvParameterSpec newIv(byte[] iv) {
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public static SecretKey makeKey(String key) {
        // The key bytes are the string's bytes in the default charset. A 32-character ASCII string
        // gives 32 bytes, which is AES-256. Byte lengths other than 16, 24 or 32 fail at
        // cipher.init with InvalidKeyException.
        return new SecretKeySpec(key.getBytes(), "AES");
    }
}
