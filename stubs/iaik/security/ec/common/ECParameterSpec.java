// Stand-in for the outside package iaik.security.ec.common: EC domain parameters with a point-coding curve.
package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class ECParameterSpec extends java.security.spec.ECParameterSpec {

    public ECParameterSpec(java.security.spec.ECParameterSpec spec) {
        this(spec.getCurve(), spec.getGenerator(), spec.getOrder(), spec.getCofactor());
    }

    ECParameterSpec(EllipticCurve curve, ECPoint generator, BigInteger order, int cofactor) {
        super(new ECCurve(curve), generator, order, cofactor);
    }

    static ECParameterSpec of(java.security.spec.ECParameterSpec spec) {
        return spec instanceof ECParameterSpec ? (ECParameterSpec) spec : new ECParameterSpec(spec);
    }

    @Override
    public ECCurve getCurve() {
        return (ECCurve) super.getCurve();
    }

    /** Equal when curve, generator, order and cofactor are. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof java.security.spec.ECParameterSpec)) {
            return false;
        }
        java.security.spec.ECParameterSpec other = (java.security.spec.ECParameterSpec) obj;
        return getCurve().equals(other.getCurve()) && getGenerator().equals(other.getGenerator())
            && getOrder().equals(other.getOrder()) && getCofactor() == other.getCofactor();
    }

    @Override
    public int hashCode() {
        return getOrder().hashCode();
    }
}
