// Stand-in for the outside package iaik.security.ecc.ecdsa: EC domain parameters over the JDK's spec.
package iaik.security.ecc.ecdsa;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public class ECDSAParameter implements ECDSAParams, AlgorithmParameterSpec {

    final ECParameterSpec spec;

    public ECDSAParameter(java.security.spec.ECParameterSpec spec) {
        this.spec = new ECParameterSpec(spec);
    }

    @Override
    public ECPoint getG() {
        return new ECPoint(spec.getGenerator(), spec.getCurve());
    }

    @Override
    public BigInteger getR() {
        return spec.getOrder();
    }

    /** Equal when curve, generator, order and cofactor are. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ECDSAParameter && spec.equals(((ECDSAParameter) obj).spec);
    }

    @Override
    public int hashCode() {
        return spec.hashCode();
    }
}
