/*
 * Keys made by SinhKhoa go into the static KHOA map that every Kho reads and writes, so they last
 * only as long as the JVM, unlike the device key store, which keeps them across restarts.
 */
package com.galrezo.nohopeweb;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stand-in for the device's key store, which Robolectric's device lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes
 * KeyGenParameterSpec. Robolectric installs it for every run, tests and the start alike, through
 * ServiceLoader (src/test/resources/META-INF/services); the app never installs it.
 */
public final class KhoKhoaGia implements TestEnvironmentLifecyclePlugin {
    static final Map<String, Key> KHOA = new ConcurrentHashMap<>();

    @Override
    public void onSetupApplicationState() {
        if (Security.getProvider("AndroidKeyStore") != null) return;
        Provider p = new Provider("AndroidKeyStore", "1.0", "kho khoá giả") { };
        p.put("KeyStore.AndroidKeyStore", Kho.class.getName());
        p.put("KeyGenerator.AES", SinhKhoa.class.getName());
        Security.addProvider(p);
    }

    public static final class SinhKhoa extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("cần KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("cần KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] b = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(b);
            // Only the spec's key size and alias are used. The key is a plain SecretKeySpec whose
            // bytes getEncoded returns, unlike Android's key store, whose keys return null there.
            SecretKey k = new SecretKeySpec(b, "AES");
            KHOA.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }

    public static final class Kho extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KHOA.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KHOA.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KHOA.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KHOA.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KHOA.containsKey(alias); }
        @Override public int engineSize() { return KHOA.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KHOA.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
