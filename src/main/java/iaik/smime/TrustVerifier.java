package iaik.smime;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

/**
 * Decides whether a certificate chain is trusted.
 */
public interface TrustVerifier {

    /**
     * Verifies the chain (user certificate first).
     *
     * @exception CertificateException if the chain is not valid or not trusted.
     */
    void verifyCertificateChain(X509Certificate[] chain) throws CertificateException;
}
