// Stand-in for the outside package iaik.pkcs.pkcs12: a certificate of a PKCS#12 file.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag extends Attributes {

    private final X509Certificate certificate;

    public CertificateBag(X509Certificate certificate, String friendlyName) {
        super(friendlyName);
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public static X509Certificate[] getCertificates(CertificateBag[] bags) {
        X509Certificate[] certs = new X509Certificate[bags.length];
        for (int i = 0; i < bags.length; i++) {
            certs[i] = bags[i].certificate;
        }
        return certs;
    }
}
