// Stand-in for Android Keystore under Robolectric, which has no "AndroidKeyStore" provider: a plain
// software java.security.Provider of that name. Its KeyStore keeps keys in memory for the life of
// the class, and its AES KeyGenerator takes an android.security.keystore.KeyGenParameterSpec and
// stores the new key under the spec's alias, as the device keystore does. Ciphers come from the
// JDK's own provider. The start and the tests call install(); uninstall() makes Vault refuse.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SoftKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** Alias to key, shared by every KeyStore instance like the one keystore of a device. */
    static final Map<String, Key> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());
    static final Map<String, Date> CREATED = Collections.synchronizedMap(new LinkedHashMap<>());

    private SoftKeyStore() {
        super(NAME, "1.0", "Software stand-in for Android Keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /**
     * Idempotent. A provider of the same name left by another class loader (an earlier Robolectric
     * sandbox) is replaced, since its classes would not match this sandbox's KeyGenParameterSpec.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == SoftKeyStore.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new SoftKeyStore());
    }

    /** Removes the provider; stored keys stay and are found again after install(). */
    public static synchronized void uninstall() { Security.removeProvider(NAME); }

    static void keep(String alias, Key key) { KEYS.put(alias, key); CREATED.put(alias, new Date()); }

    /** Secret keys only, like the app uses it. load() accepts only null, as on a device. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return CREATED.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept");
            keep(alias, key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("Not supported"); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException("Not supported"); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); CREATED.remove(alias); }
        @Override public Enumeration<String> engineAliases() { synchronized (KEYS) { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); } }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) throws IOException { throw new IOException("Not supported"); }
        @Override public void engineLoad(InputStream stream, char[] password) throws IOException { if (stream != null) throw new IOException("Load with null"); }
    }

    /** Needs a KeyGenParameterSpec, like the device generator; the key size defaults to 256 bits. */
    public static final class Generator extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;
        SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required"); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            int bits = ((KeyGenParameterSpec) params).getKeySize();
            if (bits != -1 && bits != 128 && bits != 192 && bits != 256) throw new InvalidAlgorithmParameterException("AES key size " + bits);
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialised");
            byte[] raw = new byte[(spec.getKeySize() == -1 ? 256 : spec.getKeySize()) / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            keep(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
