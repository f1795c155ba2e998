// Stand-in for the outside package iaik.security.ec.common: EC private key over the JDK's SunEC key.
package iaik.security.ec.common;

import java.math.BigInteger;

public class ECPrivateKey extends AbstractECPrivateKey implements java.security.interfaces.ECPrivateKey {

    ECPrivateKey(java.security.interfaces.ECPrivateKey key) {
        super(key, ECParameterSpec.of(key.getParams()));
    }

    @Override
    public BigInteger getS() {
        return ((java.security.interfaces.ECPrivateKey) key).getS();
    }
}
