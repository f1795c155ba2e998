// Stand-in for the outside package iaik.security.ec.common: public key base class wrapping a JDK key.
package iaik.security.ec.common;

import java.security.PublicKey;

public abstract class AbstractECPublicKey implements java.security.interfaces.ECPublicKey, ECKey {

    /** The JDK key all work is handed to. */
    final PublicKey key;

    final ECParameterSpec params;

    AbstractECPublicKey(PublicKey key, ECParameterSpec params) {
        this.key = key;
        this.params = params;
    }

    @Override
    public ECParameterSpec getParams() {
        return params;
    }

    @Override
    public int getKeyLength() {
        return params.getCurve().getField().getFieldSize();
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
