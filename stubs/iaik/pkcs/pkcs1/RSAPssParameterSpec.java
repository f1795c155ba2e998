// Stand-in for the outside package iaik.pkcs.pkcs1: RSASSA-PSS parameters as the JDK's PSSParameterSpec.
package iaik.pkcs.pkcs1;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PSSParameterSpec;

public class RSAPssParameterSpec extends PSSParameterSpec {

    private final AlgorithmID hashAlgorithm;

    /** maskGenAlgorithm is MGF1 with its hash AlgorithmID as parameter (none: the PSS hash). */
    public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength) {
        super(jdkName(hashAlgorithm), "MGF1",
            new java.security.spec.MGF1ParameterSpec(jdkName(mgfHash(maskGenAlgorithm, hashAlgorithm))),
            saltLength, TRAILER_FIELD_BC);
        this.hashAlgorithm = hashAlgorithm;
    }

    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    /** The engines are not used: the JDK's RSA-PSS runs with its own digests. */
    public void setHashEngine(MessageDigest hashEngine) {
    }

    public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) {
    }

    /** The JCA name of a digest algorithm (unchecked IllegalArgumentException if unknown). */
    static String jdkName(AlgorithmID digestAlgorithm) {
        try {
            return digestAlgorithm.getImplementationName();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** The hash of an MGF1 AlgorithmID (its parameter), or defaultHash if it has none. */
    static AlgorithmID mgfHash(AlgorithmID mgf, AlgorithmID defaultHash) {
        ASN1Object param = mgf == null ? null : mgf.getParameter();
        if (param == null || param instanceof iaik.asn1.NULL) {
            return defaultHash;
        }
        try {
            return new AlgorithmID(param);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid MGF1 parameters: " + ex, ex);
        }
    }
}
