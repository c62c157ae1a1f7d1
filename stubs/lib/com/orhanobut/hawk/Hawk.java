// Replacement for Hawk 1.x: typed key-value storage; each value goes through the Parser, is encrypted with the password (HIGHEST) and is kept in the Storage.
package com.orhanobut.hawk;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Hawk {

    private static final String TAG = "Hawk";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile HawkBuilder settings;
    private static volatile SecretKeySpec key;

    private Hawk() {
    }

    public static HawkBuilder init(Context context) {
        return new HawkBuilder(context);
    }

    static void start(HawkBuilder builder) {
        SecretKeySpec secretKey = null;
        if (builder.encryptionMethod == HawkBuilder.EncryptionMethod.HIGHEST) {
            try {
                byte[] salt = builder.context.getPackageName().getBytes(UTF_8);
                PBEKeySpec spec = new PBEKeySpec(builder.password.toCharArray(), salt, 1000, 128);
                byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
                secretKey = new SecretKeySpec(encoded, "AES");
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make the encryption key", e);
            }
        }
        key = secretKey;
        settings = builder;
    }

    private static HawkBuilder settings() {
        HawkBuilder current = settings;
        if (current == null) {
            throw new IllegalStateException("Hawk is not built. Please call build() first.");
        }
        return current;
    }

    public static <T> boolean put(String key, T value) {
        HawkBuilder current = settings();
        if (value == null) {
            return remove(key);
        }
        try {
            String stored = value.getClass().getName() + "@" + encrypt(current.parser.toJson(value));
            boolean done = current.storage.put(key, stored);
            log(current, "put " + key + (done ? "" : " failed"));
            return done;
        } catch (Exception e) {
            Log.e(TAG, "put " + key, e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        HawkBuilder current = settings();
        String stored = current.storage.get(key);
        log(current, "get " + key + (stored == null ? ": none" : ""));
        if (stored == null) {
            return null;
        }
        try {
            int at = stored.indexOf('@');
            Class<?> type = Class.forName(stored.substring(0, at), false, Hawk.class.getClassLoader());
            return (T) current.parser.fromJson(decrypt(stored.substring(at + 1)), type);
        } catch (Exception e) {
            Log.e(TAG, "get " + key, e);
            return null;
        }
    }

    public static boolean remove(String key) {
        HawkBuilder current = settings();
        log(current, "remove " + key);
        return current.storage.remove(key);
    }

    private static void log(HawkBuilder current, String message) {
        if (current.logLevel == LogLevel.FULL) {
            Log.d(TAG, message);
        }
    }

    private static String encrypt(String text) throws Exception {
        byte[] plain = text.getBytes(UTF_8);
        SecretKeySpec secretKey = key;
        if (secretKey == null) {
            return Base64.encodeToString(plain, Base64.NO_WRAP);
        }
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String decrypt(String text) throws Exception {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        SecretKeySpec secretKey = key;
        if (secretKey == null) {
            return new String(data, UTF_8);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), UTF_8);
    }
}
