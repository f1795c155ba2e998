package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A key identifier that names a certificate.
 */
public interface CertificateIdentifier extends KeyIdentifier {

    /**
     * Returns true if the given certificate is the one this identifier refers to.
     */
    boolean identifiesCert(X509Certificate cert);
}
