/*
 * Reads the active key from LocalDatabase as a pair of transformation name and Base64 key. It then
 * Base64-decodes the message, decrypts it and returns the result as UTF-8 text.
 */
package com.renbefen.icp.core.basecore;

import android.util.Base64;

import com.renbefen.icp.core.LocalDatabase;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Decrypts an encrypted message with the active key that ENC_SETTINGS stored
class MessageDecryptor
{
    // Returns the inner <lkkast> XML, or null without a key or on failure
    String decrypt(String data, long messageId) {
        String[] key = new LocalDatabase(KastApplication.app).getActiveKey();
        if (key == null || data == null) {
            return null;
        }
        try {
            // The method names the transformation, as "AES/ECB/PKCS5Padding"
            Cipher cipher = Cipher.getInstance(key[0]);
            // The key's algorithm is the first part of the transformation, e.g. "AES" from
            // "AES/ECB/PKCS5Padding".
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key[1], Base64.DEFAULT), key[0].split("/")[0]));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
        } catch (Exception ex) {
            // Any failure, such as a wrong key, bad padding or bad Base64, gives null, the same as
            // a missing key.
            return null;
        }
    }
}
