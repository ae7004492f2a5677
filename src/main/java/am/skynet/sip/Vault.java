package am.skynet.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secrets at rest: the SIP password and named values such as "tls_key". Every value is sealed
 * with AES/GCM under one key that never leaves Android Keystore; the private "account" preferences
 * hold only the IV and the ciphertext, beside the account they belong to, so that clearing the
 * account on logout removes them too. All access is serialised on the class.
 */
final class Vault {
    static final String STORE = "AndroidKeyStore", ALIAS = "am.skynet.sip.vault", PREFS = "account", PASSWORD = "sip_password";

    private Vault() {}

    /** The SIP password, "" when none is stored. */
    static String read(Context c) throws Exception { return get(c, PASSWORD); }

    /**
     * Throws when the password cannot be stored, so callers never write the account or connect
     * with a password that is not really saved.
     */
    static void save(Context c, String password) throws Exception { put(c, PASSWORD, password); }

    /**
     * "" when nothing is stored under the name, without touching the keystore. A stored value
     * that cannot be opened (key gone, data altered) throws instead of reading as empty.
     */
    static synchronized String get(Context c, String name) throws Exception {
        String stored = prefs(c).getString(name, "");
        if (stored.isEmpty()) return "";
        // Layout: one byte of IV length, the IV, then the ciphertext with its 16-byte tag.
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        int ivLength = data[0];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, data, 1, ivLength));
        return new String(cipher.doFinal(data, 1 + ivLength, data.length - 1 - ivLength), StandardCharsets.UTF_8);
    }

    /**
     * An empty or null value removes the entry. commit() is synchronous, and a failed write
     * throws like a failed encryption.
     */
    static synchronized void put(Context c, String name, String value) throws Exception {
        SharedPreferences.Editor editor = prefs(c).edit();
        if (value == null || value.isEmpty()) editor.remove(name);
        else {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Keystore keys choose their own random IV; passing one in is refused.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), iv = cipher.getIV();
            byte[] data = new byte[1 + iv.length + sealed.length];
            data[0] = (byte) iv.length;
            System.arraycopy(iv, 0, data, 1, iv.length);
            System.arraycopy(sealed, 0, data, 1 + iv.length, sealed.length);
            editor.putString(name, Base64.encodeToString(data, Base64.NO_WRAP));
        }
        if (!editor.commit()) throw new IOException("Не удалось записать хранилище");
    }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * The AES-256 key from Android Keystore. Only writing creates a missing key; reading without
     * one throws, because the stored data can no longer be opened.
     */
    static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        if (!create) throw new IOException("Ключ хранилища недоступен");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
