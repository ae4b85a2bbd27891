/*
 * Encrypts and decrypts ASCII text with a raw 16-byte AES key in ECB mode without cipher padding.
 * doEncrypt zero-fills the text up to a whole number of 16-byte blocks, and doDecrypt strips
 * trailing zero bytes after decrypting. Both methods log any failure and rethrow it wrapped in a
 * RuntimeException.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密
 * 
 */
public class AES128Utils {
    private static final String TAG = "AES128Utils";

    public static String doDecrypt(byte[] aesKeyRaw, byte[] encryptedBytes) {
        // Only a non-null key has its length checked here; a null key reaches SecretKeySpec, whose
        // exception is wrapped by the catch below.
        if (aesKeyRaw != null && aesKeyRaw.length != 16) {
            throw new RuntimeException("key length must be 16");
        }

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(aesKeyRaw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            // With NoPadding, the ciphertext length must be a multiple of 16 or doFinal throws.
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            // strip the trailing zero padding
            byte[] rawContentBytes;
            int index = 0;
            // Scans back to the last non-zero byte. If every byte is zero, index ends at -1 and
            // the result is an empty string. Zero bytes that really ended the original text are
            // removed as well.
            for (index = decryptedBytes.length - 1; index >= 0; index--) {
                if (decryptedBytes[index] != 0) {
                    break;
                }
            }
            rawContentBytes = new byte[index + 1];
            for (int i = 0, len = rawContentBytes.length; i < len; i++) {
                rawContentBytes[i] = decryptedBytes[i];
            }

            return new String(rawContentBytes, "ASCII");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }

    }

    public static byte[] doEncrypt(byte[] aesKeyRaw, String rawContent) {
        if (aesKeyRaw != null && aesKeyRaw.length != 16) {
            throw new RuntimeException("key length must be 16");
        }

        try {
            byte[] rawContentBytes = rawContent.getBytes("ASCII");
            // zero-pad up to a multiple of the 16-byte block size
            byte[] rawContentBytesWithZeroPadding = new byte[(int) Math.ceil(rawContentBytes.length / 16.0) * 16];

            // Copies the text into the front of the padded buffer. For example, 20 bytes get a
            // 32-byte buffer (ceil(20/16.0) = 2 blocks) whose last 12 bytes stay zero. Empty text
            // gives a zero-length buffer.
            for (int i = 0, len = rawContentBytes.length; i < len; i++) {
                rawContentBytesWithZeroPadding[i] = rawContentBytes[i];
            }

            SecretKeySpec skeySpec = new SecretKeySpec(aesKeyRaw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(rawContentBytesWithZeroPadding);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
