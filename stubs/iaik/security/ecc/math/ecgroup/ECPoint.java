// Stand-in for the outside package iaik.security.ecc.math.ecgroup: a point with its curve.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ec.common.ECCurve;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ecc.ECCException;

public class ECPoint {

    private final java.security.spec.ECPoint point;

    private final ECCurve curve;

    /** Decodes an uncompressed point on the curve. */
    public ECPoint(byte[] encoded, ECCurve curve) throws ECCException {
        try {
            this.point = curve.decodePoint(encoded);
        } catch (DecodingException e) {
            throw new ECCException(e.getMessage());
        }
        this.curve = curve;
    }

    public ECPoint(java.security.spec.ECPoint point, ECCurve curve) {
        this.point = point;
        this.curve = curve;
    }

    public ECCurve getCurve() {
        return curve;
    }

    /** The affine point. */
    public java.security.spec.ECPoint getPoint() {
        return point;
    }

    /** The uncompressed encoding 04 || X || Y. */
    public byte[] getEncoded() {
        return curve.encodePoint(point);
    }
}
