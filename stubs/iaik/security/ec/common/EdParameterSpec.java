// Stand-in for the outside package iaik.security.ec.common: domain parameters of X25519 and X448 (RFC 7748).
// Ed25519/Ed448 keys are given the Montgomery curve over the same field, under their own name.
package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.interfaces.EdECKey;
import java.security.interfaces.XECKey;
import java.security.spec.NamedParameterSpec;

/** Montgomery curve v^2 = u^3 + A u^2 + u, held as a = A, b = 1; the generator is given by u alone. */
public class EdParameterSpec extends ECParameterSpec {

    private static final BigInteger TWO = BigInteger.TWO;

    private final String name;

    private EdParameterSpec(String name, BigInteger p, int a, int u, BigInteger order, int cofactor) {
        super(new EllipticCurve(new ECFieldFp(p), BigInteger.valueOf(a), BigInteger.ONE),
            new ECPoint(BigInteger.valueOf(u), BigInteger.ZERO), order, cofactor);
        this.name = name;
    }

    /** "X25519", "X448", "Ed25519" or "Ed448". */
    public String getName() {
        return name;
    }

    /** The parameters of "X25519"/"Ed25519" or "X448"/"Ed448", or null for any other name. */
    public static EdParameterSpec forName(String name) {
        if ("X25519".equalsIgnoreCase(name) || "Ed25519".equalsIgnoreCase(name)) {
            return new EdParameterSpec(name, TWO.pow(255).subtract(BigInteger.valueOf(19)), 486662, 9,
                TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493")), 8);
        }
        if ("X448".equalsIgnoreCase(name) || "Ed448".equalsIgnoreCase(name)) {
            return new EdParameterSpec(name, TWO.pow(448).subtract(TWO.pow(224)).subtract(BigInteger.ONE), 156326, 5,
                TWO.pow(446).subtract(new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885")), 4);
        }
        return null;
    }

    /** The parameters of a JDK XDH or EdDSA key. */
    static EdParameterSpec of(Key key) {
        AlgorithmParameterSpec spec = key instanceof XECKey ? ((XECKey) key).getParams() : ((EdECKey) key).getParams();
        EdParameterSpec params = forName(((NamedParameterSpec) spec).getName());
        if (params == null) {
            throw new IllegalArgumentException("Unsupported curve: " + ((NamedParameterSpec) spec).getName());
        }
        return params;
    }
}
