package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.cms.KeyIdentifier;
import iaik.x509.X509Certificate;

import java.security.Key;

/**
 * A store of private keys and certificates, looked up by identifier.
 */
public interface KeyDatabase {

    X509Certificate getCertificate(CertificateIdentifier certID) throws KeyStoreDatabaseException;

    X509Certificate[] getCertificateChain(CertificateIdentifier certID) throws KeyStoreDatabaseException;

    Key getKey(KeyIdentifier keyID) throws KeyStoreDatabaseException;
}
