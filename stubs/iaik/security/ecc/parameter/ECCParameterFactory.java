// Stand-in for the outside package iaik.security.ecc.parameter: named curve parameters from the JDK.
package iaik.security.ecc.parameter;

import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ecc.ecdsa.ECDSAParameter;

import java.security.spec.InvalidParameterSpecException;

public final class ECCParameterFactory {

    private static final ECCParameterFactory INSTANCE = new ECCParameterFactory();

    private ECCParameterFactory() {
    }

    public static ECCParameterFactory getInstance() {
        return INSTANCE;
    }

    /** The parameters of a named curve ("secp256r1", "P-384", an OID ...). */
    public ECDSAParameter getParameterByName(String name) throws InvalidParameterSpecException {
        return new ECDSAParameter(ECStandardizedParameterFactory.getParametersByName(name));
    }
}
