// Stand-in for the outside package iaik.security.ecc.interfaces: EC domain parameters.
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;

public interface ECDSAParams {

    /** The generator. */
    ECPoint getG();

    /** The order of the generator. */
    BigInteger getR();
}
