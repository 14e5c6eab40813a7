package com.hp.mvisor.misc;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * Decrypts stored secrets (destination passwords). A stored value is the Base64 of a 12-byte
 * IV followed by the AES/GCM ciphertext and its 128-bit tag; the AES key is the Base64 value of
 * the setting {@code mvisor.crypto.key}.
 */
public final class Crypto {

    public static final String KEY_PROPERTY = "mvisor.crypto.key";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private Crypto() {
    }

    public static String decrypt(String encrypted) throws Exception {
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null || key.isBlank()) {
            throw new GeneralSecurityException("No decryption key set in " + KEY_PROPERTY);
        }
        if (encrypted == null) {
            throw new GeneralSecurityException("Nothing to decrypt");
        }
        byte[] data = Base64.getDecoder().decode(encrypted.trim());
        if (data.length < IV_LENGTH + TAG_BITS / 8) {
            throw new GeneralSecurityException("Encrypted value too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"),
                new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
