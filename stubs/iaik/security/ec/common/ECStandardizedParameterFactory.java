// Stand-in for the outside package iaik.security.ec.common: named curve parameters from the JDK.
package iaik.security.ec.common;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ECStandardizedParameterFactory {

    private ECStandardizedParameterFactory() {
    }

    /** The parameters of a named curve ("secp256r1", "P-384", an OID, "X25519" ...). */
    public static ECParameterSpec getParametersByName(String name) throws InvalidParameterSpecException {
        EdParameterSpec ed = EdParameterSpec.forName(name);
        if (ed != null) {
            return ed;
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC", ECKeyFactory.sunEC());
            params.init(new ECGenParameterSpec(name));
            return new ECParameterSpec(params.getParameterSpec(java.security.spec.ECParameterSpec.class));
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidParameterSpecException(e.toString());
        }
    }
}
