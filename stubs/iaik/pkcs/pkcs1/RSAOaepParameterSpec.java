// Stand-in for the outside package iaik.pkcs.pkcs1: RSAES-OAEP parameters as the JDK's OAEPParameterSpec.
package iaik.pkcs.pkcs1;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RSAOaepParameterSpec extends OAEPParameterSpec {

    /** pSourceAlgorithm is pSpecified with the label as OCTET_STRING parameter (none: empty label). */
    public RSAOaepParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, AlgorithmID pSourceAlgorithm) {
        super(RSAPssParameterSpec.jdkName(hashAlgorithm), "MGF1",
            new java.security.spec.MGF1ParameterSpec(
                RSAPssParameterSpec.jdkName(RSAPssParameterSpec.mgfHash(maskGenAlgorithm, hashAlgorithm))),
            new PSource.PSpecified(label(pSourceAlgorithm)));
    }

    private static byte[] label(AlgorithmID pSourceAlgorithm) {
        ASN1Object param = pSourceAlgorithm == null ? null : pSourceAlgorithm.getParameter();
        return param != null && param.getValue() instanceof byte[] ? (byte[]) param.getValue() : new byte[0];
    }

    /** The engines are not used: the JDK's OAEP runs with its own digests. */
    public void setHashEngine(MessageDigest hashEngine) {
    }

    public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) {
    }

    /** The JDK's OAEP parameters always encode their values. */
    public void setEncodeDefaultValues(Boolean encodeDefaultValues) {
    }
}
