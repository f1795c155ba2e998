// Stand-in for the outside package iaik.security.ec.ecdh: ECDH parameters naming the KDF that derives the key.
package iaik.security.ec.ecdh;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.KDFParameterSpec;

import java.security.spec.AlgorithmParameterSpec;

public class ECDHParameterSpec implements AlgorithmParameterSpec {

    private final KDFParameterSpec kdf;

    /** The domain parameters come with the keys; only the KDF is kept. */
    public ECDHParameterSpec(ECParameterSpec params, KDFParameterSpec kdf) {
        this.kdf = kdf;
    }

    public KDFParameterSpec getKDFParameterSpec() {
        return kdf;
    }
}
