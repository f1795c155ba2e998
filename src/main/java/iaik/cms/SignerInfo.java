package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPssPrivateKey;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

/**
 * A CMS 'SignerInfo' structure.
 * 
 * @see AlgorithmID
 * @see AlgorithmID#sha1
 * @see AlgorithmID#rsaEncryption
 * @see CMSAlgorithmID
 * @see CMSVersion
 * @see SignatureValue
 * @see b
 */
public class SignerInfo implements ASN1Type {

  /**
   * This flag is set to true to get debug output.
   */
  private static boolean debug = false;

  static {
    // Debug output needs both the global CMS debug mode and this class's own flag.
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * Blank constructor (only needed to decode this structure). Another constructor has to be called to generate a new
   * signerInfo.
   * 
   * @see #SignerInfo(X509Certificate, AlgorithmID, AlgorithmID, PrivateKey)
   * @see #SignerInfo(CertificateIdentifier, AlgorithmID, AlgorithmID, PrivateKey)
   */
  public SignerInfo() {
    // These are placeholders until decoding replaces them. Cloning keeps later setParameter calls,
    // as in algorithmIdToAsn1, off the shared constants.
    init();
    digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
  }

  /**
   * ASN.1 constructor.
   * 
   * @param asn1Object the ASN.1 encoded SignerInfo.
   * 
   * @exception CodingException if the encoded asn1Object is not a valid SignerInfo.
   */
  public SignerInfo(ASN1Object asn1Object) throws CodingException {
    init();
    decode(asn1Object);
  }

  /**
   * Default SignerInfo constructor. The signature is set and calculated later.
   * 
   * @param signerId the signerIdentifier.
   * @param digestAlgorithm the AlgorithmID for calculating the digests.
   * @param signatureAlgorithm the AlgorithmID for calculating the signature value.
   * @param privateKey the key used to select default algorithms if they are not specified.
   * 
   * @exception IllegalArgumentException if the signerId is null or of the wrong type.
   */
  private SignerInfo(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      Key privateKey) {
    if (signerId == null) {
      throw new IllegalArgumentException("Signer ID must not be null!");
    }
    init();
    // Type 0 keeps the version 1 set by init(), and any type other than 0 or 1 is rejected.
    int idType = signerId.getKeyIdType();
    // a SubjectKeyIdentifier (type 1) requires version 3; IssuerAndSerialNumber is type 0
    if (idType == 1) {
      version = new CMSVersion(3);
    } else if (idType != 0) {
      throw new IllegalArgumentException(
          "Invalid signerIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }

    this.signerIdentifier = new SignerIdentifier(signerId);
    // If both algorithms are missing, both are chosen from the key. If one is missing, it is
    // derived from the other and the key. If both are given they are used as is, except that an
    // EdDSA pair is checked and may get its SHAKE-256 length parameter added.
    if ((digestAlgorithm == null) && (signatureAlgorithm == null)) {
      setDefaultAlgorithms(privateKey);
    } else {
      if (digestAlgorithm == null) {
        this.digestAlgorithm = digestAlgorithmFor(privateKey, signatureAlgorithm);
        this.signatureAlgorithm = signatureAlgorithm;
      } else if (signatureAlgorithm == null) {
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithmFor(privateKey, digestAlgorithm);
      } else {
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        if (AlgorithmID.ed25519.equals(this.signatureAlgorithm) || AlgorithmID.ed448.equals(this.signatureAlgorithm)) {
          checkEdDsaAlgorithms(this.signatureAlgorithm, this.digestAlgorithm, true);
        }

      }
    }
  }

  /**
   * Creates a new SignerInfo and signs the signed attributes.
   * 
   * @param signerId the SignerIdentifier which is stored as SID in the SignerInfo.
   * @param digestAlgorithm the AlgorithmID used for calculating digests.
   * @param signatureAlgorithm the AlgorithmID used for calculating the signature.
   * @param privateKey the PrivateKey which is used for calculating the signature.
   */
  public SignerInfo(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      PrivateKey privateKey) {
    // The key handed to the delegate only picks the algorithms; the signing key is stored
    // afterwards.
    this(signerId, digestAlgorithm, signatureAlgorithm, (Key) privateKey);
    this.privateKey = privateKey;
  }

  /**
   * Creates a new SignerInfo without signing it. The signature is created later.
   * 
   * @param signerId the SignerIdentifier which is stored as SID in the SignerInfo.
   * @param digestAlgorithm the AlgorithmID used for calculating digests.
   * @param privateKey the PrivateKey which is used for calculating the signature.
   */
  public SignerInfo(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signerId, digestAlgorithm, null, privateKey);
  }

  /**
   * Creates a new SignerInfo and signs the signed attributes.
   * 
   * @param signerCert the signers certificate which is stored as SID in the SignerInfo.
   * @param digestAlgorithm the AlgorithmID used for calculating digests.
   * @param signatureAlgorithm the AlgorithmID used for calculating the signature.
   * @param privateKey the PrivateKey which is used for calculating the signature.
   */
  public SignerInfo(X509Certificate signerCert, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      PrivateKey privateKey) {
    // Algorithm defaults are chosen from the certificate's public key, not from privateKey, which
    // is only kept for signing.
    this(new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, signerCert.getPublicKey());
    this.privateKey = privateKey;
  }

  /**
   * Creates a new SignerInfo without signing it. The signature is created later.
   * 
   * @param signerCert the signers certificate which is stored as SID in the SignerInfo.
   * @param digestAlgorithm the AlgorithmID used for calculating digests.
   * @param privateKey the PrivateKey which is used for calculating the signature.
   */
  public SignerInfo(X509Certificate signerCert, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(new IssuerAndSerialNumber(signerCert), digestAlgorithm, null, signerCert.getPublicKey());
    this.privateKey = privateKey;
  }

  /**
   * Constructor needed to decode the signerInfo.
   * 
   * @param in InputStream to be read to get the signerInfo.
   * 
   * @preconditions (in != null)
   * 
   * @exception IOException if an error occurs decoding the signerInfo.
   */

  public SignerInfo(InputStream in) throws IOException {
    this(in, false);
  }

  /**
   * Constructor needed to decode the signerInfo.
   * 
   * @param in InputStream to be read to get the signerInfo.
   * @param implicitTagging specifies if implicitly tagged by ContentInfo
   * 
   * @preconditions (in != null)
   * 
   * @exception IOException if an error occurs decoding the signerInfo.
   */

  SignerInfo(InputStream in, boolean implicitTagging) throws IOException {

    init();
    if (implicitTagging) {
      decodeFrom(in, implicitTagging);
    } else {
      decodeFrom(in);
    }
  }

  /**
   * Adds a signed attribute to be included in the SignerInfo.
   * 
   * @param attr the Attribute to be added.
   */
  public void addSignedAttribute(Attribute attr) {
    signedAttributes.addAttribute(attr);
    clearEncodedForms();

    // Changing signed attributes invalidates a computed signature, so it is dropped and
    // recalculated on output. An externally set signature is kept as is.
    if (!externalSignature) {
      // clear the signatureValue
      // it will be newly calculated on output, ...
      signatureValue = null;
    }
  }

  /**
   * Adds the signed attributes to be included in the SignerInfo.
   * 
   * @param attr the Attributes to be added.
   */
  public void addSignedAttributes(Attribute[] attr) {
    signedAttributes.addAttributes(attr);

    if (!externalSignature) {
      // the signature is calculated on output, so clear it here...
      signatureValue = null;
    }
  }

  /**
   * Adds an unsigned attribute to be included in the SignerInfo.
   * 
   * @param attr the Attribute to be added.
   */
  public void addUnSignedAttribute(Attribute attr) {
    unsignedAttributes.addAttribute(attr);
  }

  /**
   * Adds an unsigned attribute to be included in the SignerInfo.
   * 
   * @param attr the Attribute to be added.
   */
  public void addUnsignedAttribute(Attribute attr) {
    unsignedAttributes.addAttribute(attr);
  }

  /**
   * Adds unsigned attributes to be included in the SignerInfo.
   * 
   * @param attr the Attributes to be added.
   */
  public void addUnsignedAttributes(Attribute[] attr) {
    unsignedAttributes.addAttributes(attr);
  }

  /**
   * Clears the encoded forms of the member objects.
   */
  void clearEncodedForms() {
    if (signerIdentifier != null) {
      signerIdentifier.clearEncoded();
    }
    if (digestAlgorithm != null && digestAlgorithm instanceof CMSAlgorithmID) {
      ((CMSAlgorithmID) digestAlgorithm).clearEncoded();
    }

    if (signedAttributes != null) {
      signedAttributes.clearEncoded();
    }
    if (signatureAlgorithm != null && signatureAlgorithm instanceof CMSAlgorithmID) {
      ((CMSAlgorithmID) signatureAlgorithm).clearEncoded();
    }
    if (signatureValue != null) {
      signatureValue.clearEncoded();
    }
    if (unsignedAttributes != null) {
      unsignedAttributes.clearEncoded();
    }

    if (dataStream != null && dataStream instanceof SignedDataStream) {
      ObjectID contentType = ((SignedDataStream) dataStream).getEncapsulatedContentType();
      if (contentType instanceof CMSObjectID) {
        ((CMSObjectID) contentType).clearEncoded();
      }
    }

  }

  /**
   * Called (internally) when DER encoding the signerInfo. Calculates and sets the signature value if not already set.
   * This can only be done after creating the SignerInfos signed Attributes, so this method is called when DER encoding
   * the complete SignedData structure.
   */
  void calculateSignature() throws CMSException {

    // A value already present, from an external signer or an earlier call, is kept; one is only
    // computed when missing.
    if (signatureValue == null) {
      // clear encoded forms, so that they will be recalculated when DER-encoding
      clearEncodedForms();

      try {
        SecurityProvider provider = securityProvider;
        if (provider == null) {
          provider = SecurityProvider.getSecurityProvider();
        }

        byte[] digest = getDigest();

        int numSignedAttributes = signedAttributes.size();

        // With no signed attributes, the signature is computed straight from the content digest.
        // Otherwise it is computed over the DER encoding of the signed attributes as a SET, after
        // the digest has been written into them.
        if (numSignedAttributes == 0) {
          // create the signature based on the digest
          byte[] signature = provider.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, digest);

          signatureValue = new SignatureValue(signature);
        } else {
          // update the messageDigest attribute
          Utils.addMessageDigest(signedAttributes, digest);

          // build signature
          byte[] encodedSignedAttributes = DerCoder.encode(signedAttributes.toAsn1SET(true));

          // assigned directly, as without signed attributes: a computed signature is not external,
          // so later signed-attribute changes clear it
          signatureValue = new SignatureValue(provider.calculateSignatureFromSignedAttributes(signatureAlgorithm,
              digestAlgorithm, privateKey, encodedSignedAttributes));
        }
      } catch (Exception ex) {
        // Every failure is rewrapped as CMSException carrying only the text of the cause.
        throw new CMSException("Unable to calculate signature: " + ex.toString());
      }
    } else {
      // A kept signature over signed attributes is only accepted when those attributes carry a
      // messageDigest.
      if (signedAttributes.size() > 0) {
        if (signedAttributes.getAttribute(CMSMessageDigest.oid) == null) {
          throw new CMSException("Message digest not included in signed attributes!");
        }
      }
    }

  }

  /**
   * This converts the already encoded signed attributes (memory efficient) and calculates the signature, that means it
   * creates the <b>SignerInfo</b> structure's <i>signatureValue</i> member. This is an alternative to
   * calculateSignature() which needs the complete DER-encoding of the attributes to calulate the Signature. The Digests
   * of the content or the signedAttributes are expected to be set correctly.
   * 
   * @param encodedSignedAttributes the DER-encoding of the signed attributes to be included in the result.
   */
  void calculateSignature(byte[] encodedSignedAttributes) throws CMSException {

    if (signatureValue == null) {
      // clear encoded forms, so that they will be recalculated when DER-encoding
      clearEncodedForms();

      try {
        SecurityProvider provider = securityProvider;
        if (provider == null) {
          provider = SecurityProvider.getSecurityProvider();
        }

        // build signature value
        byte[] signature = provider.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm,
            privateKey, encodedSignedAttributes);

        // The caller's encoding is signed as given. The field is assigned directly, so
        // externalSignature and signatureSet stay unchanged.
        signatureValue = new SignatureValue(signature);

      } catch (Exception ex) {
        throw new CMSException("Unable to calculate signature: " + ex.toString());
      }
    } else {
      if (signedAttributes.size() > 0) {
        if (signedAttributes.getAttribute(CMSMessageDigest.oid) == null) {
          throw new CMSException("Message digest not included in signed attributes!");
        }
      }
    }
  }

  /**
   * Parses the signerInfo from the ASN.1 structure.
   * 
   * @param asn1Object the ASN.1 encoded signerInfo.
   * 
   * @exception CodingException if the signerInfo cannot be decoded.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {

    try {
      // Components by index are version, sid, digestAlgorithm, optional [0] signed attributes,
      // signatureAlgorithm, signature and optional [1] unsigned attributes. offset becomes 1 when
      // the signed attributes are present, shifting every later index. For example, the signature
      // moves from index 4 to 5 and the unsigned attributes from 5 to 6.
      int offset = 0;

      ASN1Object component = asn1Object.getComponentAt(0);
      version = new CMSVersion(component);
      component = asn1Object.getComponentAt(1);
      signerIdentifier = new SignerIdentifier(component);
      component = asn1Object.getComponentAt(2);
      digestAlgorithm = new CMSAlgorithmID(component);
      component = asn1Object.getComponentAt(3);
      // Any context-specific component at index 3 is taken as the signed attributes. Its content
      // is re-read as a SET because the tag is implicit.
      if (component.isA(ASN.CON_SPEC)) {
        offset++;

        ((CON_SPEC) component).forceImplicitlyTagged(ASN.SET);
        signedAttributes = new SignedAttributes((ASN1Object) component.getValue());

        // set signature algorithm ID to the next component
        component = asn1Object.getComponentAt(3 + offset);
      }

      signatureAlgorithm = new AlgorithmID(component);
      // The EdDSA digest pairing is checked without filling in defaults, so an absent SHAKE-256
      // length parameter is accepted as decoded. A mismatch is turned into CodingException.
      if (AlgorithmID.ed25519.equals(signatureAlgorithm) || AlgorithmID.ed448.equals(signatureAlgorithm)) {
        try {
          checkEdDsaAlgorithms(signatureAlgorithm, digestAlgorithm, false);
        } catch (Exception e) {
          throw new CodingException(e.getMessage());
        }
      }
      component = asn1Object.getComponentAt(4 + offset);
      signatureValue = new SignatureValue(component);

      // Anything after the signature is read as the unsigned attributes. A component that is not a
      // CON_SPEC fails the cast and comes back as CodingException.
      if ((5 + offset) < asn1Object.countComponents()) {
        component = asn1Object.getComponentAt(5 + offset);
        ((CON_SPEC) component).forceImplicitlyTagged(ASN.SET);
        this.unsignedAttributes = new CMSAttributes((ASN1Object) component.getValue());
      }
    } catch (CodingException ex) {
      // CodingException passes through unchanged; any other exception is wrapped in one.
      throw ex;
    } catch (Exception ex) {
      throw new CodingException(ex.toString());
    }

  }

  /**
   * Fills this signerInfo out of the InputStream.
   * 
   * @param in stream to be read for decoding
   * @exception IOException if the signerInfo cannot be decoded
   */
  void decodeFrom(InputStream in) throws IOException {

    DerInputStream derIn = null;

    // we do not need to make any implicit tagging checks because this
    // has already been done by the encapsulating ContentInfo structure

    if (in instanceof DerInputStream) {
      // An existing DerInputStream is read from directly, sharing its position with the caller.
      derIn = (DerInputStream) in;
    } else {
      derIn = new DerInputStream(in);
    }

    try {
      version = new CMSVersion(derIn);
      signerIdentifier = new SignerIdentifier(derIn);

      digestAlgorithm = CMSAlgorithmID.read(derIn);

      // Signed attributes are present exactly when a context-specific element follows the digest
      // algorithm.
      if (derIn.nextIsContextSpecific()) {
        // read the signedA attributes
        signedAttributes = new SignedAttributes(derIn, true);
      }

      signatureAlgorithm = CMSAlgorithmID.read(derIn);
      if (AlgorithmID.ed25519.equals(signatureAlgorithm) || AlgorithmID.ed448.equals(signatureAlgorithm)) {
        try {
          checkEdDsaAlgorithms(signatureAlgorithm, digestAlgorithm, false);
        } catch (Exception e) {
          throw new CodingException(e.getMessage());
        }
      }
      signatureValue = new SignatureValue(derIn);

      int nextTag = -1;

      // If reading the next tag fails while debug is off, the error is dropped and nextTag stays
      // -1. The SignerInfo is then treated as ending after the signature. In debug mode the error
      // is printed and rethrown.
      try {
        nextTag = derIn.nextTag();
      } catch (IOException ex) {
        if (debug) {
          System.err.println("Error reading SignerInfo: " + ex.toString());
          throw ex;
        }
      }

      // -1 means nothing follows the signature. Otherwise the only element allowed is
      // context-specific tag 1, the unsigned attributes.
      if (nextTag != -1) {
        if (derIn.nextIsContextSpecific()) {
          int tag = derIn.readContextSpecific(17);
          if (tag == 1) {
            unsignedAttributes = new CMSAttributes(derIn);
          } else {
            throw new CodingException("Invalid tag (" + tag + ") in unsigned attributes encoding! Expected 1!");
          }
        } else {
          throw new CodingException("Invalid encoding of unsigned attributes! Expetced context specific!");
        }
      }
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }

  }

  /**
   * Fills this signerInfo out of the InputStream that may hold implicitly tagged ASN.1 type.
   * 
   * @param in stream to be read for decoding
   * @param implicitTagging specifies if implicitly tagged by ContentInfo
   * @exception IOException if the signerInfo cannot be decoded
   */
  void decodeFrom(InputStream in, boolean implicitTagging) throws IOException {

    RecordingInputStream recordingIn = null;
    DerInputStream derIn = null;
    InputStream fieldIn = null;

    if (implicitTagging) {
      recordingIn = new RecordingInputStream(in, 4096);
      derIn = new DerInputStream(recordingIn);
      recordingIn.setDerInputStream(derIn);

      fieldIn = recordingIn;
    } else if (in instanceof DerInputStream) {
      derIn = (DerInputStream) in;
      fieldIn = derIn;
    } else {
      derIn = new DerInputStream(in);
      fieldIn = derIn;
    }

    // Most fields are read through fieldIn; derIn is used to peek at tags and to read the two algorithm
    // IDs.
    try {
      version = new CMSVersion(fieldIn, implicitTagging);
      signerIdentifier = new SignerIdentifier(fieldIn, implicitTagging);

      // with implicit tagging the encoding of the digest algorithm is taken from the tracked stream position
      if (implicitTagging) {
        int startPos = recordingIn.getPosition();

        digestAlgorithm = CMSAlgorithmID.read(derIn);
        ((CMSAlgorithmID) digestAlgorithm).setEncoded(recordingIn.getBytesFrom(startPos));
      } else {
        digestAlgorithm = new CMSAlgorithmID(derIn);
      }

      // handle the optional signedAttributes field; the stream position is adjusted if it is absent
      if (implicitTagging) {
        int startPos = 0;
        boolean nextIsCS = derIn.nextIsContextSpecific();

        if (!nextIsCS) {
          startPos--;
        } else {
          signedAttributes = new SignedAttributes(fieldIn, implicitTagging);
        }

        startPos += recordingIn.getPosition();

        signatureAlgorithm = CMSAlgorithmID.read(derIn);
        ((CMSAlgorithmID) signatureAlgorithm).setEncoded(recordingIn.getBytesFrom(startPos));
      } else {
        if (derIn.nextIsContextSpecific()) {
          // read the signedA attributes
          signedAttributes = new SignedAttributes(fieldIn, implicitTagging);
        }

        signatureAlgorithm = new CMSAlgorithmID(derIn);
      }

      if (AlgorithmID.ed25519.equals(signatureAlgorithm) || AlgorithmID.ed448.equals(signatureAlgorithm)) {
        try {
          checkEdDsaAlgorithms(signatureAlgorithm, digestAlgorithm, false);
        } catch (Exception e) {
          throw new CodingException(e.getMessage());
        }
      }

      signatureValue = new SignatureValue(fieldIn, implicitTagging);

      int nextTag = -1;

      try {
        nextTag = derIn.nextTag();
      } catch (IOException ex) {
        if (debug) {
          System.err.println("Error reading SignerInfo: " + ex.toString());
          throw ex;
        }
      }

      if (nextTag != -1) {
        if (derIn.nextIsContextSpecific()) {
          int tag = derIn.readContextSpecific(17);
          if (tag == 1) {
            unsignedAttributes = new CMSAttributes(fieldIn, implicitTagging);
          } else {
            throw new CodingException("Invalid tag (" + tag + ") in unsigned attributes encoding! Expected 1!");
          }
        } else {
          throw new CodingException("Invalid encoding of unsigned attributes! Expetced context specific!");
        }
      }
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }

  }

  /**
   * Picks a digest from the key algorithm name and length. RSA goes through rsaDigestAlgorithm,
   * RSASSA-PSS uses the key parameters, DSA and EC go by key length, and EdDSA uses what the curve
   * requires. Anything else, or a null key, gets SHA-256.
   */
  private AlgorithmID defaultDigestAlgorithm(Key privateKey) {
    AlgorithmID digestAlgorithm = null;

    if (privateKey != null) {
      SecurityProvider provider = securityProvider;
      if (provider == null) {
        provider = SecurityProvider.getSecurityProvider();
      }

      String privKeyAlgorithm = privateKey.getAlgorithm();

      if (privKeyAlgorithm.equalsIgnoreCase("RSA")) {
        digestAlgorithm = rsaDigestAlgorithm(privateKey);
      } else if (privKeyAlgorithm.equalsIgnoreCase("RSASSA-PSS")) {
        digestAlgorithm = rsaPssDigestAlgorithm(privateKey);
      } else if (privKeyAlgorithm.equalsIgnoreCase("DSA")) {
        int keySize = provider.getKeyLength(privateKey);

        // DSA keys up to 1024 bits use SHA-1. Larger keys use SHA-256 only if the provider can
        // create SHA256withDSA; any failure, even an Error, falls back to SHA-1.
        if (keySize <= 1024) {
          // use SHA1
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
        } else {
          // use SHA256 if available
          try {
            // check if SHA256 for DSA is supported
            provider.getSignature("SHA256withDSA", 0, null);
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
          } catch (Throwable ex) {
            // if not, fall back to sha1
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
          }
        }
      } else if (privKeyAlgorithm.equalsIgnoreCase("SHA224WITHDSA")) {
        digestAlgorithm = (AlgorithmID) AlgorithmID.sha224.clone();
      } else if (privKeyAlgorithm.equalsIgnoreCase("SHA256WITHDSA")) {
        digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
      } else if (privKeyAlgorithm.equalsIgnoreCase("ECDSA") || privKeyAlgorithm.equalsIgnoreCase("EC")) {
        int keyLength = provider.getKeyLength(privateKey);

        // For example, a 256-bit EC key gets SHA-256, a 384-bit key gets SHA-384 and a 521-bit key
        // gets SHA-512.
        if (keyLength < 384) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        } else if (keyLength < 512) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
        } else {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
        }
      } else if (privKeyAlgorithm.equalsIgnoreCase("EDDSA") || privKeyAlgorithm.startsWith("ED")) {
        // Any key algorithm name starting with "ED" is treated as EdDSA. An InvalidKeyException
        // from the provider becomes IllegalArgumentException.
        try {
          digestAlgorithm = checkEdDsaAlgorithms(provider.getKeyAlgorithmID(privateKey), digestAlgorithm,
              true);
        } catch (InvalidKeyException e) {
          throw new IllegalArgumentException(e.getMessage());
        }
      }
    }

    if (digestAlgorithm == null) {
      // use SHA256 as default
      digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    }

    return digestAlgorithm;
  }

  /**
   * Derives the digest from a given signature algorithm. rsaEncryption and RSASSA-PSS use the key,
   * other algorithms are matched by name, and anything unmatched gets SHA-256.
   */
  private AlgorithmID digestAlgorithmFor(Key privateKey, AlgorithmID signatureAlgorithm) {
    AlgorithmID digestAlgorithm = null;

    if (signatureAlgorithm == null) {
      digestAlgorithm = defaultDigestAlgorithm(privateKey);
    } else if (signatureAlgorithm.equals(AlgorithmID.rsaEncryption)) {
      digestAlgorithm = rsaDigestAlgorithm(privateKey);
    } else if (signatureAlgorithm.equals(AlgorithmID.rsassaPss)) {
      digestAlgorithm = rsaPssDigestAlgorithm(privateKey);
    } else {
      String sigAlgName = signatureAlgorithm.getName();

      if (sigAlgName != null) {
        // Locale.US keeps the upper-casing independent of the default locale, so letters such as i
        // always map to I.
        sigAlgName = sigAlgName.toUpperCase(Locale.US);

        // The specific lengths must be tested before the bare "SHA" check below, which catches
        // every remaining name containing SHA and maps it to SHA-1. For example, "SHA384WITHECDSA"
        // yields SHA-384 and "DSAWITHSHA1" yields SHA-1.
        if (sigAlgName.indexOf("SHA256") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        } else if (sigAlgName.indexOf("SHA512") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
        } else if (sigAlgName.indexOf("SHA384") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
        } else if (sigAlgName.indexOf("SHA224") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha224.clone();
        } else if (sigAlgName.indexOf("SHA1") != -1 || sigAlgName.indexOf("SHA") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
        } else if (sigAlgName.indexOf("RIPEMD160") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.ripeMd160.clone();
        } else if (sigAlgName.indexOf("RIPEMD128") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.ripeMd128.clone();
        } else if (sigAlgName.indexOf("WHIRLPOOL") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.whirlpool.clone();
        } else if (sigAlgName.indexOf("MD5") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.md5.clone();
        } else if (sigAlgName.indexOf("MD2") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.md2.clone();
        } else if (sigAlgName.indexOf("MD4") != -1) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.md4.clone();
        } else if (sigAlgName.equalsIgnoreCase("EDDSA") || sigAlgName.startsWith("ED")) {
          // This is reached only when no digest name matched. The result is the curve's required
          // digest, or null for an unknown algorithm, which then falls back to SHA-256.
          digestAlgorithm = checkEdDsaAlgorithms(signatureAlgorithm, digestAlgorithm, true);
        }
      }
    }

    if (digestAlgorithm == null) {
      // use SHA256 as default
      digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    }

    return digestAlgorithm;
  }

  /**
   * Enforces, and returns, the digest each EdDSA curve requires. With a digest given, Ed25519
   * needs SHA-512 with absent or NULL parameters. Ed448 needs SHAKE-256, and for the length
   * variant an INTEGER 512 parameter. That parameter is set on the given object when absent and
   * setDefaultParams is true, and any other signature algorithm throws. With no digest given, the
   * curve's default is returned, or null for a non-EdDSA algorithm. Violations throw
   * IllegalArgumentException.
   */
  private final AlgorithmID checkEdDsaAlgorithms(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      boolean setDefaultParams) {

    // Ed25519 must be used with SHA-512 (no parameters), Ed448 with SHAKE-256

    if (digestAlgorithm != null) {
      ASN1Object digestParams = digestAlgorithm.getParameter();

      if (AlgorithmID.ed25519.equals(signatureAlgorithm)) {
        if (!AlgorithmID.sha512.equals(digestAlgorithm)) {
          throw new IllegalArgumentException("Illegal digest algorithm (" + digestAlgorithm.getName()
              + "). Ed25519 must be used with SHA-512!");
        } else if (digestParams != null && !digestParams.isA(ASN.NULL)) {
          throw new IllegalArgumentException("SHA512 digest algorithm parameter must be absent for Ed25519 signature!");
        }
      } else if (AlgorithmID.ed448.equals(signatureAlgorithm)) {
        if (!AlgorithmID.shake256Len.equals(digestAlgorithm) && !AlgorithmID.shake256.equals(digestAlgorithm)) {
          throw new IllegalArgumentException("Illegal digest algorithm (" + digestAlgorithm.getName()
              + "). Ed448 must be used with SHAKE-256!");
        } else if (AlgorithmID.shake256Len.equals(digestAlgorithm)) {

          // the output length parameter must be INTEGER (512); it is set if absent and defaults are requested
          if (digestParams == null) {
            // Decoding passes false here, so an absent parameter stays absent instead of being
            // added to the decoded object.
            if (setDefaultParams) {
              digestAlgorithm.setParameter(new INTEGER(512));
            }
          } else if (!digestParams.isA(ASN.INTEGER) || (((BigInteger) digestParams.getValue()).intValue() != 512)) {
            throw new IllegalArgumentException(
                "SHA256-LEN digest algorithm parameter must be INTEGER (512) for Ed448!");
          }
        }
      } else {
        throw new IllegalArgumentException(
            "Not supported EdDSA key/signature algorithm: " + signatureAlgorithm.getName());
      }
    } else {
      // return default dig alg
      if (AlgorithmID.ed25519.equals(signatureAlgorithm)) {
        digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
      } else if (AlgorithmID.ed448.equals(signatureAlgorithm)) {
        // The Ed448 default is the SHAKE-256 length variant with its parameter set to 512.
        digestAlgorithm = (AlgorithmID) AlgorithmID.shake256Len.clone();
        digestAlgorithm.setParameter(new INTEGER(512));
      }
    }

    return digestAlgorithm;
  }

  /**
   * The digest follows the RSA key length: up to 3072 bits SHA-256, up to 7680 bits SHA-384, and
   * SHA-512 above that. For example, 2048 and 3072 give SHA-256, 4096 gives SHA-384 and 8192 gives
   * SHA-512.
   */
  private final AlgorithmID rsaDigestAlgorithm(Key pKey) {
    AlgorithmID digestAlgorithm;
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    int keyLength = provider.getKeyLength(pKey);
    if (keyLength <= 3072) {
      digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    } else if (keyLength <= 7680) {
      digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
    } else {
      digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
    }
    return digestAlgorithm;
  }

  private final AlgorithmID rsaPssDigestAlgorithm(Key pKey) {
    // take the hash algorithm from the RSA-PSS key parameters, if present
    AlgorithmID hashAlgorithm = null;
    try {
      AlgorithmParameterSpec pssParams = null;
      // Both key kinds are handled because the certificate constructors pass a public key in for
      // algorithm selection.
      if (pKey instanceof PrivateKey) {
        RSAPrivateKey rsaPrivKey = Util.getRSAPrivateKey(pKey);
        if (rsaPrivKey instanceof RSAPssPrivateKey) {
          RSAPssPrivateKey rsaPssPrivKey = (RSAPssPrivateKey) rsaPrivKey;
          pssParams = rsaPssPrivKey.getParams();
        }
      } else if (pKey instanceof PublicKey) {
        RSAPublicKey rsaPubKey = Util.getRSAPublicKey(pKey);
        if (rsaPubKey instanceof RSAPssPublicKey) {
          RSAPssPublicKey rsaPssPublicKey = (RSAPssPublicKey) rsaPubKey;
          pssParams = rsaPssPublicKey.getParams();
        }
      }
      if (pssParams != null) {
        RSAPssParameterSpec rsaPssParams = (RSAPssParameterSpec) pssParams; 
        hashAlgorithm = rsaPssParams.getHashAlgorithm();
      }
    } catch (Exception e) {
      // Errors reading the key parameters are only reported in debug mode, and the length-based
      // choice below is used instead.
      if (debug) {
        System.err.println("Error parsing RSA-PSS key: " + e.toString());
      }
    }

    if (hashAlgorithm == null) {
      // fallback
      hashAlgorithm = rsaDigestAlgorithm(pKey);
    }
    return hashAlgorithm;
  }

  /**
   * Sets both algorithms together from the key. A null key or an unrecognised algorithm gives
   * SHA-256 with rsaEncryption. The null checks at the end rely on both fields being unset on
   * entry, as they are when called from the constructor.
   */
  private void setDefaultAlgorithms(Key privateKey) {
    if (privateKey != null) {
      SecurityProvider provider = this.securityProvider;
      if (provider == null) {
        provider = SecurityProvider.getSecurityProvider();
      }

      String keyAlgorithm = privateKey.getAlgorithm().toUpperCase(Locale.US);

      if (keyAlgorithm.equalsIgnoreCase("RSA")) {
        signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
        digestAlgorithm = rsaDigestAlgorithm(privateKey);
      } else if (keyAlgorithm.equalsIgnoreCase("RSASSA-PSS")) {
        signatureAlgorithm = (AlgorithmID) AlgorithmID.rsassaPss.clone();
        digestAlgorithm = rsaPssDigestAlgorithm(privateKey);
      } else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
        int keySize = provider.getKeyLength(privateKey);

        if (keySize <= 1024) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
          signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
        } else {
          // use SHA256 if available
          try {
            // check if SHA256 for DSA is supported
            provider.getSignature("SHA256withDSA", 0, null);
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
            signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
          } catch (Throwable ex) {
            // if not, fall back to sha1
            digestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
            signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
          }
        }
      } else if (keyAlgorithm.equalsIgnoreCase("SHA224WITHDSA")) {
        digestAlgorithm = (AlgorithmID) AlgorithmID.sha224.clone();
        signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA224.clone();
      } else if (keyAlgorithm.equalsIgnoreCase("SHA256WITHDSA")) {
        digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
        signatureAlgorithm = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
      } else if (keyAlgorithm.equalsIgnoreCase("ECDSA") || keyAlgorithm.equalsIgnoreCase("EC")) {
        int keyLength = provider.getKeyLength(privateKey);

        // For example, a 256-bit EC key gets ECDSA with SHA-256, a 384-bit key gets SHA-384 and a
        // 521-bit key gets SHA-512.
        if (keyLength <= 256) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
          signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA256.clone();
        } else if (keyLength <= 384) {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha384.clone();
          signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA384.clone();
        } else {
          digestAlgorithm = (AlgorithmID) AlgorithmID.sha512.clone();
          signatureAlgorithm = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA512.clone();
        }
      } else if (keyAlgorithm.startsWith("EDDSA") || keyAlgorithm.startsWith("ED")) {
        try {
          // For EdDSA the signature algorithm is the key's own algorithm ID (the key may be the
          // certificate's public key), and the digest is the one that curve requires.
          final AlgorithmID keyAlgID = provider.getKeyAlgorithmID(privateKey);
          digestAlgorithm = checkEdDsaAlgorithms(keyAlgID, null, true);
          signatureAlgorithm = keyAlgID;
        } catch (InvalidKeyException e) {
          throw new IllegalArgumentException(e.getMessage());
        }
      }
    }

    if (digestAlgorithm == null) {
      // use SHA256 as default
      digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    if (signatureAlgorithm == null) {
      // use RSA as default
      signatureAlgorithm = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    }

  }

  /**
   * Chooses a signature algorithm that fits the key and a non-null digest. For DSA and EC keys
   * only the listed digests are mapped; any other digest leaves the result null.
   */
  private AlgorithmID signatureAlgorithmFor(Key privateKey, AlgorithmID digestAlgorithm) {
    AlgorithmID signatureAlgorithmID = null;

    if (privateKey == null) {
      signatureAlgorithmID = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
    } else {
      String keyAlgorithm = privateKey.getAlgorithm();

      if (keyAlgorithm.equalsIgnoreCase("RSA")) {
        signatureAlgorithmID = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
      } else if (keyAlgorithm.equalsIgnoreCase("RSASSA-PSS")) {
        signatureAlgorithmID = (AlgorithmID) AlgorithmID.rsassaPss.clone();
      } else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
        if (digestAlgorithm.equals(AlgorithmID.sha) || digestAlgorithm.equals(AlgorithmID.sha1)) {
          signatureAlgorithmID = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
        } else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
          signatureAlgorithmID = (AlgorithmID) AlgorithmID.dsaWithSHA224.clone();
        } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
          signatureAlgorithmID = (AlgorithmID) AlgorithmID.dsaWithSHA256.clone();
        }
      } else if (keyAlgorithm.equalsIgnoreCase("ECDSA") || keyAlgorithm.equalsIgnoreCase("EC")) {
        if (digestAlgorithm.equals(AlgorithmID.sha) || digestAlgorithm.equals(AlgorithmID.sha1)) {
          signatureAlgorithmID = (AlgorithmID) AlgorithmID.ecdsa_With_SHA1.clone();
        } else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
          signatureAlgorithmID = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA224.clone();
        } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
          signatureAlgorithmID = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA256.clone();
        } else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
          signatureAlgorithmID = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA384.clone();
        } else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
          signatureAlgorithmID = (AlgorithmID) CMSAlgorithmID.ecdsa_With_SHA512.clone();
        }
      } else if (keyAlgorithm.equalsIgnoreCase("EDDSA") || keyAlgorithm.startsWith("ED")) {

        SecurityProvider provider = securityProvider;
        if (provider == null) {
          provider = SecurityProvider.getSecurityProvider();
        }
        try {
          AlgorithmID keyAlgorithmID = provider.getKeyAlgorithmID(privateKey);
          // The given digest must suit the curve, or IllegalArgumentException is thrown. An absent
          // SHAKE-256 length parameter is filled in on the caller's object.
          checkEdDsaAlgorithms(keyAlgorithmID, digestAlgorithm, true);
          signatureAlgorithmID = keyAlgorithmID;
        } catch (InvalidKeyException e) {
          throw new IllegalArgumentException(e.getMessage());
        }
      } else {
        // use RSA as default
        signatureAlgorithmID = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
      }
    }

    return signatureAlgorithmID;
  }

  /**
   * Returns the CMSVersion of this SignerInfo.
   * 
   * @return the CMSVersion.
   */
  public CMSVersion getCMSVersion() {
    return version;
  }

  /**
   * Returns the digest value of the content, this SignerInfo is created for.
   * 
   * @return the digest of the content.
   */
  public byte[] getDigest() throws CMSException {
    // Without a data stream or a digest algorithm, the resulting NullPointerException is reported
    // as CMSException.
    try {
      return dataStream.getMessageDigest(digestAlgorithm);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException("Digest algorithm not available: " + ex.getMessage());
    } catch (CMSRuntimeException ex) {
      throw new CMSException("Error calculating digest for algorithm " + digestAlgorithm.getAlgorithm().getName()
          + ": " + ex.getMessage());
    } catch (NullPointerException ex) {
      if (digestAlgorithm != null) {
        throw new CMSException("Error calculating digest for algorithm " + digestAlgorithm.getAlgorithm().getName()
            + ": " + ex.getMessage());
      }

      throw new CMSException("Cannot calculate digest value!");
    }
  }

  /**
   * Returns the AlgorithmID for calculating digests on the signed attributes and the content.
   * 
   * @return the AlgorithmID for calculating digests.
   */
  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Returns the security provider.
   * 
   * @return the security provider.
   * 
   * @see #setSecurityProvider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Returns the SignatureValue.
   * 
   * @return the SignatureValue.
   */
  public SignatureValue getSigValue() {
    return signatureValue;
  }

  /**
   * Returns the AlgorithmID for calculating the signature.
   * 
   * @return the AlgorithmID for calculating the signature.
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Returns the signature value.
   * 
   * @return the signature value.
   */
  public byte[] getSignatureValue() {
    return signatureValue == null ? null : signatureValue.getValue();
  }

  boolean isExternalSignature() {
    return externalSignature;
  }

  /**
   * Returns the attribute for the specified objectID.
   * 
   * @param objectID the objectID to lookup for.
   * @return the attribute for the specified objectID.
   */
  public Attribute getSignedAttribute(ObjectID objectID) {
    return signedAttributes.getAttribute(objectID);
  }

  /**
   * Returns the first signed attribute for the specified objectID. If no attribute for that objectID exists, null is
   * returned.
   * 
   * @param objectID the ObjectID to retrieve the attribute for.
   * @return the first attribute value of the signed attribute of the objectID if the attribute exists; null if the
   *         attribute does not exist.
   * @exception CMSException if the requested signed coded for the objectID could not be decoded.
   */
  public AttributeValue getSignedAttributeValue(ObjectID objectID) throws CMSException {
    AttributeValue result = null;
    Attribute attr = getSignedAttribute(objectID);

    if (attr != null) {
      try {
        result = attr.getAttributeValue();

        if (result instanceof UnknownAttributeValue) {
          result = CMSAttributes.decodeValue((UnknownAttributeValue) result);
        }
      } catch (CodingException ex) {
        throw new CMSException("Cannot decode attribute " + objectID.getName() + ": " + ex.getMessage());
      }
    }

    return result;
  }

  /**
   * Get the signed attributes included in this SignerInfo.
   * 
   * @return the signed attributes included in this SignerInfo.
   */
  public Attribute[] getSignedAttributes() {
    return signedAttributes.toArray();
  }

  /**
   * Get the signed attributes for the given object identifier included in this signer info.
   * 
   * @param objectID the object identifier to look for
   * @return the signed attributes for the given object identifier included in this signer info.
   */
  public Attribute[] getSignedAttributes(ObjectID objectID) {
    return signedAttributes.getAttributes(objectID);
  }

  /**
   * Returns the SignedAttributes included in this SignerInfo.
   * 
   * @return the SignedAttributes.
   */
  public SignedAttributes getSignedAttrs() {
    return signedAttributes;
  }

  /**
   * Get the signed digest value of the content, this SignerInfo is created for.
   * 
   * @return the signed digest of the content.
   * @exception CMSException if extracting the signed digest fails.
   */
  public byte[] getSignedDigest() throws CMSException {
    // Only signed attributes can carry a signed digest, so their absence is an error rather than
    // null.
    if (signedAttributes.size() == 0) {
      throw new CMSException("No signed attributes included!");
    }

    try {
      AttributeValue attr = getSignedAttributeValue(CMSMessageDigest.oid);

      if (attr == null) {
        throw new CMSException("MessageDigest not included in signed attributes!");
      }

      CMSMessageDigest mdAttr = (attr instanceof CMSMessageDigest) ? (CMSMessageDigest) attr : new CMSMessageDigest(
          attr.toASN1Object());

      byte[] digest = mdAttr.getDigest();

      // -1 marks a fixed-size digest, whose value is returned without a length check.
      int shakeOutputLen = Utils.getShakeOutputLen(digestAlgorithm);

      if (shakeOutputLen != -1) {
        // for SHAKE digests the value must have the expected output length
        if (digest.length == shakeOutputLen) {
          return digest;
        } else {
          throw new CMSException("Invalid length (" + digest.length + ") of SHAKE256 digest value. Must be "
              + shakeOutputLen + "!");
        }
      }

      return digest;

    } catch (CodingException ex) {
      throw new CMSException("Error parsing MessageDigest attribute: " + ex.toString());
    }

  }

  /**
   * Get the signer certificate identifier.
   * 
   * @return the signer certificate identifier.
   * @see #getSignerIdentifier
   */
  public SignerIdentifier getSignerId() {
    return signerIdentifier;
  }

  /**
   * Returns the SignerIdentifier which is stored as SID in the SignerInfo.
   * 
   * @return the SignerIdentifier.
   * @see #getSignerId
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier.getCertificateIdentifier();
  }

  /**
   * This method returns the SigningCerificate attribute value, if one is included in the signed attributes of this
   * SignerInfo, or null, if no SigningCertificate attribute is included.
   * 
   * @return the SigningCertificate attribute value, if one is included in the signed attributes of this SignerInfo, or
   *         null, if no SigningCertificate attribute is included.
   * @exception CMSException if extracting the value of the SigningCertificate attribute fails.
   */
  public SigningCertificate getSigningCertificateAttribute() throws CMSException {

    SigningCertificate signingCert = null;

    Attribute[] attributes = getSignedAttributes(ObjectID.signingCertificate);

    // At most one SigningCertificate attribute, holding exactly one value, is allowed. If the
    // attribute is absent, or its value array is null, the result is null.
    if ((attributes != null) && (attributes.length > 0)) {
      if (attributes.length > 1) {
        throw new CMSException("SignerInfo contains more than only one SigningCertificate attributes!");
      }

      try {
        AttributeValue[] attrValues = attributes[0].getAttributeValues();

        if (attrValues != null) {
          int len = attrValues.length;

          if (len == 0) {
            throw new CMSException("SigningCertificate attribute must not be empty!");
          } else if (len > 1) {
            throw new CMSException("SigningCertificate attribute contains more than only one value!");
          }

          AttributeValue attrVal = attrValues[0];

          // A value still in generic form is parsed into a SigningCertificate, and this
          // SignerInfo's provider is handed on to it.
          signingCert = (attrVal instanceof SigningCertificate) ? (SigningCertificate) attrVal
              : new SigningCertificate(attrVal.toASN1Object());
          signingCert.setSecurityProvider(securityProvider);
        }
      } catch (CodingException ex) {
        throw new CMSException("Error when parsing SigningCertificate attribute: " + ex.getMessage());
      }
    }

    return signingCert;
  }

  /**
   * This method returns the SigningCerificate attribute value for signing certificate v2, if one is included in the
   * signed attributes of this SignerInfo, or null, if no SigningCertificate attribute is included.
   * 
   * @return the SigningCertificate attribute value, if one is included in the signed attributes of this SignerInfo, or
   *         null, if no SigningCertificate attribute is included.
   * @exception CMSException if extracting the value of the SigningCertificate attribute fails.
   */
  public SigningCertificateV2 getSigningCertificateV2Attribute() throws CMSException {

    SigningCertificateV2 signingCert = null;

    Attribute[] attributes = getSignedAttributes(SigningCertificateV2.oid);

    // The same rules as for the version 1 attribute apply: one attribute with one value.
    if ((attributes != null) && (attributes.length > 0)) {
      if (attributes.length > 1) {
        throw new CMSException("SignerInfo contains more than only one SigningCertificateV2 attributes!");
      }

      try {
        AttributeValue[] attrValues = attributes[0].getAttributeValues();

        if (attrValues != null) {
          int len = attrValues.length;

          if (len == 0) {
            throw new CMSException("SigningCertificateV2 attribute must not be empty!");
          } else if (len > 1) {
            throw new CMSException("SigningCertificateV2 attribute contains more than only one value!");
          }

          AttributeValue attrVal = attrValues[0];

          signingCert = (attrVal instanceof SigningCertificateV2) ? (SigningCertificateV2) attrVal
              : new SigningCertificateV2(attrVal.toASN1Object());
          signingCert.setSecurityProvider(securityProvider);
        }
      } catch (CodingException ex) {
        throw new CMSException("Error when parsing SigningCertificateV2 attribute: " + ex.getMessage());
      }
    }

    return signingCert;
  }

  /**
   * Returns the attribute for the specified objectID.
   * 
   * @param objectID the objectID to lookup for.
   * @return the attribute for the specified objectID.
   */
  public Attribute getUnsignedAttribute(ObjectID objectID) {
    return unsignedAttributes.getAttribute(objectID);
  }

  /**
   * Returns the first unsigned attribute for the specified objectID. If no attribute for that objectID exists, null is
   * returned.
   * 
   * @param objectID the ObjectID to retrieve the attribute for.
   * @return the first attribute value of the unsigned attribute of the objectID if the attribute exists; null if the
   *         attribute does not exist.
   * @exception CMSException if the requested unsigned code for the objectID could not be decoded.
   */
  public AttributeValue getUnsignedAttributeValue(ObjectID objectID) throws CMSException {
    AttributeValue result = null;
    Attribute attr = getUnsignedAttribute(objectID);

    if (attr != null) {
      try {
        result = attr.getAttributeValue();

        if (result instanceof UnknownAttributeValue) {
          result = CMSAttributes.decodeValue((UnknownAttributeValue) result);
        }
      } catch (CodingException ex) {
        throw new CMSException("Cannot decode attribute " + objectID.getName() + ": " + ex.getMessage());
      }
    }

    return result;
  }

  /**
   * Get the unsigned attributes included in this SignerInfo.
   * 
   * @return the unsigned attributes included in this SignerInfo.
   */
  public Attribute[] getUnsignedAttributes() {
    return unsignedAttributes.toArray();
  }

  /**
   * Get the unsigned attributes for the given object identifier included in this signer info.
   * 
   * @param objectID the object identifier to look for
   * @return the unsigned attributes for the given object identifier included in this signer info.
   */
  public Attribute[] getUnsignedAttributes(ObjectID objectID) {
    return unsignedAttributes.getAttributes(objectID);
  }

  /**
   * Get the version of this SignerInfo. Shortcut to this.getCMSVersion().getVersion()
   * 
   * @return the version of this SignerInfo.
   * @see #getCMSVersion
   * @see CMSVersion#getVersion
   */
  public int getVersion() {
    return version.getVersion();
  }

  /**
   * Initializes all objects.
   */
  private void init() {
    // Version 1 fits IssuerAndSerialNumber. The attribute collections start empty rather than
    // null, so size checks work when a field is absent from the encoding.
    version = new CMSVersion(1);
    signatureSet = false;
    signedAttributes = new SignedAttributes();
    unsignedAttributes = new CMSAttributes();
  }

  /**
   * Checks if the specified X.509 end-entity certificate is the one which this SignerInfo is created for.
   * 
   * @param cert the X.509Certificate to check.
   * @return true, if cert is the one which this SignerInfo is created for; false otherwise.
   */
  public boolean isSignerCertificate(X509Certificate cert) throws CMSException {
    boolean result = false;

    if (signerIdentifier.identifiesCert(cert)) {
      if (signedAttributes.size() == 0) {
        // signedAttributes are not present, so return true
        // because the signature algorithm already gurantees
        // that the end-entity certificate is used to
        // sign the data

        result = true;
      } else {
        SigningCertificate signingCert = getSigningCertificateAttribute();
        SigningCertificateV2 signingCertV2 = getSigningCertificateV2Attribute();

        // When signed attributes are present, each SigningCertificate version that is included
        // must also match the certificate. If neither is included, the identifier match alone
        // decides.
        if ((signingCert == null) && (signingCertV2 == null)) {
          // the SigningCertificate (v2) attribute is not present,
          // so return true
          result = true;
        } else {
          try {
            boolean ok = true;

            if (signingCert != null) {
              // check signingCert (v1)
              ok = signingCert.isSignerCertificate(cert);
            }

            if (ok) {
              if (signingCertV2 != null) {
                // check signingCertV2 (v2)
                ok = signingCertV2.isSignerCertificate(cert);
              }

              result = ok;
            }
          } catch (NoSuchAlgorithmException ex) {
            throw new CMSException("Cannot check included SigningCertificate attribute: "
                + "Algorithm not supported: " + ex.toString());
          }
        }
      }
    } else {
      // directly return false if signerIdentifer does not match (fast)
      result = false;
    }

    return result;
  }

  /**
   * Removes the signed attribute for the specified objectID.
   * 
   * @param objectID the objectID of the attributes to delete.
   */
  public void removeSignedAttribute(ObjectID objectID) {
    // A null objectID is ignored. Otherwise the signature is reset in the same way as when adding
    // an attribute.
    if (objectID != null) {
      signedAttributes.removeAttribute(objectID);
      clearEncodedForms();

      if (!externalSignature) {
        // clear the signatureValue
        // it will be newly calculated on output, ...
        signatureValue = null;
      }
    }
  }

  /**
   * Removes the unsigned attribute for the specified objectID.
   * 
   * @param objectID the objectID of the attributes to delete.
   */
  public void removeUnSignedAttribute(ObjectID objectID) {
    if (objectID != null) {
      unsignedAttributes.removeAttribute(objectID);
    }
  }

  /**
   * Removes the unsigned attribute for the specified objectID.
   * 
   * @param objectID the objectID of the attributes to delete.
   */
  public void removeUnsignedAttribute(ObjectID objectID) {
    if (objectID != null) {
      unsignedAttributes.removeAttribute(objectID);
    }
  }

  /**
   * Sets or adds the messageDigest attribute of the signedAttributes with the already calculated digest of the content.
   * The calculated signatureValue can be added any time later via setEncryptedDigest().
   * 
   * @param type the CAdES signatureType.
   * 
   * @see #setEncryptedDigest
   * @see #getDigest
   */
  void updateSignedAttributes(ObjectID type) throws CMSException {
    updateSignedAttributes(type, true);
  }

  /**
   * Sets or adds the messageDigest attribute of the signedAttributes with the already calculated digest of the content
   * and optionally the signing time attribute and the corresponding signature value.
   * 
   * @param type the CAdES signatureType.
   * @param waitForSignature specifies whether the signature value has to be set later via setEncryptedDigest() (true),
   *          or if the signature value has already been calculated (false).
   * 
   * @see #setEncryptedDigest
   * @see #getDigest
   */
  void updateSignedAttributes(ObjectID type, boolean waitForSignature) throws CMSException {
    // clear encoded forms, so that the attributes will be recalculated
    clearEncodedForms();

    byte[] signature = signatureValue == null ? null : signatureValue.getValue();

    Utils.prepareAttributes(signedAttributes, signature, signatureAlgorithm, digestAlgorithm, type, waitForSignature);
  }

  void setDataStream(MessageDigestSource stream) {
    dataStream = stream;
  }

  public void setEncryptedDigest(byte[] encryptedDigest) {
    setSignatureValue(encryptedDigest);
  }

  /**
   * Sets the security provider.
   * 
   * @param securityProvider the security provider.
   * 
   * @see #getSecurityProvider
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }

  /**
   * Set the (external) signature value. This can be used, if the SignerInfo' signature value should not be calculated
   * internally, but externally.
   * 
   * @param signatureValue the signature value to be included in this SignerInfo.
   * 
   * @see #updateSignedAttributes
   */
  public void setSignatureValue(byte[] signatureValue) {
    // Any value set here, even null, marks the signature as external, so signed-attribute changes
    // no longer clear it. A null value leaves calculateSignature to compute one on output.
    clearEncodedForms();
    this.signatureValue = signatureValue == null ? null : new SignatureValue(signatureValue);
    this.externalSignature = true;
    this.signatureSet = true;
  }

  /**
   * Sets the signed attributes to be included in the SignerInfo.
   * 
   * @param attributes the Attribute array element with which to replace the current signed attributes.
   */
  public void setSignedAttributes(Attribute[] attributes) {
    signedAttributes.clearAll();
    signedAttributes.addAttributes(attributes);

    if (!externalSignature) {
      // the signature is calculated on output, so clear it here...
      signatureValue = null;
    }
  }

  /**
   * Sets the unsigned attributes to be included in the SignerInfo.
   * 
   * @param attributes the Attribute array element with which to replace the current unsigned attributes.
   */
  public void setUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes.clearAll();
    unsignedAttributes.addAttributes(attributes);
  }

  /**
   * Encodes a signature algorithm ID, dropping the parameters for DSA variants. The test runs on
   * the upper-cased implementation name: "SHA256withDSA" loses its parameters, while
   * "SHA256withECDSA" keeps them. If the name cannot be resolved, the parameters are kept.
   */
  private ASN1Object algorithmIdToAsn1(AlgorithmID algorithmID) {
    // Get the implementation name of the signature algorithm, identifying the exact algorithm implementation.
    String implementationName = null;
    try {
      implementationName = algorithmID.getImplementationName();
    } catch (NoSuchAlgorithmException ex) {
      // ignore
    }

    // DSA (but not ECDSA) signature algorithms are encoded with absent parameters
    boolean hasParams = true;
    if (implementationName != null) {
      String signatureAlgName = implementationName.toUpperCase(Locale.US);
      if (signatureAlgName.indexOf("DSA") != -1) {
        // do not add parameter for any DSA algorithm
        if (signatureAlgName.indexOf("ECDSA") == -1) {
          hasParams = false;
        }
      }
    }

    // value for signingAlgorithm
    ASN1Object signingAlgorithm;
    // Clearing the parameters acts on the passed object itself, so the signatureAlgorithm field
    // carries no parameters afterwards.
    if (!hasParams) {
      // remove the parameters and encode without them
      algorithmID.setParameter(null);
      signingAlgorithm = algorithmID.toASN1Object(false);
    } else {
      signingAlgorithm = algorithmID.toASN1Object();
    }
    return signingAlgorithm;
  }

  /**
   * Returns the ASN.1 object for this signerInfo.
   * 
   * @return the ASN1Object for this signerInfo.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Components follow the same order that decoding expects: version, sid, digest algorithm,
    // optional [0] signed attributes, signature algorithm, signature and optional [1] unsigned
    // attributes.
    SEQUENCE signerInfo = new SEQUENCE();
    try {
      // add version
      signerInfo.addComponent(version.toASN1Object());

      // add signerID
      signerInfo.addComponent(new CertificateIdentifierChoice(signerIdentifier).toASN1Object());

      // add digestAlgorithmID
      signerInfo.addComponent(digestAlgorithm.toASN1Object());

      // this will set the signatureValue field if necessary
      calculateSignature();

      // add signedAttributes only if the attribute value is > 0
      if (signedAttributes.size() > 0) {
        // calculateSignature has already run at this point, because it may update the
        // messageDigest attribute and must leave a signature value for the component added below.
        signerInfo.addComponent(signedAttributes.toASN1Object(signatureSet));
      }

      // DSA signature algorithms are added without parameters
      signerInfo.addComponent(algorithmIdToAsn1(signatureAlgorithm));

      // add signatureValue
      signerInfo.addComponent(signatureValue.toASN1Object());

      if (unsignedAttributes.size() > 0) {
        // finally set the unsigned attributes
        SET asn1 = unsignedAttributes.toAsn1SET(true);

        // The unsigned attributes are tagged as context-specific 1, which decoding reads back as a
        // SET.
        CON_SPEC taggedAttrs = new CON_SPEC(1, asn1, true);
        signerInfo.addComponent(taggedAttrs);
      }
    } catch (Exception ex) {
      // Any failure, including a signature that cannot be calculated, becomes CodingException.
      throw new CodingException(ex.toString());
    }

    return signerInfo;

  }

  /**
   * Returns a readable version of this object.
   * 
   * @return a String representation of this object.
   */
  public String toString() {
    return toString(false);
  }

  public String toString(boolean verbose) {
    StringBuffer result = new StringBuffer();

    result.append("Version: " + version + "\n");

    result.append("SignerID: {\n");
    Utils.printIndented(signerIdentifier.toString(), true, result);
    result.append("\n}\n");

    result.append("DigestAlgorithm: " + digestAlgorithm + "\n");
    result.append("SignatureAlgorithm: " + signatureAlgorithm + "\n");

    result.append("SignatureValue: ");
    if (signatureValue != null) {
      byte[] v = signatureValue.getValue();
      result.append(v.length + " Bytes [" + Util.toString(v, 0, 5) + "...]");
    }
    result.append("\n");

    result.append("Signed Attributes: {\n");
    if (signedAttributes.size() > 0) {
      Utils.printIndented(signedAttributes.toString(), true, result);
    }
    result.append("\n}\n");

    result.append("Unsigned Attributes: {\n");
    if (unsignedAttributes.size() > 0) {
      Utils.printIndented(unsignedAttributes.toString(), true, result);
    }
    result.append("\n}\n");

    return result.toString();
  }

  /**
   * Verifies the signature on the signedAttributes. Does the same as calling verifySignature(md.digest(), publicKey),
   * where <i>md</i> is a MessageDigest object of the corresponding algorithm.
   * 
   * @param publicKey the signer's publicKey with which to verify the signature.
   * 
   * @return true, if the signature could be verified; false otherwise.
   */
  public boolean verifySignature(PublicKey publicKey) throws CMSSignatureException {
    boolean result = false;

    // EdDSA without signed attributes signs the content itself rather than a hash, so the full
    // content is needed and only SignedData supplies it. If that content is null, control falls
    // through to the digest path, which rejects EdDSA without signed attributes.
    if (signatureAlgorithm.equals(AlgorithmID.ed448) || signatureAlgorithm.equals(AlgorithmID.ed25519)) {
      if (signedAttributes == null || signedAttributes.size() == 0) {
        if (!(dataStream instanceof SignedData)) {
          throw new CMSSignatureException("SignedDataStream does not support verification of signatures without"
              + " signed attributes for " + signatureAlgorithm.getName() + "! Use SignedData implementation.");
        }
        byte[] content = ((SignedData) dataStream).getContent();
        if (content != null) {
          SecurityProvider provider = securityProvider;
          if (provider == null) {
            provider = SecurityProvider.getSecurityProvider();
          }
          try {
            return provider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, publicKey,
                content, signatureValue.getValue());
          } catch (Exception e) {
            throw new CMSSignatureException(e, signerIdentifier);
          }
        }
      }
    }
    // All other cases, including EdDSA with signed attributes, are verified against the content
    // digest.
    byte[] digest = null;
    try {
      digest = getDigest();
    } catch (CMSException e) {
      throw new CMSSignatureException("Digest algorithm not available: " + e.getMessage(), e, signerIdentifier);
    }

    result = verifySignature(digest, publicKey);

    return result;
  }

  /**
   * Verifies the signature on the signedAttributes. The digest of the message must be included in the signedAttributes
   * under the type MessageDigest.
   * 
   * @param digest the digest of the message content calculated via the digestAlgorithm of the SignerInfo.
   * @param publicKey the signer's publicKey with which to verify the signature.
   * 
   * @return true, if the signature could be verified; false otherwise.
   */
  public boolean verifySignature(byte[] digest, PublicKey publicKey) throws CMSSignatureException {
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    boolean result = false;
    CMSSignatureException firstAttemptException = null;
    try {
      if (signedAttributes.size() > 0) {
        // The content digest must equal the messageDigest attribute before the signature is
        // checked at all. A mismatch ends verification with an exception rather than a false
        // result.
        if (!CryptoUtils.equalsBlock(digest, getSignedDigest())) {
          throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!",
              signerIdentifier);
        }

        byte[] encodedSignedAttributes = signedAttributes.getEncoded(false, signatureSet);

        try {
          result = provider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, publicKey,
              encodedSignedAttributes, signatureValue.getValue());
        } catch (CMSSignatureException ex) {
          result = false;
          firstAttemptException = ex;
        }

        // When verification over the stored attribute encoding fails and the signature was not set
        // externally, the attributes are re-encoded as a DER SET and verified again. This only
        // happens if the new bytes differ from the stored ones, because identical bytes would just
        // fail a second time.
        if (!result && !signatureSet) {
          // try to reencode the signed attributes...
          byte[] reencodedSignedAttributes = DerCoder.encode(signedAttributes.toAsn1SET(true));

          if (!CryptoUtils.equalsBlock(encodedSignedAttributes, reencodedSignedAttributes)) {
            result = provider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, publicKey,
                reencodedSignedAttributes, signatureValue.getValue());
          }
        }

        // A signature that verifies is still rejected if the signed ContentType attribute differs
        // from the encapsulated content type. It is also rejected if that attribute is missing
        // while a data stream is attached. Without a data stream neither check applies.
        if (result) {
          // the signed attributes must contain a ContentType attribute matching the eContentType
          CMSContentType contentTypeAttr = null;
          AttributeValue attr = getSignedAttributeValue(CMSContentType.oid);

          if (attr != null) {
            contentTypeAttr = (attr instanceof CMSContentType) ? (CMSContentType) attr : new CMSContentType(
                attr.toASN1Object());
          }
          if (contentTypeAttr != null) {
            ObjectID contentType = contentTypeAttr.get();

            if (dataStream == null
                || contentType.equals(((SignedDataStream) dataStream).getEncapsulatedContentType())) {
              // everything ok
            } else {
              throw new InvalidContentTypeException(
                  "ContentType attribute does not match to eContentType of EncapsulatedContentInfo!", signerIdentifier);
            }
          } else {
            if (dataStream != null) {
              throw new InvalidContentTypeException("Missing signed ContentType attribute!", signerIdentifier);
            }
            // else is not checked
          }
        }
      } else {
        // no signed attributes
        if (signatureAlgorithm.equals(AlgorithmID.ed448) || signatureAlgorithm.equals(AlgorithmID.ed25519)) {
          // A precomputed hash cannot be used here, because EdDSA without signed attributes signs
          // the raw content.
          throw new CMSSignatureException(
              "The content hash must not be caluclated in advance when verifying signatures "
                  + "without signed attributes for " + signatureAlgorithm.getName() + "!");
        } else {
          // Without signed attributes, the signature covers the content digest directly.
          result = provider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey, digest,
              signatureValue.getValue());
        }
      }
    } catch (CodingException ex) {
      // A failure from the first verification attempt takes precedence over a later encoding
      // error, so the caller sees the original cause.
      if (firstAttemptException != null) {
        throw firstAttemptException;
      }

      throw new CMSSignatureException("Error encoding signed attributes: " + ex.toString(), ex, signerIdentifier);
    } catch (CMSSignatureException ex) {
      throw ex;
    } catch (Exception ex) {
      if (firstAttemptException != null) {
        throw firstAttemptException;
      }

      throw new CMSSignatureException(ex, signerIdentifier);
    }

    return result;
  }

  /**
   * The CMSVersion for this SignerInfo.
   */
  private CMSVersion version;

  /**
   * The SignerIdentifier of this SignerInfo.
   */
  private SignerIdentifier signerIdentifier;

  /**
   * The digestAlgorithm for calculating digests of the content and signed attributes.
   */
  private AlgorithmID digestAlgorithm;

  /**
   * The signed attributes of this SignerInfo.
   */
  private SignedAttributes signedAttributes;

  /**
   * The signatur algorithms for signing this SignerInfo.
   */
  private AlgorithmID signatureAlgorithm;

  /**
   * The signature value of this SigenrInfo.
   */
  private SignatureValue signatureValue;

  /**
   * The unsigned attributes of this SignerInfo.
   */
  private CMSAttributes unsignedAttributes;

  /**
   * The private key which is used to calculate the signature (if not set externally).
   */
  private PrivateKey privateKey;

  /**
   * The security provider.
   */
  private SecurityProvider securityProvider;

  /**
   * True if signatureValue has been set externally.
   */
  private boolean signatureSet;

  /**
   * True if signatureValue has been set externally.
   */
  private boolean externalSignature;

  /**
   * The data stream supplying the content digest.
   */
  private MessageDigestSource dataStream;

}
