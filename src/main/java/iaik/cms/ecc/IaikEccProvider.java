/*
 * Adapts the CMS security provider to elliptic-curve keys: most overridden methods handle EC keys
 * through the ECC provider and pass any other key to the superclass. For key agreement,
 * calculateSharedSecret computes a raw ECDH secret. createSharedKeyEncryptionKey then picks a hash
 * from the agreement algorithm, may build a DER SharedInfo through createSharedInfo, and stretches
 * the secret with x963Kdf. Engine lookups try the provider object held in eccProvider first, then
 * the provider registered as "IAIK_ECC", and for key agreement finally any installed provider. The
 * static x963NullParams flag is shared by all instances and affects every SharedInfo built after
 * it is set.
 */
package iaik.cms.ecc;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IaikProvider;
import iaik.cms.SecurityProvider;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.provider.ECCProvider;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.x509.RawPublicKey;

import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class IaikEccProvider extends IaikProvider {


    /**
     * In createSharedKeyEncryptionKey this identifier selects SHA-256 for the KDF and causes
     * SharedInfo to be omitted; the next two constants do the same with SHA-384 and SHA-512.
     */
    public static final AlgorithmID ecka_eg_X963KDF_SHA256 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.3",
            "ECKA-EG", "ECDH");
    
    public static final AlgorithmID ecka_eg_X963KDF_SHA384 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.4",
            "ECKA-EG", "ECDH");
    
    public static final AlgorithmID ecka_eg_X963KDF_SHA512 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.5",
            "ECKA-EG", "ECDH");
    
    /**
     * Static, so setting it through encodeX963KdfKeyEncryptionAlgorithmParametersAsNull changes
     * SharedInfo encoding for every instance in the JVM, not just one.
     */
    private static boolean x963NullParams = false;

    /**
     * Created once per instance and used directly for engine lookups, whether or not it is
     * registered in java.security.Security.
     */
    private Provider eccProvider = new ECCProvider();

    /**
     * Set only when the constructor installs the provider; with install false it stays null, so
     * the by-name Signature lookup is skipped and getProviderName returns null.
     */
    private String providerName;

public IaikEccProvider() {
    // The no-argument form always registers the ECC provider.
    this(true);
}

public IaikEccProvider(final boolean install) {
    super(install);

    if (install) {
        // Inserting at position 1 gives the ECC provider top preference among registered
        // providers; nothing is inserted if a provider named "IAIK_ECC" is already present.
        if (Security.getProvider("IAIK_ECC") == null) {
            Security.insertProviderAt(eccProvider, 1);
        }

        // Re-checking by name confirms that the inserted provider really registered under
        // "IAIK_ECC"; otherwise construction fails with an unchecked exception.
        if (Security.getProvider("IAIK_ECC") == null) {
            final String errorMessage = "Could not add ECC provider! IAIK-ECC crypto provider not installed!";
            System.err.println(errorMessage);
            throw new RuntimeException(errorMessage);
        }
        providerName = "IAIK_ECC";
    }
}

// X9.63 key derivation: hashes Z || counter || SharedInfo for each output block
private byte[] x963Kdf(final byte[] z, final int keydataLen, final byte[] sharedInfo,
    final String hashID, final int hashLen) throws NoSuchAlgorithmException {
    // Z is hashed in every block, so a missing secret is rejected before any buffers are
    // allocated.
    if (z == null) {
        throw new NullPointerException("Shared secret (Z) must not be null.");
    }
    if (keydataLen < 0) {
        throw new IllegalArgumentException("Keydatalen must not be negative.");
    }

    int zLen = z.length;
    int sharedInfoLen = 0;
    if (sharedInfo != null) {
        sharedInfoLen = sharedInfo.length;
    }
    // Rounds up to whole hash blocks; for example keydataLen 48 with hashLen 32 gives (48 + 31) /
    // 32 = 2 blocks, 64 bytes, which are cut to 48 below. keydataLen 0 gives zero blocks and an
    // empty result.
    int loopCount = (keydataLen + hashLen - 1) / hashLen;
    byte[] keyingMaterial = new byte[loopCount * hashLen];

    // Layout is Z, then a 4-byte counter at offset zLen, then SharedInfo if present; the counter's
    // three leading bytes stay zero from array creation.
    byte[] hashInput = new byte[zLen + 4 + sharedInfoLen];
    System.arraycopy(z, 0, hashInput, 0, zLen);
    // The counter starts at 1, not 0, so the first block hashes Z || 00 00 00 01 || SharedInfo.
    hashInput[zLen + 3] = 0x01;
    if (sharedInfo != null) {
        System.arraycopy(sharedInfo, 0, hashInput, zLen + 4, sharedInfo.length);
    }

    MessageDigest hash = getMessageDigest(hashID);

    for (int i = 0; i < loopCount; i++) {
        // Copies exactly hashLen bytes per digest, so hashLen must equal the real output length of
        // hashID or the copy fails or leaves gaps.
        System.arraycopy(hash.digest(hashInput), 0, keyingMaterial, i * hashLen, hashLen);
        incrementCounter(hashInput, zLen, 4);
    }
    // Intermediate buffers holding Z and derived material are wiped as soon as they are no longer
    // needed.
    CriticalObject.destroy(hashInput);

    byte[] result = new byte[keydataLen];
    System.arraycopy(keyingMaterial, 0, result, 0, keydataLen);
    CriticalObject.destroy(keyingMaterial);

    return result;
}

    /**
     * Rebuilds the peer's point on the curve taken from our private key, runs a one-phase
     * KeyAgreement and returns the raw shared secret Z.
     */
    public byte[] calculateSharedSecret(AlgorithmID keyAgreementAlgorithm, Key ourPrivateKey, 
            Key otherSentPublicKey, AlgorithmParameterSpec keyAgreementParamSpec)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        
        byte[] result;

        // Only iaik.cms.ecc.ECPublicKey peers are handled here; every other key type goes to the superclass.
        if (otherSentPublicKey instanceof iaik.cms.ecc.ECPublicKey) {
            
            if (!(ourPrivateKey instanceof ECPrivateKey)) {
                throw new InvalidKeyException("Private key not an ECPrivateKey!");
            }

            ECPublicKey iaikEccPublicKey;
            try {
                ECDSAParams params = ((ECPrivateKey)ourPrivateKey).getParameter();
                if (params == null) {
                    throw new InvalidKeyException("Missing parameters in Private!");
                }

                // The peer's encoded point is decoded against our own curve, so both keys are
                // assumed to share domain parameters; a point the ECC library cannot decode
                // surfaces as InvalidKeyException.
                ECPoint point = new ECPoint(((iaik.cms.ecc.ECPublicKey) otherSentPublicKey).getEncodedKey(), params.getG().getCurve());
                iaikEccPublicKey = new ECPublicKey(params, point);
            } catch (ECCException ex) {
                throw new InvalidKeyException(ex.toString());
            }

            KeyAgreement keyAgreement = null;
            if (eccProvider != null) {
                try {
                    keyAgreement = keyAgreementAlgorithm.getKeyAgreementInstance(eccProvider);
                } catch (NoSuchAlgorithmException e) {
                }
            }

            // Falls back first to the provider registered as "IAIK_ECC", then to any installed
            // provider; only the last lookup lets NoSuchAlgorithmException reach the caller.
            if (keyAgreement == null) {
                try {
                    keyAgreement = keyAgreementAlgorithm.getKeyAgreementInstance("IAIK_ECC");
                } catch (NoSuchAlgorithmException e) {
                }
                if (keyAgreement == null) {
                    keyAgreement = keyAgreementAlgorithm.getKeyAgreementInstance();
                }
            }

            if (keyAgreementParamSpec != null) {
                keyAgreement.init(ourPrivateKey, keyAgreementParamSpec, getSecureRandom());
            } else {
                keyAgreement.init(ourPrivateKey, getSecureRandom());
            }
            // A single doPhase with lastPhase true completes the two-party agreement, so
            // generateSecret can be called directly.
            keyAgreement.doPhase(iaikEccPublicKey, true);

            result = keyAgreement.generateSecret();
        } else {
            result = super.calculateSharedSecret(keyAgreementAlgorithm, ourPrivateKey, otherSentPublicKey,
                    keyAgreementParamSpec);
        }

        return result;
    }

    /**
     * Compares domain parameters only when both keys are ECC-library EC keys; if either side has
     * no parameters the check passes silently.
     */
    public void checkDomainParameters(PrivateKey senderKey, PublicKey recipientKey) throws InvalidParameterException {
        if ((senderKey instanceof ECPrivateKey) && (recipientKey instanceof ECPublicKey)) {
            ECPublicKey recipientPublicKey = (ECPublicKey)recipientKey;
            ECDSAParameter recipientParameter = (ECDSAParameter)recipientPublicKey.getParameter();
            
            ECDSAParameter senderParameter = (ECDSAParameter)((ECPrivateKey)senderKey).getParameter();
            if ((senderParameter != null) && (recipientParameter != null) && !senderParameter.equals(recipientParameter)) {
                throw new InvalidParameterException("Different domain parameters for ECDH!");
            }
        } else {
            super.checkDomainParameters(senderKey, recipientKey);
        }
    }

/**
 * Builds the DER SharedInfo SEQUENCE: the key-wrap AlgorithmID, then entityUInfo as an OCTET
 * STRING tagged [0] when supplied, then kekLength as a 4-byte OCTET STRING tagged [2].
 */
private static byte[] createSharedInfo(final AlgorithmID keyEncryptionAlgorithm, final byte[] entityUInfo, final int kekLength) {
    if (keyEncryptionAlgorithm == null) {
        throw new NullPointerException("Cannot create SharedInfo. Key encryption algorithm must not be null.");
    }
    if (kekLength < 0) {
        throw new IllegalArgumentException("Cannot create SharedInfo. Kek length must not be negative.");
    }

    ConstructedType sharedInfo = new SEQUENCE();
    AlgorithmID keyEncryptionAlgorithmID = keyEncryptionAlgorithm;
    // When the flag is set and the parameters are absent or not already NULL, a clone receives an
    // explicit NULL parameter, so the caller's AlgorithmID is not modified.
    if (x963NullParams) {
        ASN1Object algorithmParameter = keyEncryptionAlgorithm.getParameter();
        if (algorithmParameter == null || !algorithmParameter.isA(ASN.NULL)) {
            keyEncryptionAlgorithmID = (AlgorithmID)keyEncryptionAlgorithm.clone();
            keyEncryptionAlgorithmID.setParameter(new NULL());
        }
    }

    sharedInfo.addComponent(keyEncryptionAlgorithmID.toASN1Object());
    
    if (entityUInfo != null) {
        sharedInfo.addComponent(new CON_SPEC(0, new OCTET_STRING(entityUInfo)));
    }
    
    // kekLength is the value passed in, which createSharedKeyEncryptionKey supplies in bits; for
    // example a 256-bit KEK stores the integer 256, packed into four bytes by
    // CryptoUtils.spreadIntsToBytes.
    byte[] kekLenData = new byte[4];
    CryptoUtils.spreadIntsToBytes(new int[] { kekLength }, 0, kekLenData, 0, 1);
    sharedInfo.addComponent(new CON_SPEC(2, new OCTET_STRING(kekLenData)));

    return DerCoder.encode(sharedInfo);
}

    /**
     * For the seven recognised schemes, derives a key-encryption key of keySizeInBits from ECDH
     * plus the X9.63 KDF; any other agreement algorithm goes to the superclass.
     */
    public SecretKey createSharedKeyEncryptionKey(final AlgorithmID keyAgreementAlgorithm, final PrivateKey ourPrivateKey, final PublicKey otherSentPublicKey,
            final AlgorithmID keyWrapAlgorithm, final int keySizeInBits, final byte[] entityUInfo, final String encryptionAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {

        SecretKey result = null;

        String hashAlgorithm = null;
        // Default for the two sha1kdf schemes, which reach the final else below.
        int hashLength = 20;

        if (keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme)
                || keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme)
                || keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)
                || keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)
                || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)
                || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)
                || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
            if (keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)) {
                hashAlgorithm = "SHA-256";
                hashLength = 32;
            } else if (keyAgreementAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)) {
                hashAlgorithm = "SHA-384";
                hashLength = 48;
            } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)) {
                hashAlgorithm = "SHA-256";
                hashLength = 32;
            } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)) {
                hashAlgorithm = "SHA-384";
                hashLength = 48;
            } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
                hashAlgorithm = "SHA-512";
                hashLength = 64;
            } else {
                hashAlgorithm = "SHA-1";
                hashLength = 20;
            }

            // Keys are normalised first so that keys in other EC encodings can be handled by the
            // ECC provider; no parameter spec is passed to the agreement.
            byte[] z = calculateSharedSecret(keyAgreementAlgorithm, toEcPrivateKey(ourPrivateKey), toEcPublicKey(otherSentPublicKey), null);

            // ECKA-EG schemes use no SharedInfo
            byte[] sharedInfo = null;
            // SharedInfo is built only for the dhSinglePass schemes; for the three ECKA-EG
            // identifiers sharedInfo stays null and the KDF hashes only Z and the counter.
            if (!keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)
                    && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)
                    && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
                sharedInfo = createSharedInfo(keyWrapAlgorithm, entityUInfo, keySizeInBits);
            }

            // Integer division drops partial bytes, so 256 bits gives 32 bytes and 100 bits gives
            // 12. For example, ECKA-EG with SHA-384 and 256 bits keeps the first 32 bytes of
            // SHA-384(Z || 00 00 00 01).
            int keySize = keySizeInBits / 8;

            byte[] derivedKey = x963Kdf(z, keySize, sharedInfo, hashAlgorithm, hashLength);

            SecretKeySpec encrKeySpec = null;
            try {
                encrKeySpec = new SecretKeySpec(derivedKey, encryptionAlgorithm);
                SecretKeyFactory keyFactory = getSecretKeyFactory(encryptionAlgorithm);
                // A provider-specific key object is preferred; if the factory rejects the spec,
                // the plain SecretKeySpec holding the same bytes is returned instead.
                result = keyFactory.generateSecret(encrKeySpec);
            } catch (InvalidKeySpecException ikse) {
                result = encrKeySpec;
            }

        } else {
            result = super.createSharedKeyEncryptionKey(keyAgreementAlgorithm, ourPrivateKey, otherSentPublicKey,
                    keyWrapAlgorithm, keySizeInBits, entityUInfo, encryptionAlgorithm);
        }

        return result;


    }

    /**
     * Global switch, read by createSharedInfo at each call; true forces an explicit NULL parameter
     * in the key-wrap AlgorithmID inside SharedInfo.
     */
    public static final void encodeX963KdfKeyEncryptionAlgorithmParametersAsNull(final boolean nullParams) {
        x963NullParams = nullParams;
    }

    /**
     * Creates an ephemeral key pair on the same domain parameters as the peer's key, so the result
     * can later be used in calculateSharedSecret against that peer.
     */
    public KeyPair generateKeyAgreementKeyPair(final AlgorithmID keyAgreementAlgorithm,
            final PublicKey otherSentPublicKey) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {

        KeyPair result = null;
            
        // The converted key is also what the superclass receives, so a RawPublicKey with an EC
        // algorithm may reach it already rebuilt as an ECC-library key.
        PublicKey ecOtherSentPublicKey = toEcPublicKey(otherSentPublicKey);
        if (ecOtherSentPublicKey instanceof ECPublicKey) {
        
            ECDSAKeyPairGeneratorImpl eccKeyPairGenerator = null;
            if (eccProvider != null) {
                try {
                    // Only a missing getInstance(String, Provider) method is tolerated here; a
                    // NoSuchAlgorithmException from the reflective call propagates instead of
                    // falling back.
                    eccKeyPairGenerator = (ECDSAKeyPairGeneratorImpl) invokeGetInstance("ECDSA", "KeyPairGenerator", KeyPairGenerator.class, eccProvider);
                } catch (NoSuchMethodException e) {
                }
            }

            if (eccKeyPairGenerator == null) {
                try {
                    eccKeyPairGenerator = (ECDSAKeyPairGeneratorImpl) KeyPairGenerator.getInstance("ECDSA", "IAIK_ECC");
                } catch (NoSuchProviderException ex) {
                    throw new NoSuchAlgorithmException("Cannot get ECDH KeyPairGenerator: No such provider: IAIK_ECC");
                }
            }
            
            // The generator is initialised with the peer key's own parameters; this keeps both
            // keys on one curve, which calculateSharedSecret relies on.
            eccKeyPairGenerator.initialize(((ECPublicKey) ecOtherSentPublicKey).getParameter(), getSecureRandom());
            
            result = eccKeyPairGenerator.generateKeyPair();
            
        } else {
            result = super.generateKeyAgreementKeyPair(keyAgreementAlgorithm, ecOtherSentPublicKey);
        }

        return result;
    }

    /**
     * For EC keys only the public point W is encoded, with no curve parameters, so a reader must
     * take the curve from its own key.
     */
    public ASN1Object getASN1OriginatorPublicKey(PublicKey originatorPublicKey) throws CMSException {
        ASN1Object result = null;

        if (originatorPublicKey instanceof ECPublicKey) {
            // Only the public point W is encoded, wrapped in iaik.cms.ecc.ECPublicKey.
            result = new iaik.cms.ecc.ECPublicKey(((ECPublicKey)originatorPublicKey).getW()).toASN1Object();
        } else {
            result = super.getASN1OriginatorPublicKey(originatorPublicKey);
        }

        return result;
    }
    
    /**
     * Looks up named curve parameters by reflection; any failure, such as the class or method
     * being absent, becomes InvalidParameterSpecException, while a lookup that returns null yields
     * a null spec.
     */
    public AlgorithmParameterSpec getEllipticCurveParameterSpec(String name) throws InvalidParameterSpecException {
        AlgorithmParameterSpec curveSpec = null;
        
        try {
            Class eccParameterFactory = Class.forName("iaik.security.ecc.parameter.ECCParameterFactory");
            Method getInstance = eccParameterFactory.getDeclaredMethod("getInstance");
            // Static method, so the receiver argument is ignored, and the null argument array
            // means no arguments.
            Object factory = getInstance.invoke(eccParameterFactory, null);
            Method getParameterByName = eccParameterFactory.getDeclaredMethod("getParameterByName", 
                    new Class[] { String.class });
            curveSpec = (AlgorithmParameterSpec) getParameterByName.invoke(factory, new String[] { name });
        } catch (Exception ex) {
            throw new InvalidParameterSpecException(ex.toString());
        }

        return curveSpec;
    }

    /**
     * Calls the engine class's static getInstance(String, Provider) through reflection.
     */
    private static Object invokeGetInstance(final String algorithm, final String type, final Class engineClass, 
            final Provider provider) throws NoSuchMethodException, NoSuchAlgorithmException {
        Object result = null;
        Method getInstance = null;
        
        try {
            getInstance = engineClass.getDeclaredMethod("getInstance", new Class[] {
                    String.class, Provider.class });
        } catch (NoSuchMethodException nsme) {
            // A SecurityException from reflection is reported as NoSuchMethodException, so callers
            // treat it like a missing method and fall back.
            throw nsme;
        } catch (SecurityException se) {
            throw new NoSuchMethodException(se.getMessage());
        }

        try {
            result = getInstance.invoke(engineClass, new Object[] { algorithm, provider });
        } catch (Exception ex) {
            // Every invocation failure, including a wrapped NoSuchAlgorithmException, is reported
            // as NoSuchAlgorithmException naming the engine type and algorithm.
            throw new NoSuchAlgorithmException("No " + type + " available for " + algorithm + ": " + ex.toString());
        }
        
        return result;
    }

    /**
     * Returns a KeyAgreement already initialised with yourKey; keys whose algorithm name starts
     * with "EC" use the same three-step provider lookup as calculateSharedSecret.
     */
    public KeyAgreement getKeyAgreement(AlgorithmID keyAgreementAlgorithm, Key yourKey,
            AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyAgreement result = null;
        
        // yourKey must not be null, because its algorithm name is read before any check.
        String yourKeyAlgorithm = yourKey.getAlgorithm();
        
        if ((yourKeyAlgorithm != null) && yourKeyAlgorithm.startsWith("EC")) {
            if (eccProvider != null) {
                try {
                    result = keyAgreementAlgorithm.getKeyAgreementInstance(eccProvider);
                } catch (Exception e) {
                }
            }

            if (result == null) {
                try {
                    result = keyAgreementAlgorithm.getKeyAgreementInstance("IAIK_ECC");
                } catch (Exception e) {
                }

                if (result == null) {
                    // Last resort, and the only lookup in this branch whose
                    // NoSuchAlgorithmException reaches the caller.
                    result = keyAgreementAlgorithm.getKeyAgreementInstance();
                }
            }

            if (algorithmParameterSpec != null) {
                result.init(yourKey, algorithmParameterSpec, getSecureRandom());
            } else {
                result.init(yourKey, getSecureRandom());
            }

        } else {
            result = super.getKeyAgreement(keyAgreementAlgorithm, yourKey, algorithmParameterSpec);
        }
        
        return result;
    }

    /**
     * Reports the bit length of the curve's group order R rather than of any key encoding; an
     * order that is a 256-bit number gives 256.
     */
    public int getKeyLength(final PrivateKey key) {
        int result = 0;

        if (key instanceof ECPrivateKey) {
            result = ((ECPrivateKey) key).getParameter().getR().bitLength();
        } else {
            result = super.getKeyLength(key);
        }

        return result;
    }

    public int getKeyLength(final PublicKey key) {
        int result = 0;

        if (key instanceof ECPublicKey) {
            result = ((ECPublicKey) key).getParameter().getR().bitLength();
        } else {
            result = super.getKeyLength(key);
        }

        return result;
    }

    /**
     * Any Throwable while decoding the structure as an EC originator key, not only a parse error,
     * makes the superclass try instead.
     */
    public PublicKey getOriginatorPublicKey(final ASN1Object asn1OriginatorPublicKeyInfo) throws CMSException {
        PublicKey result = null;

        try {
            result = new iaik.cms.ecc.ECPublicKey(asn1OriginatorPublicKeyInfo); 
        } catch (Throwable thr) {
            result = super.getOriginatorPublicKey(asn1OriginatorPublicKeyInfo);
        }

        return result;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * For EC keys, and for a null key (see isEcKey), tries the held ECC provider and then the
     * registered provider name; if both fail, or the key is not EC, the superclass supplies the
     * Signature.
     */
    public Signature getSignature(final AlgorithmID signatureAlgorithm, final int mode,
            final Key privateOrPublicKey, final AlgorithmParameterSpec signatureParamSpec)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Signature result = null;

        if (isEcKey(privateOrPublicKey)) {
            if (eccProvider != null) {
                try {
                    result = signatureAlgorithm.getSignatureInstance(eccProvider);
                } catch (Exception ex) {
                }
            }
            if (result == null && providerName != null) {
                try {
                    result = signatureAlgorithm.getSignatureInstance(providerName);
                } catch (Exception ex) {
                }
            }

            // SIGNATURE_SIGN initialises signing and SIGNATURE_VERIFY initialises verifying. Any other
            // mode returns the Signature uninitialised. The key cast must match the mode.
            if (result != null) {
                if (mode == SIGNATURE_SIGN) {
                    result.initSign((PrivateKey) privateOrPublicKey, getSecureRandom());
                } else if (mode == SIGNATURE_VERIFY) {
                    result.initVerify((PublicKey) privateOrPublicKey);
                }
                // Parameters are applied after initialisation.
                if (signatureParamSpec != null) {
                    SecurityProvider.setSignatureParameters(result, signatureParamSpec);
                }
            }
        }

        if (result == null) {
            result = super.getSignature(signatureAlgorithm, mode, privateOrPublicKey, signatureParamSpec);
        }

        return result;
    }

    /**
     * Same flow as the AlgorithmID overload, but resolves the engine by algorithm name, through
     * reflection for the held provider object.
     */
    public Signature getSignature(final String signatureAlgorithmName, final int mode,
        final Key privateOrPublicKey, final AlgorithmParameterSpec signatureParamSpec)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Signature result = null;

        if (isEcKey(privateOrPublicKey)) {
            if (eccProvider != null) {
                try {
                    result = (Signature) invokeGetInstance(signatureAlgorithmName, "Signature",
                            Signature.class, eccProvider);
                } catch (NoSuchMethodException | NoSuchAlgorithmException ex) {
                }
            }
            if (result == null && providerName != null) {
                try {
                    result = Signature.getInstance(signatureAlgorithmName, providerName);
                } catch (Exception ex) {
                }
            }

            if (result != null) {
                if (mode == SIGNATURE_SIGN) {
                    result.initSign((PrivateKey) privateOrPublicKey, getSecureRandom());
                } else if (mode == SIGNATURE_VERIFY) {
                    result.initVerify((PublicKey) privateOrPublicKey);
                }
                if (signatureParamSpec != null) {
                    SecurityProvider.setSignatureParameters(result, signatureParamSpec);
                }
            }
        }

        if (result == null) {
            result = super.getSignature(signatureAlgorithmName, mode, privateOrPublicKey, signatureParamSpec);
        }

        return result;
    }

// increments the big-endian counter stored in buffer[start .. start + length - 1]
private static void incrementCounter(final byte[] buffer, final int start, final int length) {
    int index = start + length - 1;

    while (index >= start && ++buffer[index] == (byte) 0x00) {
        index--;
    }
}

    /**
     * Treats algorithm names beginning with "EC" or "ED" as EC keys; a null key also counts as EC,
     * so callers try the ECC provider first.
     */
    private static boolean isEcKey(Key key) {
        boolean result = false;

        if (key != null) {
            String algorithm = key.getAlgorithm();
            if ((algorithm != null) && (algorithm.startsWith("EC") || algorithm.startsWith("ED"))) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Re-parses an EC private key from its encoding (the name check ignores case) into the ECC
     * library's ECPrivateKey; on any failure, including a null key, the input is returned
     * unchanged.
     */
    private static PrivateKey toEcPrivateKey(PrivateKey key) {
        PrivateKey result = key;

        try {
            String algorithm = key.getAlgorithm();
            if ((algorithm != null) && algorithm.toUpperCase(Locale.US).startsWith("EC")) {
                result = new ECPrivateKey(key.getEncoded());
            }
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Only a RawPublicKey whose algorithm name starts with "EC" (case-sensitive) is re-parsed into
     * the ECC library's ECPublicKey; all other keys, and failed conversions, are returned as
     * given.
     */
    private static PublicKey toEcPublicKey(PublicKey key) {
        PublicKey result = key;

        if (key instanceof RawPublicKey) {
            try {
                String algorithm = key.getAlgorithm();
                if ((algorithm != null) && algorithm.startsWith("EC")) {
                    result = new iaik.security.ecc.ecdsa.ECPublicKey(key.getEncoded());
                }
            } catch (Exception ex) {
            }
        }

        return result;
    }


}
