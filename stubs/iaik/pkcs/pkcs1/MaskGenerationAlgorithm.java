// Stand-in for the outside package iaik.pkcs.pkcs1: mask generation function (MGF1) and its parameters.
package iaik.pkcs.pkcs1;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/** Checks the MGF1 parameters; the masking itself is done by the JDK's RSA-PSS/OAEP. */
public class MaskGenerationAlgorithm {

    public void setParameters(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof MGF1ParameterSpec)) {
            throw new InvalidAlgorithmParameterException("MGF1ParameterSpec expected!");
        }
    }
}
