// Stand-in for the outside package iaik.pkcs.pkcs1: MGF1 parameters (hash algorithm and engine).
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

public class MGF1ParameterSpec implements AlgorithmParameterSpec {

    private final AlgorithmID hashAlgorithm;
    private MessageDigest hashEngine;

    public MGF1ParameterSpec(AlgorithmID hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setHashEngine(MessageDigest hashEngine) {
        this.hashEngine = hashEngine;
    }
}
