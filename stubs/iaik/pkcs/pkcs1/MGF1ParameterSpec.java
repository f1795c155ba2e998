// Stand-in for the outside package iaik.pkcs.pkcs1: MGF1 parameters (hash algorithm and engine).
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

/** Only carries the caller's settings: the JDK's RSA-PSS/OAEP run MGF1 with their own digest. */
public class MGF1ParameterSpec implements AlgorithmParameterSpec {

    public MGF1ParameterSpec(AlgorithmID hashAlgorithm) {
    }

    public void setHashEngine(MessageDigest hashEngine) {
    }
}
