// Stand-in for the outside package iaik.asn1.structures: AlgorithmIdentifier with JCA implementation names.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyAgreement;

/**
 * An algorithm identifier (OID and optional parameters) that knows the JCA name of its
 * implementation. Decoded identifiers take name and implementation name from the registered
 * constants with the same OID.
 */
public class AlgorithmID implements Cloneable {

    // OID -> first registered AlgorithmID
    private static final Map<String, AlgorithmID> REGISTRY = new ConcurrentHashMap<>();

    // digests
    public static final AlgorithmID md2 = new AlgorithmID("1.2.840.113549.2.2", "MD2", "MD2");
    public static final AlgorithmID md4 = new AlgorithmID("1.2.840.113549.2.4", "MD4", "MD4");
    public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5");
    public static final AlgorithmID sha = new AlgorithmID("1.3.14.3.2.18", "SHA", "SHA");
    public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1", "SHA-1");
    public static final AlgorithmID sha224 = new AlgorithmID("2.16.840.1.101.3.4.2.4", "SHA-224", "SHA-224");
    public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA-256");
    public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA-384");
    public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA-512");
    public static final AlgorithmID shake128 = new AlgorithmID("2.16.840.1.101.3.4.2.11", "SHAKE128", "SHAKE128");
    public static final AlgorithmID shake256 = new AlgorithmID("2.16.840.1.101.3.4.2.12", "SHAKE256", "SHAKE256");
    /** SHAKE with output length parameter (RFC 8702); the INTEGER parameter gives the bits. */
    public static final AlgorithmID shake128Len = new AlgorithmID("2.16.840.1.101.3.4.2.17", "SHAKE128-LEN", "SHAKE128");
    public static final AlgorithmID shake256Len = new AlgorithmID("2.16.840.1.101.3.4.2.18", "SHAKE256-LEN", "SHAKE256");
    public static final AlgorithmID ripeMd128 = new AlgorithmID("1.3.36.3.2.2", "RIPEMD-128", "RIPEMD128");
    public static final AlgorithmID ripeMd160 = new AlgorithmID("1.3.36.3.2.1", "RIPEMD-160", "RIPEMD160");
    public static final AlgorithmID whirlpool = new AlgorithmID("1.0.10118.3.0.55", "WHIRLPOOL", "WHIRLPOOL");

    // RSA
    public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA");
    public static final AlgorithmID md5WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA");
    public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA");
    public static final AlgorithmID sha224WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA224withRSA");
    public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");
    public static final AlgorithmID sha384WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384withRSA");
    public static final AlgorithmID sha512WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512withRSA");
    public static final AlgorithmID rsaesOAEP = new AlgorithmID("1.2.840.113549.1.1.7", "RSAES-OAEP", "RSA/ECB/OAEPPadding");
    public static final AlgorithmID mgf1 = new AlgorithmID("1.2.840.113549.1.1.8", "MGF1", "MGF1");
    public static final AlgorithmID pSpecified = new AlgorithmID("1.2.840.113549.1.1.9", "pSpecified", "pSpecified");
    public static final AlgorithmID rsassaPss = new AlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");

    // DSA, ECDSA, EdDSA
    public static final AlgorithmID dsaWithSHA = new AlgorithmID("1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA");
    public static final AlgorithmID dsaWithSHA224 = new AlgorithmID("2.16.840.1.101.3.4.3.1", "dsaWithSHA224", "SHA224withDSA");
    public static final AlgorithmID dsaWithSHA256 = new AlgorithmID("2.16.840.1.101.3.4.3.2", "dsaWithSHA256", "SHA256withDSA");
    public static final AlgorithmID ecdsa_With_SHA1 = new AlgorithmID("1.2.840.10045.4.1", "ecdsa-with-SHA1", "SHA1withECDSA");
    public static final AlgorithmID ecdsa_With_SHA224 = new AlgorithmID("1.2.840.10045.4.3.1", "ecdsa-with-SHA224", "SHA224withECDSA");
    public static final AlgorithmID ecdsa_With_SHA256 = new AlgorithmID("1.2.840.10045.4.3.2", "ecdsa-with-SHA256", "SHA256withECDSA");
    public static final AlgorithmID ecdsa_With_SHA384 = new AlgorithmID("1.2.840.10045.4.3.3", "ecdsa-with-SHA384", "SHA384withECDSA");
    public static final AlgorithmID ecdsa_With_SHA512 = new AlgorithmID("1.2.840.10045.4.3.4", "ecdsa-with-SHA512", "SHA512withECDSA");
    public static final AlgorithmID ed25519 = new AlgorithmID("1.3.101.112", "Ed25519", "Ed25519");
    public static final AlgorithmID ed448 = new AlgorithmID("1.3.101.113", "Ed448", "Ed448");
    public static final AlgorithmID ecPublicKey = new AlgorithmID("1.2.840.10045.2.1", "ecPublicKey", "EC");

    // AES
    public static final AlgorithmID aes128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");
    public static final AlgorithmID aes192_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding");
    public static final AlgorithmID aes256_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding");
    public static final AlgorithmID aes128_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.6", "AES128-GCM", "AES/GCM/NoPadding");
    public static final AlgorithmID aes192_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.26", "AES192-GCM", "AES/GCM/NoPadding");
    public static final AlgorithmID aes256_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.46", "AES256-GCM", "AES/GCM/NoPadding");
    public static final AlgorithmID aes128_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.7", "AES128-CCM", "AES/CCM/NoPadding");
    public static final AlgorithmID aes192_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.27", "AES192-CCM", "AES/CCM/NoPadding");
    public static final AlgorithmID aes256_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.47", "AES256-CCM", "AES/CCM/NoPadding");
    public static final AlgorithmID aes128_wrap = new AlgorithmID("2.16.840.1.101.3.4.1.5", "AES128-Wrap", "AESWrap");
    public static final AlgorithmID aes192_wrap = new AlgorithmID("2.16.840.1.101.3.4.1.25", "AES192-Wrap", "AESWrap");
    public static final AlgorithmID aes256_wrap = new AlgorithmID("2.16.840.1.101.3.4.1.45", "AES256-Wrap", "AESWrap");

    // ECDH key agreement schemes (RFC 5753, RFC 8418)
    public static final AlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = new AlgorithmID("1.3.133.16.840.63.0.2", "dhSinglePass-stdDH-sha1kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_stdDH_sha224kdf_scheme = new AlgorithmID("1.3.132.1.11.0", "dhSinglePass-stdDH-sha224kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = new AlgorithmID("1.3.132.1.11.1", "dhSinglePass-stdDH-sha256kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = new AlgorithmID("1.3.132.1.11.2", "dhSinglePass-stdDH-sha384kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_stdDH_sha512kdf_scheme = new AlgorithmID("1.3.132.1.11.3", "dhSinglePass-stdDH-sha512kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = new AlgorithmID("1.3.133.16.840.63.0.3", "dhSinglePass-cofactorDH-sha1kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_cofactorDH_sha224kdf_scheme = new AlgorithmID("1.3.132.1.14.0", "dhSinglePass-cofactorDH-sha224kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_cofactorDH_sha256kdf_scheme = new AlgorithmID("1.3.132.1.14.1", "dhSinglePass-cofactorDH-sha256kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_cofactorDH_sha384kdf_scheme = new AlgorithmID("1.3.132.1.14.2", "dhSinglePass-cofactorDH-sha384kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_cofactorDH_sha512kdf_scheme = new AlgorithmID("1.3.132.1.14.3", "dhSinglePass-cofactorDH-sha512kdf-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_stdDH_hkdf_sha256_scheme = new AlgorithmID("1.2.840.113549.1.9.16.3.19", "dhSinglePass-stdDH-hkdf-sha256-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_stdDH_hkdf_sha384_scheme = new AlgorithmID("1.2.840.113549.1.9.16.3.20", "dhSinglePass-stdDH-hkdf-sha384-scheme", "ECDH");
    public static final AlgorithmID dhSinglePass_stdDH_hkdf_sha512_scheme = new AlgorithmID("1.2.840.113549.1.9.16.3.21", "dhSinglePass-stdDH-hkdf-sha512-scheme", "ECDH");

    // compression (RFC 3274); no JCA name, CompressedDataStream inflates itself
    public static final AlgorithmID zlib_compress = new AlgorithmID("1.2.840.113549.1.9.16.3.8", "zlib-compress", null);

    private ObjectID algorithm;
    private ASN1Object parameter;
    private String implementationName;

    /** For subclasses that decode themselves. */
    protected AlgorithmID() {
    }

    /** Creates and registers an algorithm: dotted OID, name, JCA implementation name. */
    public AlgorithmID(String oid, String name, String implementationName) {
        algorithm = new ObjectID(oid, name);
        this.implementationName = implementationName;
        REGISTRY.putIfAbsent(oid, this);
    }

    public AlgorithmID(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** Reads an AlgorithmIdentifier SEQUENCE from the stream. */
    public AlgorithmID(DerInputStream is) throws IOException {
        try {
            decode(DerCoder.decode(is));
        } catch (CodingException ex) {
            throw new IOException("Cannot decode AlgorithmID: " + ex.getMessage());
        }
    }

    /** Decodes SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }. */
    public void decode(ASN1Object obj) throws CodingException {
        try {
            setAlgorithm((ObjectID) obj.getComponentAt(0));
            parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
        } catch (RuntimeException ex) {
            throw new CodingException("Invalid AlgorithmID: " + ex);
        }
    }

    private void setAlgorithm(ObjectID oid) {
        // An OID that is not among this stub's constants is kept as decoded, with a null
        // implementation name. For such an OID, getImplementationName and every Signature or
        // KeyAgreement getter throw NoSuchAlgorithmException, whereas the library itself knows
        // many more algorithms.
        AlgorithmID known = REGISTRY.get(oid.getID());
        algorithm = known != null ? known.algorithm : oid;
        implementationName = known != null ? known.implementationName : null;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex);
        }
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    public String getName() {
        return algorithm.getName();
    }

    public ASN1Object getParameter() {
        return parameter;
    }

    public void setParameter(ASN1Object parameter) {
        this.parameter = parameter;
    }

    /** Sets the parameters from their JCA form (their ASN.1 encoding). */
    public void setAlgorithmParameters(AlgorithmParameters params) {
        try {
            parameter = params == null ? null : DerCoder.decode(params.getEncoded());
        } catch (IOException | CodingException ex) {
            throw new IllegalArgumentException("Cannot encode parameters: " + ex.getMessage());
        }
    }

    /** The JCA name, or null if none is known. */
    public String getRawImplementationName() {
        return implementationName;
    }

    public String getImplementationName() throws NoSuchAlgorithmException {
        if (implementationName == null) {
            throw new NoSuchAlgorithmException("No implementation known for " + algorithm);
        }
        return implementationName;
    }

    public Signature getSignatureInstance() throws NoSuchAlgorithmException {
        return Signature.getInstance(getImplementationName());
    }

    public Signature getSignatureInstance(Provider provider) throws NoSuchAlgorithmException {
        return provider == null ? getSignatureInstance() : Signature.getInstance(getImplementationName(), provider);
    }

    public Signature getSignatureInstance(String provider) throws NoSuchAlgorithmException {
        try {
            return provider == null ? getSignatureInstance() : Signature.getInstance(getImplementationName(), provider);
        } catch (NoSuchProviderException ex) {
            throw new NoSuchAlgorithmException(ex.getMessage());
        }
    }

    public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(getImplementationName());
    }

    public KeyAgreement getKeyAgreementInstance(Provider provider) throws NoSuchAlgorithmException {
        return provider == null ? getKeyAgreementInstance() : KeyAgreement.getInstance(getImplementationName(), provider);
    }

    public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException {
        try {
            return provider == null ? getKeyAgreementInstance() : KeyAgreement.getInstance(getImplementationName(), provider);
        } catch (NoSuchProviderException ex) {
            throw new NoSuchAlgorithmException(ex.getMessage());
        }
    }

    /** Encodes absent parameters as NULL for the RSA/PKCS family (1.2.840.113549), else omits them. */
    public ASN1Object toASN1Object() {
        return toASN1Object(algorithm.getID().startsWith("1.2.840.113549."));
    }

    /** @param withNullParameter encode absent parameters as NULL */
    public ASN1Object toASN1Object(boolean withNullParameter) {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algorithm);
        if (parameter != null) {
            seq.addComponent(parameter);
        } else if (withNullParameter) {
            seq.addComponent(new NULL());
        }
        return seq;
    }

    /** Equal if the OIDs are equal. */
    public boolean equals(Object obj) {
        return obj instanceof AlgorithmID && algorithm.equals(((AlgorithmID) obj).algorithm);
    }

    public int hashCode() {
        return algorithm.hashCode();
    }

    public String toString() {
        return getName();
    }
}
