/*
 * Tests the key-store-backed database that looks up private keys, certificate chains and
 * certificates by CMS certificate identifiers. Fixtures make a CA, a user certificate it issues,
 * an unrelated self-signed certificate, and PKCS#12 stores that hold them. The tests fill a
 * database from a KeyStore or from PKCS#12 bytes, apply trust verifiers, and store and reload it
 * as PKCS12 or JKS. They also use the encrypted variant, which gets the key password through
 * promptPassword.
 */
package iaik.smime.ess.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;
import iaik.cms.TestCerts;
import iaik.x509.X509Certificate;

class KeyStoreDatabaseTest {

    static final char[] PW = "store".toCharArray();
    static KeyPair userKp;
    static X509Certificate ca, user, other;
    static X509Certificate[] chain;

    @BeforeAll
    static void setUp() throws Exception {
        KeyPair caKp = TestCerts.ec("secp256r1");
        userKp = TestCerts.ec("secp256r1");
        ca = TestCerts.selfSigned("CN=CA", caKp);
        // The user certificate is issued under the CA key with signature and key-agreement usage,
        // so its chain of two is user then CA.
        user = TestCerts.cert("CN=User", userKp.getPublic(), ca, caKp.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.keyAgreement);
        other = TestCerts.selfSigned("CN=Other", TestCerts.ec("secp256r1"));
        chain = new X509Certificate[] { user, ca };
    }

    /** A KeyStore with the user key (protected by keyPw) and, unless keyOnly, the other certificate. */
    static KeyStore keyStore(char[] keyPw, boolean keyOnly) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("user", userKp.getPrivate(), keyPw, chain);
        if (!keyOnly) {
            ks.setCertificateEntry("other", other);
        }
        return ks;
    }

    static byte[] encode(KeyStore ks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PW);
        return out.toByteArray();
    }

    static CertificateIdentifier[] userIds() throws Exception {
        SubjectKeyID skid = new SubjectKeyID(user);
        // The three forms are issuer and serial, subject key ID, and a recipient key identifier
        // wrapping that key ID; every lookup below must succeed with each.
        return new CertificateIdentifier[] { new IssuerAndSerialNumber(user), skid, new RecipientKeyIdentifier(skid) };
    }

    static void assertUserFound(KeyDatabase db) throws Exception {
        for (CertificateIdentifier id : userIds()) {
            Key key = db.getKey(id);
            assertNotNull(key, id.toString());
            assertArrayEquals(userKp.getPrivate().getEncoded(), key.getEncoded());
            assertArrayEquals(chain, db.getCertificateChain(id));
        }
        assertEquals(other, db.getCertificate(new IssuerAndSerialNumber(other)));
        assertEquals(other, db.getCertificate(new SubjectKeyID(other)));
        // The other certificate is stored without a key, so its identifier finds a certificate but
        // no key.
        assertNull(db.getKey(new IssuerAndSerialNumber(other)));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void findsKeysAndChainsByEachIdentifier(boolean fromPkcs12Bytes) throws Exception {
        KeyStoreDatabase db = new KeyStoreDatabase();
        if (fromPkcs12Bytes) {
            byte[] p12 = encode(keyStore(PW, true));
            // A wrong store password makes addKey fail with KeyStoreDatabaseException before the
            // correct one is used.
            assertThrows(KeyStoreDatabaseException.class,
                    () -> db.addKey(new ByteArrayInputStream(p12), "wrong".toCharArray(), null));
            db.addKey(new ByteArrayInputStream(p12), PW, null);
            db.addCertificate(other, "other");
        } else {
            db.init(keyStore(PW, false), PW);
        }
        assertUserFound(db);
    }

    @Test
    void trustVerifierFilters() throws Exception {
        KeyStoreDatabase db = new KeyStoreDatabase();
        db.init(keyStore(PW, false), PW);
        db.setTrustVerifier(c -> {
            // The verifier rejects any chain whose last element is not the CA, so the user chain
            // passes and the self-signed other certificate does not.
            if (!c[c.length - 1].equals(ca)) throw new CertificateException("untrusted");
        });
        CertificateIdentifier id = new SubjectKeyID(user);
        assertArrayEquals(chain, db.getCertificateChain(id));
        assertNotNull(db.getKey(id));
        // A rejected chain comes back as an empty array, not null, while getCertificate returns
        // null.
        assertEquals(0, db.getCertificateChain(new IssuerAndSerialNumber(other)).length);
        assertNull(db.getCertificate(new IssuerAndSerialNumber(other)));

        db.setTrustVerifier(c -> { throw new CertificateException("untrusted"); });
        assertEquals(0, db.getCertificateChain(id).length);
        assertNull(db.getKey(id));
    }

    @ParameterizedTest
    @ValueSource(strings = { "PKCS12", "JKS" })
    void storeAndLoadAgain(String type) throws Exception {
        // alias of the key taken from the PKCS#12 friendlyName, of the CA certificate from its subject
        KeyStoreDatabase db = new KeyStoreDatabase();
        db.addKey(new ByteArrayInputStream(encode(keyStore(PW, true))), PW, null);
        db.addCertificate(other, "other");
        // A null alias lets the database choose one; the alias set asserted below shows it becomes
        // "ca " followed by the serial number.
        db.addCertificate(ca, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        db.store(out, PW, type, null);

        KeyStore ks = KeyStore.getInstance(type);
        ks.load(new ByteArrayInputStream(out.toByteArray()), PW);
        assertEquals(Set.of("user", "other", "ca " + ca.getSerialNumber()), new TreeSet<>(Collections.list(ks.aliases())));
        KeyStoreDatabase db2 = new KeyStoreDatabase();
        // a null type is the default one (PKCS12)
        db2.init(new ByteArrayInputStream(out.toByteArray()), PW, type.equals("JKS") ? type : null, null);
        assertEquals(1, db2.getNumberOfKeyEntries());
        // Two certificate entries are counted here, other and the CA.
        assertEquals(2, db2.getNumberOfCertificateEntries());
        assertUserFound(db2);
    }

    @Test
    void encryptedDatabaseIndexesWithoutKeyPassword() throws Exception {
        char[] keyPw = "keypw".toCharArray();
        char[][] prompted = { keyPw };
        // promptPassword returns whatever the array currently holds, so the test can change the
        // prompted answer later.
        EncryptedKeyStoreDatabase db = new EncryptedKeyStoreDatabase() {
            protected char[] promptPassword() {
                return prompted[0];
            }
        };
        // The store is opened with PW while the key is protected by keyPw, so indexing chains and
        // certificates needs no key password.
        db.init(new ByteArrayInputStream(encode(keyStore(keyPw, false))), PW, null, null);
        for (CertificateIdentifier id : userIds()) {
            assertArrayEquals(chain, db.getCertificateChain(id));
            assertArrayEquals(userKp.getPrivate().getEncoded(), db.getKey(id, keyPw).getEncoded());
        }
        assertEquals(other, db.getCertificate(new SubjectKeyID(other)));
        CertificateIdentifier id = new IssuerAndSerialNumber(user);
        // The store password is not accepted as the key password; only keyPw opens the key entry.
        assertThrows(KeyStoreDatabaseException.class, () -> db.getKey(id, PW));
        // Without an explicit password, getKey falls back to the prompt, which returns keyPw here.
        assertArrayEquals(userKp.getPrivate().getEncoded(), db.getKey(id).getEncoded());
        prompted[0] = null;
        // With the prompt answer set to null, the parameterless getKey fails.
        assertThrows(KeyStoreDatabaseException.class, () -> db.getKey(id));
    }
}
