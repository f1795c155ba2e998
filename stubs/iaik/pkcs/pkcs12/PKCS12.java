// Stand-in for the outside package iaik.pkcs.pkcs12: a PKCS#12 file read through the JDK's KeyStore "PKCS12".
package iaik.pkcs.pkcs12;

import iaik.utils.ASN1InputStream;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PKCS12 {

    private final byte[] encoding;
    private KeyBag keyBag;
    private CertificateBag[] certificateBags;

    public PKCS12(ASN1InputStream in) throws IOException {
        encoding = in.readAllBytes();
    }

    private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(encoding), password);
        return ks;
    }

    /** Checks the MAC with the password: false if the password is wrong. */
    public boolean verify(char[] password) throws IOException, GeneralSecurityException {
        try {
            load(password);
            return true;
        } catch (IOException ex) {
            if (ex.getCause() instanceof UnrecoverableKeyException) {
                return false;
            }
            throw ex;
        }
    }

    /** Decrypts the contents: the first key entry becomes the key bag, its chain and the trusted certificates the certificate bags. */
    public void decrypt(char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = load(password);
        List<CertificateBag> certs = new ArrayList<>();
        List<Certificate> seen = new ArrayList<>();
        for (String alias : Collections.list(ks.aliases())) {
            Certificate[] chain = null;
            if (ks.isKeyEntry(alias)) {
                Key key = ks.getKey(alias, password);
                if (keyBag == null && key instanceof PrivateKey) {
                    keyBag = new KeyBag((PrivateKey) key, alias);
                    chain = ks.getCertificateChain(alias);
                }
            } else if (ks.getCertificate(alias) != null) {
                chain = new Certificate[] { ks.getCertificate(alias) };
            }
            for (int i = 0; chain != null && i < chain.length; i++) {
                if (!seen.contains(chain[i])) {
                    seen.add(chain[i]);
                    certs.add(new CertificateBag(X509Certificate.toIaik(chain[i]), i == 0 ? alias : null));
                }
            }
        }
        certificateBags = certs.toArray(new CertificateBag[0]);
    }

    /** The key bag (null before decrypt or if there is no key). */
    public KeyBag getKeyBag() {
        return keyBag;
    }

    public CertificateBag[] getCertificateBags() {
        return certificateBags;
    }
}
