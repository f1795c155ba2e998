// Stand-in for the outside package iaik.utils: a private key with its certificate chain.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Objects;

/**
 * Pairs a private key with its certificate chain; equality and hash compare the key and each chain
 * element.
 */
public class KeyAndCertificate {

    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public KeyAndCertificate(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof KeyAndCertificate)) {
            return false;
        }
        KeyAndCertificate other = (KeyAndCertificate) obj;
        return Objects.equals(privateKey, other.privateKey)
            && Arrays.equals(certificateChain, other.certificateChain);
    }

    public int hashCode() {
        return Objects.hashCode(privateKey) ^ Arrays.hashCode(certificateChain);
    }
}
