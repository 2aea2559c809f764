/*
 * Seals a string with AES-GCM under a fixed key and returns the Base64 of the 12-byte random IV
 * followed by the ciphertext and its 128-bit tag.
 */
package com.miverel.wsoutdoor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the identifier sent to GEN_Register with the key shared with the server: AES-GCM
 * under a random 12-byte IV, which leads the Base64 text.
 */
public class Encryption {

    /**
     * The UTF-8 bytes of this string are used directly as the AES key. A string whose bytes are
     * not 16, 24 or 32 long fails at init and ends up as IllegalStateException.
     */
    private static final byte[] KEY = "NeoCare-OutDoor!".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[12];
            // GCM must not see the same IV twice under one key, hence a new random one on each
            // call.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // doFinal appends the 16-byte tag, so an 8-byte text gives 12 + 8 + 16 = 36 bytes,
            // which is 48 Base64 characters; NO_WRAP keeps them on one line.
            byte[] message = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, message, 0, iv.length);
            System.arraycopy(sealed, 0, message, iv.length, sealed.length);
            return Base64.encodeToString(message, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
