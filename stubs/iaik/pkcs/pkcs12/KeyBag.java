// Stand-in for the outside package iaik.pkcs.pkcs12: a private key entry of a PKCS#12 file.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag extends Attributes {

    private final PrivateKey privateKey;

    public KeyBag(PrivateKey privateKey, String friendlyName) {
        super(friendlyName);
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
