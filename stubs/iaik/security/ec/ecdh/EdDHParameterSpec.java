// Stand-in for the outside package iaik.security.ec.ecdh: X25519/X448 parameters naming the KDF.
package iaik.security.ec.ecdh;

import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.KDFParameterSpec;

public class EdDHParameterSpec extends ECDHParameterSpec {

    public EdDHParameterSpec(EdParameterSpec params, KDFParameterSpec kdf) {
        super(params, kdf);
    }
}
