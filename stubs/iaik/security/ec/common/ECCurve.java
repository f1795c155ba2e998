// Stand-in for the outside package iaik.security.ec.common: curve over a prime field that codes points.
package iaik.security.ec.common;

import iaik.asn1.OCTET_STRING;
import iaik.security.ec.errorhandling.DecodingException;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

public class ECCurve extends EllipticCurve {

    public ECCurve(EllipticCurve curve) {
        super(curve.getField(), curve.getA(), curve.getB());
    }

    BigInteger p() {
        return ((ECFieldFp) getField()).getP();
    }

    private int length() {
        return (getField().getFieldSize() + 7) / 8;
    }

    /** Decodes an uncompressed point (04 || X || Y) that lies on this curve. */
    public ECPoint decodePoint(byte[] encoded) throws DecodingException {
        int n = length();
        if (encoded == null || encoded.length != 2 * n + 1 || encoded[0] != 4) {
            throw new DecodingException("Not an uncompressed point of this curve!");
        }
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, n + 1)),
            new BigInteger(1, Arrays.copyOfRange(encoded, n + 1, encoded.length)));
        if (!contains(point)) {
            throw new DecodingException("Point not on curve!");
        }
        return point;
    }

    /** The uncompressed encoding 04 || X || Y. */
    public byte[] encodePoint(ECPoint point) {
        int n = length();
        byte[] out = new byte[2 * n + 1];
        out[0] = 4;
        put(point.getAffineX(), out, 1, n);
        put(point.getAffineY(), out, n + 1, n);
        return out;
    }

    private static void put(BigInteger value, byte[] out, int offset, int n) {
        byte[] b = value.toByteArray();
        int len = Math.min(b.length, n);
        System.arraycopy(b, b.length - len, out, offset + n - len, len);
    }

    /** The uncompressed point in an OCTET STRING. */
    public OCTET_STRING toASN1Object(ECPoint point) {
        return new OCTET_STRING(encodePoint(point));
    }

    /** True if y^2 = x^3 + ax + b (mod p) holds for the point. */
    public boolean contains(ECPoint point) {
        if (point == null || point == ECPoint.POINT_INFINITY) {
            return false;
        }
        BigInteger p = p();
        BigInteger x = point.getAffineX();
        BigInteger y = point.getAffineY();
        if (x.signum() < 0 || y.signum() < 0 || x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
            return false;
        }
        return y.pow(2).subtract(x.pow(3)).subtract(getA().multiply(x)).subtract(getB()).mod(p).signum() == 0;
    }
}
