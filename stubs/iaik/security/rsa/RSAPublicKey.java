// Stand-in for the outside package iaik.security.rsa: RSA public key over the JDK's key.
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

    /** The JDK key all calls hand on to. */
    protected final java.security.interfaces.RSAPublicKey key;

    public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
        this.key = key;
    }

    /** Wraps the JDK key, as RSAPssPublicKey if it is an RSASSA-PSS key. */
    public static RSAPublicKey create(java.security.interfaces.RSAPublicKey key) {
        return "RSASSA-PSS".equalsIgnoreCase(key.getAlgorithm()) ? new RSAPssPublicKey(key) : new RSAPublicKey(key);
    }

    public BigInteger getModulus() {
        return key.getModulus();
    }

    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    public AlgorithmParameterSpec getParams() {
        return key.getParams();
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }

    /** Converts the JDK's PSS parameters of a key into an RSAPssParameterSpec (null if none). */
    static RSAPssParameterSpec toPssSpec(AlgorithmParameterSpec params) {
        if (!(params instanceof PSSParameterSpec)) {
            return null;
        }
        if (params instanceof RSAPssParameterSpec) {
            return (RSAPssParameterSpec) params;
        }
        PSSParameterSpec pss = (PSSParameterSpec) params;
        AlgorithmID hash = digestAlgorithm(pss.getDigestAlgorithm());
        AlgorithmID mgfHash = pss.getMGFParameters() instanceof MGF1ParameterSpec
            ? digestAlgorithm(((MGF1ParameterSpec) pss.getMGFParameters()).getDigestAlgorithm())
            : hash;
        AlgorithmID mgf = (AlgorithmID) AlgorithmID.mgf1.clone();
        mgf.setParameter(mgfHash.toASN1Object());
        return new RSAPssParameterSpec(hash, mgf, pss.getSaltLength());
    }

    /** The digest AlgorithmID for a JDK digest name such as "SHA-256". */
    private static AlgorithmID digestAlgorithm(String name) {
        String n = name.toUpperCase().replace("-", "");
        AlgorithmID id = n.equals("SHA1") || n.equals("SHA") ? AlgorithmID.sha1
            : n.equals("SHA224") ? AlgorithmID.sha224
            : n.equals("SHA256") ? AlgorithmID.sha256
            : n.equals("SHA384") ? AlgorithmID.sha384
            : n.equals("SHA512") ? AlgorithmID.sha512 : null;
        if (id == null) {
            throw new IllegalArgumentException("Unsupported PSS digest: " + name);
        }
        return (AlgorithmID) id.clone();
    }
}
