/*
 * Loads the signing material in one of two layouts, chosen by load: a PKCS#12 keystore, or a
 * certificate file plus a separate PEM key. Either way the result holds a private key, the first
 * certificate as the shop's own, and the whole list as the chain, all fixed at construction. The
 * password opens the keystore and its key entry, or decrypts an encrypted PEM key.
 */
package com.brivaro.pos.arca;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * The shop's ARCA certificate and its private key, used to sign the login
 * request. Read either from a PKCS#12 file (.p12/.pfx with its password) or
 * from a certificate file plus a PEM key file.
 */
final class Credentials {

    final PrivateKey key;
    final X509Certificate certificate;
    private final List<X509Certificate> chain;

    private Credentials(PrivateKey key, X509Certificate certificate, List<X509Certificate> chain) {
        this.key = key;
        this.certificate = certificate;
        this.chain = chain;
    }

    /** The certificates sent inside the signed request, the shop's own first. */
    List<X509Certificate> chain() {
        // Returns the list it holds, not a copy. Both load paths make sure it has at least one
        // element, with certificate as its first.
        return chain;
    }

    /**
     * Loads the credentials. With an empty {@code keyFile} the certificate file
     * must be a PKCS#12 keystore; otherwise it is a PEM or DER certificate and
     * {@code keyFile} a PEM key (PKCS#8 or PKCS#1, encrypted or not).
     */
    static Credentials load(String certFile, String keyFile, String password) throws Exception {
        // A null password becomes an empty one, so the keystore and the decryptors always receive
        // an array.
        char[] pass = password == null ? new char[0] : password.toCharArray();
        // Lower-cased only for the extension test; the original name is used to open the file.
        String lower = certFile.toLowerCase();
        // The keystore path is taken when no key file is given, or when the certificate file ends
        // in .p12 or .pfx in any case, even if a key file is named. For example, shop.PFX with
        // key.pem still loads as a keystore.
        if (keyFile == null || keyFile.trim().isEmpty()
                || lower.endsWith(".p12") || lower.endsWith(".pfx")) {
            return fromKeyStore(certFile, pass);
        }
        // Every certificate in the file is kept in file order, whether PEM or DER, since
        // CertificateFactory reads both.
        List<X509Certificate> certs = readCertificates(Paths.get(certFile));
        if (certs.isEmpty()) {
            throw new ArcaException("No certificate in " + certFile);
        }
        // The key file name is trimmed here; the certificate name is not.
        PrivateKey key = readKey(Paths.get(keyFile.trim()), pass);
        return new Credentials(key, certs.get(0), certs);
    }

    private static Credentials fromKeyStore(String file, char[] pass) throws Exception {
        // The same password opens the store and each key entry.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, pass);
        }
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Entries that hold only certificates are skipped.
            if (!store.isKeyEntry(alias)) {
                continue;
            }
            PrivateKey key = (PrivateKey) store.getKey(alias, pass);
            List<X509Certificate> chain = new ArrayList<>();
            Certificate[] certs = store.getCertificateChain(alias);
            if (certs != null) {
                for (Certificate c : certs) {
                    chain.add((X509Certificate) c);
                }
            }
            // The first key entry with both a key and a non-empty chain wins; an entry lacking
            // either is passed over and the search continues.
            if (key != null && !chain.isEmpty()) {
                return new Credentials(key, chain.get(0), chain);
            }
        }
        throw new ArcaException("No key with its certificate in " + file);
    }

    private static List<X509Certificate> readCertificates(Path file) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> out = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file)) {
            for (Certificate c : factory.generateCertificates(in)) {
                out.add((X509Certificate) c);
            }
        }
        return out;
    }

    private static PrivateKey readKey(Path file, char[] pass) throws Exception {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        // The PEM blocks are read in order and the first key found is returned, so certificates or
        // other blocks placed before it are skipped.
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.US_ASCII);
                PEMParser parser = new PEMParser(in)) {
            Object item;
            while ((item = parser.readObject()) != null) {
                // A traditionally encrypted PKCS#1 key is decrypted into a key pair; a wrong
                // password makes decryption throw, and load passes that on.
                if (item instanceof PEMEncryptedKeyPair) {
                    PEMKeyPair pair = ((PEMEncryptedKeyPair) item)
                            .decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(pass));
                    return converter.getPrivateKey(pair.getPrivateKeyInfo());
                }
                // Unencrypted PKCS#1 key pair.
                if (item instanceof PEMKeyPair) {
                    return converter.getPrivateKey(((PEMKeyPair) item).getPrivateKeyInfo());
                }
                // Encrypted PKCS#8 block, decrypted with the same password.
                if (item instanceof PKCS8EncryptedPrivateKeyInfo) {
                    PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) item).decryptPrivateKeyInfo(
                            new JceOpenSSLPKCS8DecryptorProviderBuilder().build(pass));
                    return converter.getPrivateKey(info);
                }
                // Plain PKCS#8 key.
                if (item instanceof PrivateKeyInfo) {
                    return converter.getPrivateKey((PrivateKeyInfo) item);
                }
            }
        }
        // Reached when the file holds no key block at all.
        throw new ArcaException("No private key in " + file);
    }
}
