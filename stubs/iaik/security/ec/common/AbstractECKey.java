// Stand-in for the outside package iaik.security.ec.common: key base class wrapping a JDK key.
package iaik.security.ec.common;

import java.security.Key;

abstract class AbstractECKey implements Key, ECKey {

    /** The JDK key all work is handed to. */
    final Key key;

    final ECParameterSpec params;

    AbstractECKey(Key key, ECParameterSpec params) {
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
