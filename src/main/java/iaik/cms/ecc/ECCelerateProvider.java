package iaik.cms.ecc;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IaikProvider;
import iaik.cms.SecurityProvider;
import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.AbstractECPublicKey;
import iaik.security.ec.common.ECKey;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EdKeyFactory;
import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.HKDFParameterSpec;
import iaik.security.ec.common.KDFParameterSpec;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.common.X963KDFParameterSpec;
import iaik.security.ec.ecdh.ECDHParameterSpec;
import iaik.security.ec.ecdh.EdDHParameterSpec;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.provider.ECCelerate;
import iaik.utils.CryptoUtils;
import iaik.x509.RawPublicKey;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

/**
 * This class makes it possible to use {@link iaik.security.ec.provider.ECCelerate ECCelerate EC Crypto provider} for Elliptic Curve
 * cryptographic operations.
 * <p>
 * The {@link #ECCelerateProvider() default constructor} adds ECCelerate as security provider if it is not installed yet.
 */
public class ECCelerateProvider extends IaikProvider {

  /** Algorithm identifier for ECKA_EG X9.63 KDF using SHA-256. */
  public static final AlgorithmID ecka_eg_X963KDF_SHA256 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.3", "ECKA-EG", "ECDH");
  /** Algorithm identifier for ECKA_EG X9.63 KDF using SHA-384. */
  public static final AlgorithmID ecka_eg_X963KDF_SHA384 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.4", "ECKA-EG", "ECDH");
  /** Algorithm identifier for ECKA_EG X9.63 KDF using SHA-512. */
  public static final AlgorithmID ecka_eg_X963KDF_SHA512 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.5", "ECKA-EG", "ECDH");

  /**
   * Internal flag to define if absent or non-NULL key encryption algorithm parameters are encoded as ASN.1 NULL in SharedInfo.
   */
  private static boolean encodeNullParameters = false;

  /**
   * Creates the provider and adds ECCelerate as security provider if it is not installed yet.
   *
   * @throws RuntimeException If ECCelerate is not available after calling this constructor.
   */
  public ECCelerateProvider() {
    // Passing true registers ECCelerate when it is missing. The no-argument form therefore either
    // leaves the provider installed or throws.
    this(true);

  }

  /**
   * Specify if the provider class shall be added or not.
   *
   * @param addProvider Pass <code>true</code>, if the provider must be added to the list of providers (this is the same behavior as
   *          {@link #ECCelerateProvider() constructor without parameter}) or <code>false</code> if ECCelerate is already installed and
   *          we just want to use the existing instance of it.
   * @throws RuntimeException If ECCelerate is not available.
   */
  public ECCelerateProvider(boolean addProvider) {
    // With false the installed providers are not checked, and nothing is thrown here even if
    // ECCelerate is absent.
    if (addProvider) {
      // The lookup uses the registered name "IAIK ECCelerate", the same name getProviderName
      // returns.
      if (Security.getProvider("IAIK ECCelerate") == null) {
        iaik.security.ec.provider.ECCelerate.addAsProvider();
      }
      // The lookup is repeated after adding, so a failed registration ends construction with a
      // RuntimeException after the message is also written to standard error.
      if (Security.getProvider("IAIK ECCelerate") == null) {
        String errMsg = "Could not add ECC provider! IAIK ECCelerate crypto provider not installed!";
        System.err.println(errMsg);
        throw new RuntimeException(errMsg);
      }
    }
  }

  /**
   * Checks if the given private and public keys are compliant. This implementation basically compares the domain parameters used before
   * key agreement.
   *
   * @param privateKey The private key, from my side, used in key agreement.
   * @param publicKey The public key of the other party which will compute the shared secret.
   * @throws IllegalArgumentException If any constraint is not fulfilled.
   */
  public void checkDomainParameters(final PrivateKey privateKey, final PublicKey publicKey) throws IllegalArgumentException {
    try {
      ECKey privateKeyEC;
      // Keys whose names start with "ED" or "X" are translated with EdKeyFactory and all others
      // with ECKeyFactory. Locale.US keeps the upper-casing independent of the default locale.
      String id = privateKey.getAlgorithm().toUpperCase(Locale.US);
      if (id.startsWith("ED") || id.startsWith("X")) {
        privateKeyEC = EdKeyFactory.translateKey(privateKey);
      } else {
        privateKeyEC = ECKeyFactory.translateKey(privateKey);
      }
      ECKey publicKeyEC;
      id = publicKey.getAlgorithm().toUpperCase(Locale.US);
      if (id.startsWith("ED") || id.startsWith("X")) {
        publicKeyEC = EdKeyFactory.translateKey(publicKey);
      } else {
        publicKeyEC = ECKeyFactory.translateKey(publicKey);
      }

      ECParameterSpec ecParamsMine = privateKeyEC.getParams();
      ECParameterSpec ecParamsOther = publicKeyEC.getParams();

      // If either key carries no domain parameters, nothing is compared and the keys are accepted.
      if (ecParamsMine != null && ecParamsOther != null) {

        if (!ecParamsMine.equals(ecParamsOther)) {
          throw new IllegalArgumentException("Different domain parameters for ECDH!");
        }
      }

    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Throwable e) {
      // Any other failure, such as a key neither factory can translate, falls back to the
      // superclass check.
      super.checkDomainParameters(privateKey, publicKey);
    }

  }

  /**
   * Create a shared info struct of the desired algorithm.
   *
   * @param keyEncryptionAlgorithm The key encryption algorithm to use with this shared secret.
   * @param partyUInfo The contents of the partyUInfo component.
   * @param suppPubInfo The key encryption key length to encode as supplemental public information.
   * @return the shared info as byte array.
   */
  private static byte[] createSharedInfo(final AlgorithmID keyEncryptionAlgorithm, final byte[] partyUInfo, final int suppPubInfo) {
    // A null algorithm and a negative length are rejected before any encoding starts.
    if (keyEncryptionAlgorithm == null) {
      throw new NullPointerException("Cannot create SharedInfo. Key encryption algorithm must not be null.");
    }
    if (suppPubInfo < 0) {
      throw new IllegalArgumentException("Cannot create SharedInfo. Kek length must not be negative.");
    }

    SEQUENCE sequence = new SEQUENCE();

    // keyEncryptionAlgorithm, optionally with parameters forced to NULL
    AlgorithmID encryptionAlgorithm = keyEncryptionAlgorithm;
    // The AlgorithmID is cloned before its parameter is replaced, so the caller's object keeps its
    // own parameters. One that already carries ASN.1 NULL is used as is.
    if (encodeNullParameters) {
      ASN1Object encAlgorithmParams = keyEncryptionAlgorithm.getParameter();
      if ((encAlgorithmParams == null) || !encAlgorithmParams.isA(ASN.NULL)) {
        encryptionAlgorithm = (AlgorithmID) keyEncryptionAlgorithm.clone();
        encryptionAlgorithm.setParameter(new NULL());
      }
    }

    // Component order is the algorithm, then the optional [0] partyUInfo, then [2] suppPubInfo. No
    // [1] component is ever written.
    sequence.addComponent(encryptionAlgorithm.toASN1Object());

    // add partyUInfo
    if (partyUInfo != null) {
      // A null partyUInfo omits the [0] element entirely rather than encoding it as empty.
      sequence.addComponent(new CON_SPEC(0, new OCTET_STRING(partyUInfo)));
    }

    // add suppPubInfo: kekLength
    byte[] suppPubInfoBytes = new byte[4];
    // suppPubInfo is always a four-byte octet string holding the int passed as keyLength. Negative
    // values were rejected above.
    CryptoUtils.spreadIntsToBytes(new int[] { suppPubInfo }, 0, suppPubInfoBytes, 0, 1);
    sequence.addComponent(new CON_SPEC(2, new OCTET_STRING(suppPubInfoBytes)));

    return DerCoder.encode(sequence);
  }

  /**
   * A helper method to create the shared secret from key agreement.
   *
   * @param keyAgreementAlgorithm The algorithm to use for generating the shared secret.
   * @param myPrivateKey My private key with the same domain parameters as the public key I want to compute the key agreement.
   * @param publicKey A public key of the other party which will compute the shared secret.
   * @param keyEncryptionAlgorithm The algorithm to use for encrypting the key.
   * @param keyLength The length of the desired key for the key encryption algorithm.
   * @param partyUInfo The user information.
   * @param kekAlgorithmName The key encryption algorithm, which will later on use the generated shared key encryption key.
   * @return a secret key to be used for wrapping the content-encryption key.
   * @throws NoSuchAlgorithmException If the specified algorithm cannot be found.
   * @throws InvalidKeyException If the specified private key does not match with the public key.
   * @throws InvalidAlgorithmParameterException if the parameters are wrong.
   */
  @Override
  public SecretKey createSharedKeyEncryptionKey(final AlgorithmID keyAgreementAlgorithm,
      final PrivateKey myPrivateKey, final PublicKey publicKey, final AlgorithmID keyEncryptionAlgorithm, final int keyLength,
      final byte[] partyUInfo, final String kekAlgorithmName) throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {

    // check some algorithm IDs here.
    if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme) || keyAgreementAlgorithm.equals(
        AlgorithmID.dhSinglePass_stdDH_sha224kdf_scheme) || keyAgreementAlgorithm.equals(
            AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme) || keyAgreementAlgorithm.equals(
                AlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme) || keyAgreementAlgorithm.equals(
                    AlgorithmID.dhSinglePass_stdDH_sha512kdf_scheme) || keyAgreementAlgorithm.equals(
                        AlgorithmID.dhSinglePass_stdDH_hkdf_sha256_scheme) || keyAgreementAlgorithm.equals(
                            AlgorithmID.dhSinglePass_stdDH_hkdf_sha384_scheme) || keyAgreementAlgorithm.equals(
                                AlgorithmID.dhSinglePass_stdDH_hkdf_sha512_scheme) || keyAgreementAlgorithm.equals(
                                    AlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme) || keyAgreementAlgorithm.equals(
                                        AlgorithmID.dhSinglePass_cofactorDH_sha224kdf_scheme) || keyAgreementAlgorithm.equals(
                                            AlgorithmID.dhSinglePass_cofactorDH_sha256kdf_scheme) || keyAgreementAlgorithm.equals(
                                                AlgorithmID.dhSinglePass_cofactorDH_sha384kdf_scheme) || keyAgreementAlgorithm.equals(
                                                    AlgorithmID.dhSinglePass_cofactorDH_sha512kdf_scheme)

        || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256) || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)
        || keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {

      // Only the single-pass DH schemes and the three ECKA-EG identifiers reach this branch. Every
      // other algorithm is delegated to the superclass unchanged.
      Object paramSpec = null;
      // This stays null for EC keys. For "ED"/"X" keys it becomes the KeyAgreement algorithm name,
      // and being non-null selects the Ed path below.
      String edKeyAgreementAlgorithm = null;

      // use this ECCelerate provider
      String id = myPrivateKey.getAlgorithm().toUpperCase(Locale.US);
      AbstractECPrivateKey privateKeyEC = null;
      // The upper-cased name is stored, so the KeyAgreement lookup below uses upper case.
      if (id.startsWith("ED") || id.startsWith("X")) {
        privateKeyEC = (EdPrivateKey) EdKeyFactory.translateKey(myPrivateKey);
        edKeyAgreementAlgorithm = id;
      } else {
        privateKeyEC = (ECPrivateKey) ECKeyFactory.translateKey(myPrivateKey);
      }
      // These domain parameters come from my private key. They are reused to decode the peer point
      // and to build the agreement parameter spec.
      ECParameterSpec ecParams = privateKeyEC.getParams();

      AbstractECPublicKey otherPublicKey = null;
      // Raw public keys are converted to ECCelerate keys first. A key that cannot be converted
      // comes back unchanged.
      PublicKey publicKeyToTranslate = translateRawKey(publicKey);
      // This is the package's own CMS originator key. Its point is decoded on the curve of my
      // private key, so the peer key always gets my domain parameters. A decoding failure becomes
      // InvalidKeyException.
      if (publicKeyToTranslate instanceof ECPublicKey) {
        try {
          ECPoint point = ecParams.getCurve().decodePoint(((ECPublicKey) publicKeyToTranslate).getEncodedKey());
          otherPublicKey = new iaik.security.ec.common.ECPublicKey(ecParams, point);
        } catch (DecodingException e) {
          throw new InvalidKeyException("Error decoding ECPoint: " + e.toString(), e);
        }
      } else if (publicKeyToTranslate instanceof java.security.interfaces.ECPublicKey) {

        // try the ECCelerate provider
        ECKey publicKeyEC = null;
        String publicKeyAlg = publicKeyToTranslate.getAlgorithm().toUpperCase(Locale.US);
        if (publicKeyAlg.startsWith("ED") || publicKeyAlg.startsWith("X")) {
          publicKeyEC = EdKeyFactory.translateKey(publicKeyToTranslate);
          // with an Ed private key, the key agreement algorithm is taken from the public key
          if (edKeyAgreementAlgorithm != null && edKeyAgreementAlgorithm.startsWith("ED")) {
            edKeyAgreementAlgorithm = publicKeyAlg;
          }
        } else {
          publicKeyEC = ECKeyFactory.translateKey(publicKeyToTranslate);
        }
        otherPublicKey = (AbstractECPublicKey) publicKeyEC;

      } else {
        // Any other public key type is rejected rather than delegated.
        throw new InvalidKeyException("Not an ECPublicKey!");
      }

      // use HKDF instead of X9.63 KDF
      boolean hkdf = false;

      // determine digest algorithm for the key derivation function
      AlgorithmID mdAlgId;
      // The KDF digest follows the scheme. The three HKDF schemes also switch the KDF to HKDF.
      if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)) {
        mdAlgId = AlgorithmID.sha384;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)) {
        mdAlgId = AlgorithmID.sha256;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha512kdf_scheme)) {
        mdAlgId = AlgorithmID.sha512;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_sha224kdf_scheme)) {
        mdAlgId = AlgorithmID.sha224;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha224kdf_scheme)) {
        mdAlgId = AlgorithmID.sha224;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha256kdf_scheme)) {
        mdAlgId = AlgorithmID.sha256;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha384kdf_scheme)) {
        mdAlgId = AlgorithmID.sha384;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_cofactorDH_sha512kdf_scheme)) {
        mdAlgId = AlgorithmID.sha512;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha256_scheme)) {
        mdAlgId = AlgorithmID.sha256;
        hkdf = true;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha384_scheme)) {
        mdAlgId = AlgorithmID.sha384;
        hkdf = true;
      } else if (keyAgreementAlgorithm.equals(AlgorithmID.dhSinglePass_stdDH_hkdf_sha512_scheme)) {
        mdAlgId = AlgorithmID.sha512;
        hkdf = true;
      } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256)) {
        mdAlgId = AlgorithmID.sha256;
      } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)) {
        mdAlgId = AlgorithmID.sha384;
      } else if (keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
        mdAlgId = AlgorithmID.sha512;
      } else {
        mdAlgId = AlgorithmID.sha1;
      }

      // create DER encoding of ASN.1 structure SharedInfo for X9.63 if needed
      byte[] derEncodedSharedInfo = null;
      // The ECKA-EG schemes run the X9.63 KDF with null SharedInfo. Every other scheme gets a DER
      // SharedInfo built from the key encryption algorithm, partyUInfo and keyLength.
      if (!keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA256) && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA384)
          && !keyAgreementAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
        derEncodedSharedInfo = createSharedInfo(keyEncryptionAlgorithm, partyUInfo, keyLength);
      }

      KDFParameterSpec kdfParams = null;
      if (hkdf) {
        // HKDF receives both the SharedInfo and the raw partyUInfo.
        kdfParams = new HKDFParameterSpec(mdAlgId, keyLength, derEncodedSharedInfo, partyUInfo);
      } else {
        kdfParams = new X963KDFParameterSpec(mdAlgId, keyLength, derEncodedSharedInfo);
      }

      KeyAgreement ka = null;
      if (edKeyAgreementAlgorithm == null) {
        // For EC keys the lookup tries the ECCelerate instance first, then the provider by name,
        // then any installed provider. The fallbacks run only if this first lookup throws
        // NoSuchAlgorithmException.
        try {
          ka = keyAgreementAlgorithm.getKeyAgreementInstance(ECCelerate.getInstance());
        } catch (NoSuchAlgorithmException e) {
          if (ka == null) {
            // second try: by provider name
            ka = keyAgreementAlgorithm.getKeyAgreementInstance("IAIK ECCelerate");
            // third try: fallback
            if (ka == null) {
              ka = keyAgreementAlgorithm.getKeyAgreementInstance();
            }
          }
        }
        paramSpec = new ECDHParameterSpec(ecParams, kdfParams);
      } else {
        // "ED"/"X" keys are looked up only in ECCelerate, by algorithm name, with no fallback. The
        // cast below requires the private key's parameters to be an EdParameterSpec.
        ka = KeyAgreement.getInstance(edKeyAgreementAlgorithm, ECCelerate.getInstance());
        paramSpec = new EdDHParameterSpec((EdParameterSpec) ecParams, kdfParams);
      }
      ka.init(privateKeyEC, (AlgorithmParameterSpec) paramSpec);
      // A single doPhase marked as last: single-pass agreement with exactly one peer key.
      ka.doPhase(otherPublicKey, true);
      // The secret is returned as a key for the named key encryption algorithm.
      return ka.generateSecret(kekAlgorithmName);
    } else {
      // delegate to SecurityProvider
      return super.createSharedKeyEncryptionKey(keyAgreementAlgorithm, myPrivateKey, publicKey, keyEncryptionAlgorithm, keyLength,
          partyUInfo, kekAlgorithmName);
    }

  }

  /**
   * If <code>true</code>, key encryption algorithm parameters that are absent or not ASN.1 <code>NULL</code> are encoded as ASN.1
   * <code>NULL</code> in the <code>SharedInfo</code> DER encoding. The default is <code>false</code>.
   *
   * @param encodeNull whether to encode the key encryption algorithm parameters as ASN.1 <code>NULL</code>.
   */
  public static final void encodeX963KdfKeyEncryptionAlgorithmParametersAsNull(final boolean encodeNull) {
    // This is static, so it changes SharedInfo for every instance and every later agreement. Both
    // parties must encode SharedInfo the same way for the derived keys to match.
    encodeNullParameters = encodeNull;
  }

  /**
   * Generates a new keypair suitable for key agreement with the other party using the given algorithm and domain parameters from the
   * public key.
   *
   * @param keyAgreementAlgorithm The algorithm for which to generate the KeyAgreement key.
   * @param dhAgreementPublicKey The public key, containing the desired domain parameters.
   * @return a new KeyPair containing private and public key.
   * @throws NoSuchAlgorithmException If the specified algorithm cannot be found.
   * @throws InvalidKeyException If the specified public key is not suitable.
   * @throws InvalidAlgorithmParameterException if the public key does not contain domain parameters although they are required.
   */
  @Override
  public KeyPair generateKeyAgreementKeyPair(final AlgorithmID keyAgreementAlgorithm, final PublicKey dhAgreementPublicKey)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {

    // Raw keys are converted first so ECCelerate key types are recognised below. The converted or
    // original key is what the superclass receives.
    PublicKey publicKeyToTranslate = translateRawKey(dhAgreementPublicKey);

    if (publicKeyToTranslate instanceof java.security.interfaces.ECPublicKey) {
      KeyPairGenerator keyPairGen = null;

      ECKey publicKeyEC;
      String algoName = "EC";
      // Ed keys generate with their own algorithm name. All other EC keys use "EC".
      if (publicKeyToTranslate instanceof EdPublicKey) {
        algoName = publicKeyToTranslate.getAlgorithm();
        publicKeyEC = EdKeyFactory.translateKey(publicKeyToTranslate);
      } else {
        publicKeyEC = ECKeyFactory.translateKey(publicKeyToTranslate);
      }
      try {
        // A NoSuchAlgorithmException here is ignored so the provider is tried again by name.
        keyPairGen = KeyPairGenerator.getInstance(algoName, ECCelerate.getInstance());
      } catch (NoSuchAlgorithmException e) {
        // try by provider name below
      }
      if (keyPairGen == null) {
        try {
          keyPairGen = KeyPairGenerator.getInstance(algoName, "IAIK ECCelerate");
        } catch (NoSuchProviderException e) {
          // A missing provider is reported as NoSuchAlgorithmException. A NoSuchAlgorithmException
          // from the second lookup propagates as is.
          throw new NoSuchAlgorithmException("Cannot get EC KeyPairGenerator. Provider ECCelerate not available!");
        }
      }
      // The new pair takes the other party's domain parameters, which makes it usable for
      // agreement with that key.
      java.security.spec.ECParameterSpec params = publicKeyEC.getParams();

      keyPairGen.initialize(params, secureRandomFor(params.getOrder()));
      return keyPairGen.generateKeyPair();
    } else {
      return super.generateKeyAgreementKeyPair(keyAgreementAlgorithm, publicKeyToTranslate);
    }

  }

  /**
   * Creates the ASN1 object for the given public key.
   *
   * @param publicKey The public key.
   * @return the ASN1 representation of the public key.
   * @throws CMSException If the public key cannot be encoded.
   */
  @Override
  public ASN1Object getASN1OriginatorPublicKey(final PublicKey publicKey) throws CMSException {
    try {
      // Keys ECKeyFactory cannot translate, or that translate to another key type, fall back to
      // the superclass encoding through the catch.
      iaik.security.ec.common.ECPublicKey publicKeyMine = (iaik.security.ec.common.ECPublicKey) ECKeyFactory.translateKey(publicKey);

      // The key is encoded as ecPublicKey with absent algorithm parameters.
      return new ECPublicKey(publicKeyMine).toASN1Object();
    } catch (Exception e) {
      return super.getASN1OriginatorPublicKey(publicKey);
    }

  }

  /**
   * Convert a named ECC curve into an ECC parameter spec.
   *
   * @param name The name of a curve like 'secp192k1'
   * @return The parameters of the given curve.
   * @throws InvalidParameterSpecException If the parameters of the named curve cannot be obtained.
   */
  public AlgorithmParameterSpec getEllipticCurveParameterSpec(final String name) throws InvalidParameterSpecException {
    AlgorithmParameterSpec ecParameterSpec = null;
    try {
      // Any failure, including an unknown name, is rethrown as InvalidParameterSpecException
      // carrying only the message text.
      ecParameterSpec = ECStandardizedParameterFactory.getParametersByName(name);
    } catch (Exception e) {
      throw new InvalidParameterSpecException(e.toString());
    }

    return ecParameterSpec;
  }

  /**
   * Returns the key length in bit.
   *
   * @param key The key to get the key length from.
   * @return the length of the given key in bit.
   */
  @Override
  public int getKeyLength(final PrivateKey key) {
    return computeKeyLength(key);
  }

  /**
   * Returns the key length in bit.
   *
   * @param key The key to get the key length from.
   * @return the length of the given key in bit.
   */
  @Override
  public int getKeyLength(final PublicKey key) {
    return computeKeyLength(key);
  }

  private int computeKeyLength(final Key key) {

    try {
      // This uses the same "ED"/"X" dispatch as checkDomainParameters.
      String id = key.getAlgorithm().toUpperCase(Locale.US);
      if (id.startsWith("ED") || id.startsWith("X")) {
        return EdKeyFactory.translateKey(key).getKeyLength();
      } else {
        return ECKeyFactory.translateKey(key).getKeyLength();
      }
    } catch (InvalidKeyException e) {
      // Only InvalidKeyException triggers the fallback, and the cast picks the matching superclass
      // overload. Other exceptions propagate.
      if (key instanceof PrivateKey) {
        return super.getKeyLength((PrivateKey) key);
      } else {
        return super.getKeyLength((PublicKey) key);
      }
    }

  }

  /**
   * Get the originator public key from the given ASN.1 object in the <code>OriginatorIdentifierOrKey</code> type.
   *
   * @param publicKeyEncoding The ASN.1 encoding of the public key.
   * @return the public key.
   * @throws CMSException If the ASN.1 encoding is illegal.
   */
  @Override
  public PublicKey getOriginatorPublicKey(final ASN1Object publicKeyEncoding) throws CMSException {
    try {
      // Any Throwable, Errors included, sends the encoding to the superclass parser.
      return new ECPublicKey(publicKeyEncoding);
    } catch (Throwable e) {
      return super.getOriginatorPublicKey(publicKeyEncoding);
    }
  }

  /**
   * Returns "IAIK ECCelerate" as provider name.
   *
   * @return "IAIK ECCelerate" as provider name.
   */
  @Override
  public String getProviderName() {
    return "IAIK ECCelerate";
  }

  /**
   * Get a suitably strong SecureRandom for the current key
   */
  private static SecureRandom secureRandomFor(final BigInteger groupOrder) {
    // Strength is derived from the group order, so larger groups get a correspondingly strong
    // generator.
    return SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(groupOrder));
  }

  /**
   * Get a signature algorithm for the desired algorithm and initialize it with the given key and algorithm parameterSpec.
   *
   * @param algorithmID The algorithm identifier of the signature algorithm to use (SignatureAlgorithmID or AlgorithmID).
   * @param mode The mode of the signature object, <code>1</code> for signing, <code>2</code> for verifying.
   * @param key The key to use in the desired signature algorithm
   * @param paramSpec The algorithm parameter spec for the current algorithm, if it is a AlgorithmId with parameters.
   * @return a signature algorithm initialized in the desired mode.
   * @throws InvalidKeyException If the given key is not valid for the desired algorithm.
   * @throws NoSuchAlgorithmException If the algorithm implementation is not availble in any used installed provider.
   */
  @Override
  public Signature getSignature(final AlgorithmID algorithmID, final int mode, final Key key, final AlgorithmParameterSpec paramSpec)
      throws InvalidKeyException, NoSuchAlgorithmException {

    Signature sig = null;
    // A null key also takes this path (see isEcKey).
    if (isEcKey(key)) {
      try {
        // Any failure to get the algorithm from ECCelerate leaves sig null, and the superclass is
        // used instead.
        sig = algorithmID.getSignatureInstance(ECCelerate.getInstance());
      } catch (Exception e) {
        // not available in ECCelerate
      }
      if (sig != null) {
        if (mode == SIGNATURE_SIGN) {
          // Other modes return an uninitialised Signature. A failed cast or init
          // propagates and does not fall back.
          sig.initSign((PrivateKey) key, getSecureRandom());
        } else if (mode == SIGNATURE_VERIFY) {
          sig.initVerify((PublicKey) key);
        }
        // set parameters for signature algorithm.
        if (paramSpec != null) {
          // Parameters are applied only after init.
          SecurityProvider.setSignatureParameters(sig, paramSpec);
        }
      }
    }
    if (sig == null) {
      sig = super.getSignature(algorithmID, mode, key, paramSpec);
    }
    return sig;
  }

  /**
   * Get a signature algorithm for the desired algorithm and initialize it with the given key and algorithm parameterSpec.
   *
   * @param algorithm The name of the signature algorithm to use.
   * @param mode The mode of the signature object, <code>1</code> for signing, <code>2</code> for verifying.
   * @param key The key to use in the desired signature algorithm
   * @param paramSpec The algorithm parameter spec for the current algorithm, if it has parameters.
   * @return a signature algorithm initialized in the desired mode.
   * @throws InvalidKeyException If the given key is not valid for the desired algorithm.
   * @throws NoSuchAlgorithmException If the algorithm implementation is not availble in any used installed provider.
   */
  @Override
  public Signature getSignature(final String algorithm, final int mode, final Key key, final AlgorithmParameterSpec paramSpec)
      throws InvalidKeyException, NoSuchAlgorithmException {
    Signature sig = null;
    if (isEcKey(key)) {
      try {
        // Any failure to get the algorithm from ECCelerate leaves sig null, and the superclass is
        // used instead.
        sig = Signature.getInstance(algorithm, ECCelerate.getInstance());
      } catch (Exception e) {
        // not available in ECCelerate
      }
      if (sig != null) {
        if (mode == SIGNATURE_SIGN) {
          // Other modes return an uninitialised Signature. A failed cast or init
          // propagates and does not fall back.
          sig.initSign((PrivateKey) key, getSecureRandom());
        } else if (mode == SIGNATURE_VERIFY) {
          sig.initVerify((PublicKey) key);
        }
        // set parameters for signature algorithm.
        if (paramSpec != null) {
          SecurityProvider.setSignatureParameters(sig, paramSpec);
        }
      }
    }
    if (sig == null) {
      sig = super.getSignature(algorithm, mode, key, paramSpec);
    }
    return sig;

  }

  /**
   * A null key counts as EC, so ECCelerate is tried first. Only the "EC" and "ED" prefixes count
   * here; names starting with "X" do not.
   */
  private static boolean isEcKey(final Key key) {
    boolean isECKey = false;
    if (key != null) {
      final String keyAlgId = key.getAlgorithm().toUpperCase(Locale.US);
      if (keyAlgId != null) {
        if (keyAlgId.startsWith("EC") || keyAlgId.startsWith("ED")) {
          isECKey = true;
        }
      }
    } else {
      isECKey = true;
    }
    return isECKey;
  }

  /**
   * Translates raw keys to ECPublicKeys.
   *
   * @param key The raw key to translate as ECPublicKey.
   * @return a {@link iaik.security.ec.common.ECPublicKey ECPublicKey}, an {@link EdPublicKey EdPublicKey} or the input key if it
   *         cannot be translated.
   */
  private static PublicKey translateRawKey(final PublicKey key) {
    // Prefixes are compared as getAlgorithm returns them, without upper-casing. Any failure
    // returns the key untouched.
    if (key instanceof RawPublicKey) {
      try {
        String alg = key.getAlgorithm();
        if (alg != null) {
          if (alg.startsWith("EC")) {
            return new iaik.security.ec.common.ECPublicKey(key.getEncoded());
          } else if (alg.startsWith("ED") || alg.startsWith("X")) {
            return new EdPublicKey(key.getEncoded());
          }
        }
      } catch (Exception e) {
        // do nothing
      }

    }
    return key;
  }

  /**
   * Validates the Ed or EC public key for key agreement; with ECCelerate versions below 6.2 the key is checked explicitly.
   *
   * @param key the key to validate.
   * @throws InvalidKeyException if key does not match the requirements.
   */
  @Override
  protected void validateKeyAgreementKey(final PublicKey key) throws InvalidKeyException {
    // Provider.getVersion returns a double, so 6.2 is compared numerically.
    double version = ECCelerate.getInstance().getVersion();

    if (key instanceof iaik.security.ec.common.ECPublicKey) {
      // From 6.2 on, EC and Ed keys pass this method without a check here.
      if (version < 6.2 && !((iaik.security.ec.common.ECPublicKey) key).isValid()) {
        throw new InvalidKeyException("Invalid public EC key!");
      }
    } else if (key instanceof EdPublicKey) {
      if (version < 6.2 && !((EdPublicKey) key).isValid()) {
        throw new InvalidKeyException("Invalid public Ed key!");
      }
    } else {
      // Keys of any other type use the superclass validation.
      super.validateKeyAgreementKey(key);
    }

  }

}
