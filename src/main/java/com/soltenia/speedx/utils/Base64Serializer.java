package com.soltenia.speedx.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serializes objects, seals them with AES-GCM under the given key (a random IV goes in front) and
 * writes the result as Base64. A changed string or a wrong key fails to read.
 */
public class Base64Serializer {

    private static final int IV_LENGTH = 12;

    public static String serializeSecure(Serializable data, byte[] key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(data);
            out.close();

            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(bytes.toByteArray());

            byte[] all = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, all, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, all, IV_LENGTH, sealed.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object deserializeSecure(String s, byte[] key) throws Exception {
        byte[] all = Base64.decode(s, Base64.NO_WRAP);
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(all, 0, iv, 0, IV_LENGTH);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
        return new ObjectInputStream(new ByteArrayInputStream(plain)).readObject();
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
