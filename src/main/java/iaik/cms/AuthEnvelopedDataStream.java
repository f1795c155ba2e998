package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class implements the Cryptographic Message Syntax (CMS) AuthEnvelopedData type.
 */
public class AuthEnvelopedDataStream implements EncodeListener, ContentStream, EOFListener {

  /**
   * Debug mode.
   */
  private static boolean debugMode_ = false;

  static {
    debugMode_ = DebugCMS.getDebugMode() && debugMode_;
  }

  /**
   * Constant for inline content mode.
   */
  public static final int IMPLICIT = 1;

  /**
   * Constant for external content mode.
   */
  public static final int EXPLICIT = 2;

  /**
   * Protected constructor.
   */
  protected AuthEnvelopedDataStream() {

  }

  /**
   * Creates an AuthEnvelopedData CMS object using given data for encryption.
   * 
   * @param type
   *          the type of the data to be encrypted.
   * @param data
   *          the data to be encrypted.
   * @param contentEncAlg
   *          the content encryption algorithm to be used.
   * @see ObjectID
   */
  public AuthEnvelopedDataStream(ObjectID type, InputStream data,
      AlgorithmID contentEncAlg) {
    this(type, data, contentEncAlg, -1, null);
  }

  /**
   * Creates an AuthEnvelopedData CMS object using given data for encryption.
   * 
   * @param type
   *          the type of the data to be encrypted.
   * @param data
   *          the data to be encrypted.
   * @param contentEncAlg
   *          the content encryption algorithm to be used.
   * @param keySize
   *          the keySize in bits of the key to use for encrypting the content or -1,
   *          if the default key size for the specified algorithm should be used.
   * @see ObjectID
   */
  public AuthEnvelopedDataStream(ObjectID type, InputStream data, AlgorithmID contentEncAlg,
      int keySize) {
    this(type, data, contentEncAlg, keySize, null);
  }

  /**
   * Creates an AuthEnvelopedData CMS object using given data for encryption.
   * 
   * @param type
   *          the type of the data to be encrypted.
   * @param data
   *          the data to be encrypted.
   * @param contentEncAlg
   *          the content encryption algorithm to be used.
   * @param keySize
   *          the keySize in bits of the key to use for encrypting the content or -1,
   *          if the default key size for the specified algorithm should be used.
   * @param prov
   *          the SecurityProvider to be used
   * @see ObjectID
   */
  public AuthEnvelopedDataStream(ObjectID type, InputStream data, AlgorithmID contentEncAlg,
      int keySize, SecurityProvider prov) {
    this();
    this.provider_ = prov;
    this.keySize_ = keySize;
    contentEncryptionAlgorithm_ = contentEncAlg;
    // A key size of -1 selects the algorithm's default key size when the cipher is set up.
    encryptedContentInfo_ = new EncryptedContentInfoStream(type, data);
    encryptedContentInfo_.setSecurityProvider(this.provider_);
    encryptedContentInfo_.setAuthEnveloped(true);
  }

  /**
   * Parses data and constructs an AuthEnvelopedData object.
   * 
   * @param data
   *          the content of an AuthEnvelopedData object.
   * @exception CMSParsingException
   *              if data are malformed.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public AuthEnvelopedDataStream(InputStream data) throws CMSParsingException,
      IOException {

    this(data, (SecurityProvider) null);
  }

  /**
   * Creates an AuthEnvelopedData object for encrypting the given data (content type
   * cms-data).
   * 
   * @param data
   *          the data to be encrypted.
   * @param contentEncAlg
   *          the content encryption algorithm to be used.
   */
  public AuthEnvelopedDataStream(InputStream data, AlgorithmID contentEncAlg) {
    this(ObjectID.cms_data, data, contentEncAlg, -1, null);
  }

  /**
   * Creates an AuthEnvelopedData object for encrypting the given data (content type
   * cms-data).
   * 
   * @param data
   *          the data to be encrypted.
   * @param contentEncAlg
   *          the content encryption algorithm to be used.
   * @param keySize
   *          the keySize in bits of the key to use for encrypting the content or -1,
   *          if the default key size for the specified algorithm should be used.
   */
  public AuthEnvelopedDataStream(InputStream data, AlgorithmID contentEncAlg,
      int keySize) {
    this(ObjectID.cms_data, data, contentEncAlg, keySize, null);
  }

  /**
   * Parses data and constructs an AuthEnvelopedData object.
   * 
   * @param data
   *          the content of an AuthEnvelopedData object.
   * @param prov
   *          the SecurityProvider to be used
   * @exception CMSParsingException
   *              if data are malformed.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public AuthEnvelopedDataStream(InputStream data, SecurityProvider prov)
      throws CMSParsingException, IOException {
    // The provider must be set before decode, because parsing passes provider_ to the recipient
    // infos and the encrypted content info.
    this();
    this.provider_ = prov;
    // decode without knowing the content's length
    decode(data);
  }

  /**
   * Parses data and constructs an AuthEnvelopedData object.
   * 
   * @param data
   *          the content of an AuthEnvelopedData object.
   * @param authenticatedAttributes
   *          the encoded authenticated attributes, or null.
   * @param dataInputLength
   *          the length of the data input.
   * @exception CMSParsingException
   *              if data are malformed.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public AuthEnvelopedDataStream(InputStream data, byte[] authenticatedAttributes,
      long dataInputLength) throws CMSParsingException, IOException {
    this(data, authenticatedAttributes, dataInputLength, null);
  }

  /**
   * Parses data and constructs an AuthEnvelopedData object.
   * 
   * @param data
   *          the content of an AuthEnvelopedData object.
   * @param authenticatedAttributes
   *          the encoded authenticated attributes, or null.
   * @param dataInputLength
   *          the length of the data input.
   * @param prov
   *          the SecurityProvider to be used
   * @exception CMSParsingException
   *              if data are malformed.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public AuthEnvelopedDataStream(InputStream data, byte[] authenticatedAttributes,
      long dataInputLength, SecurityProvider prov) throws CMSParsingException,
      IOException {
    this();
    this.provider_ = prov;
    if (authenticatedAttributes != null) {
      try {
        this.authenticatedAttributes_ = new CMSAttributes(authenticatedAttributes);
      } catch (CodingException ce) {
        throw new CMSParsingException("Cannot parse attributes: " + ce.toString());
      }
    }
    // This must be set before decode, because decodeEncryptedContent consults inputLength_ to
    // decide whether streaming is possible.
    this.inputLength_ = dataInputLength;
    // Any [1] attributes found in the stream replace the ones given here, since notifyEOF
    // reassigns authenticatedAttributes_.
    decode(data, true);
  }

  /**
   * Creates an AuthEnvelopedData CMS object using the specified parameters for
   * encrypting the given data.
   * 
   * @param recipientInfos
   *          the recipient info of the recipients which are allowed to decrypt the
   *          message.
   * @param encryptedContentInfo
   *          the encrypted content of the message.
   */
  public AuthEnvelopedDataStream(RecipientInfo[] recipientInfos,
      EncryptedContentInfoStream encryptedContentInfo) {

    this();
    // provider_ is still null at this point, so recipient infos without a provider stay without
    // one until setSecurityProvider is called.
    setRecipientInfos(recipientInfos);
    this.encryptedContentInfo_ = encryptedContentInfo;
    encryptedContentInfo_.setAuthEnveloped(true);
    this.contentEncryptionAlgorithm_ = encryptedContentInfo.getContentEncryptionAlgorithm();
  }

  /**
   * Adds a RecipientInfo to this AuthEnvelopedData CMS object.
   * 
   * @param recipientInfo
   *          the RecipientInfo to add.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {

    // set the security provider if missing
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(provider_);
    }
    recipientInfos_.addElement(recipientInfo);
  }

  /**
   * Parses an AuthEnvelopedData CMS object from the specified input stream.
   * 
   * @param in
   *          an AuthEnvelopedData object to parse.
   * @exception IOException
   *              if an I/O error occurred.
   * @exception CMSParsingException
   *              if data are malformed
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {

    decode(in, false);
  }

  /**
   * Parses an AuthEnvelopedData CMS object from the specified input stream.
   * 
   * @param in
   *          an AuthEnvelopedData object to parse.
   * @param preferStreaming
   *          if true the encrypted content is preferably decoded as stream.
   * @exception IOException
   *              if an I/O error occurred.
   * @exception CMSParsingException
   *              if data are malformed
   */
  public void decode(InputStream in, boolean preferStreaming) throws IOException,
      CMSParsingException {

    in = in instanceof DerInputStream ? in : new DerInputStream(in);

    DerInputStream sequence = ((DerInputStream) in).readSequence();

    ObjectID contentType = null;

    // tag 6: OBJECT IDENTIFIER
    if (sequence.nextTag() == 6) {
      // ContentInfo

      // parse the content type identifier
      contentType = sequence.readObjectID();

      // A ContentInfo carrying any other content type is rejected before the content is read.
      if (!contentType.equals(ObjectID.cms_authEnvelopedData)) {
        throw new CMSParsingException("Content type not AuthEnvelopedData!");
      }

      // parse the content
      contentStream_ = sequence.readContextSpecific().readSequence();
    } else {
      // no content info
      contentStream_ = sequence;
    }

    version_ = contentStream_.readInteger().intValue();

    // originatorInfo
    if (contentStream_.nextIsContextSpecific()) {
      // Only [0] is valid at this position. Any other context-specific tag here is an error.
      int tag = contentStream_.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
      }
      originatorInfo_ = new OriginatorInfo(contentStream_);
    }

    // recipient info(s)
    RecipientInfo[] recInfos = RecipientInfo.parseRecipientInfos(contentStream_, provider_);
    // This replaces any recipient infos added before decoding.
    recipientInfos_ = Util.getVector(recInfos);

    /**
     * try to get the originator certificates from the OriginatorInfo
     */
    if ((originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {

      for (int i = 0; i < recInfos.length; i++) {
        // Only key-agree recipient infos are looked at, and only if their originator
        // identifier is present and is not an originator public key.
        if (recInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREEMENT) {
          /** KEYAGREE TYPE */
          KeyAgreeRecipientInfo recInfo = (KeyAgreeRecipientInfo) recInfos[i];
          KeyIdentifier originator = recInfo.getOriginator();
          if ((originator != null)
              && (originator.getKeyIdType() != KeyIdentifier.ORIGINATOR_PUBLIC_KEY)) {
            try {
              // if it is not a CertificateIdentifier the cast will raise
              // an exception!
              X509Certificate originatorCert = originatorInfo_
                  .getCertificate((CertificateIdentifier) originator);
              if (originatorCert != null) {
                // The public key of the originator certificate found in OriginatorInfo is handed
                // to the recipient info.
                recInfo.setOriginatorKey(originatorCert.getPublicKey(), null);
              }
            } catch (Exception ce) {
              // ignore, originator key cannot be set
            }
          }
        }
      }
    }

    // This must come last. It may call notifyEOF, which reads the fields that follow the encrypted
    // content from contentStream_.
    decodeEncryptedContent(contentStream_, preferStreaming);
  }

  /**
   * This method is called after encoding an inner data structure.
   * 
   * @param co
   *          the ASN1 object containing the encoded data.
   * @param event
   *          an int specifying which event has occurred.
   * @exception CodingException
   *              if encoding fails.
   */
  public void encodeCalled(ASN1Object co, int event) throws CodingException {

    if ((authenticatedAttributes_ != null) && (authenticatedAttributes_.size() > 0))
    {
      // This uses the same encoding call as setupEncryption, where these bytes become the
      // additional authenticated data. Encoding them differently here would make the written
      // attributes differ from the authenticated ones.
      SET s = authenticatedAttributes_.toAsn1SET(true);
      co.addComponent(new CON_SPEC(1, s, true));
    }

    // A mac supplied through setMac takes precedence. Otherwise the value returned by the
    // encrypted content info is used, and encoding fails if that is also null.
    if (mac_ == null) {
      mac_ = this.encryptedContentInfo_.getMac();
      if (mac_ == null) {
        throw new CodingException("Mac value not calculated!");
      } 
    } 
    OCTET_STRING macOctet = new OCTET_STRING(mac_);
    co.addComponent(macOctet);
    
    if ((this.unauthenticatedAttributes_ != null) && (this.unauthenticatedAttributes_.size() > 0))
    {
      SET s = this.unauthenticatedAttributes_.toAsn1SET(true);
      co.addComponent(new CON_SPEC(2, s, true));
    }
    
  }

  /**
   * Returns the authenticated attribute specified by given object identifier.
   * 
   * @param attrType
   *          the attribute's type.
   * @return the authenticated attribute specified by given object identifier.
   */
  public Attribute getAuthenticatedAttribute(ObjectID attrType) {

    Attribute a = null;
    if (authenticatedAttributes_ != null) {
      a = authenticatedAttributes_.getAttribute(attrType);
    }

    return a;
  }

  /**
   * Returns the authenticated attributes.
   * 
   * @return the authenticated attributes.
   */
  public Attribute[] getAuthenticatedAttributes() {

    Attribute[] attributes;
    if (authenticatedAttributes_ == null) {
      attributes = new Attribute[0];
    } else {
      attributes = authenticatedAttributes_.toArray();
    }

    return attributes;
  }

  /**
   * Gets the block size to be used in DER encoded data.
   * 
   * @return the block size.
   */
  public int getBlockSize() {

    return blockSize_;
  }

  /**
   * Returns the content type of this AuthEnvelopedData CMS object.
   * 
   * @return the ObjectID "cms-authEnvelopedData".
   * @see ObjectID
   */
  public ObjectID getContentType() {

    return ObjectID.cms_authEnvelopedData;
  }

  /**
   * Gets the EncryptedContentInfo.
   * 
   * @return the encrypted content info of this AuthEnvelopedData CMS object.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {

    return this.encryptedContentInfo_;
  }

  /**
   * Get the length of the input stream, if known. Can be a negative number if not
   * available.
   */
  public long getInputLength() {

    return inputLength_;
  }

  /**
   * Returns the unencoded input data.
   * 
   * @return the unencoded input data.
   */
  public InputStream getInputStream() {

    // contentStream_ is set only by decode, so null means the object was built for encryption and
    // the cipher is set up lazily. A failed setup gives no content stream.
    if (contentStream_ == null) {
      try {
        setupEncryption();
      } catch (CMSException ce) {
        throw new IllegalStateException(ce.getMessage());
      }
    }
    return encryptedContentInfo_.getInputStream();
  }

  public byte[] getMac() {

    return mac_;
  }

  /**
   * Gets the content mode of this AuthEnvelopedData CMS object. If the content mode is
   * IMPLICIT, the encrypted content is included in the AuthEnvelopedData CMS object. If
   * the content mode is EXPLICIT, the encrypted content is not included in the
   * AuthEnvelopedData CMS object.
   * 
   * @return the content mode of this AuthEnvelopedData CMS object. IMPLICIT or EXPLICIT.
   * @see iaik.cms.ContentStream
   */
  public int getMode() {

    return encryptedContentInfo_.getMode();
  }

  /**
   * Returns the OriginatorInfo of this AuthEnvelopedData CMS object.
   * 
   * @return the OriginatorInfo of this AuthEnvelopedData cms object.
   */
  public OriginatorInfo getOriginatorInfo() {

    return originatorInfo_;
  }

  /**
   * Gets the RecipientInfo containing the specified recipient identifier or null, if
   * there is no RecipientInfo for the specified recipient.
   * 
   * @param rec
   *          the recipient identifier for which the RecipientInfo is selected.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier rec) {

    RecipientInfo current;
    Enumeration enumeration = recipientInfos_.elements();

    // The first matching recipient info wins, and null is returned when there is no match or the
    // list is empty.
    while (enumeration.hasMoreElements()) {
      current = (RecipientInfo) enumeration.nextElement();
      if (current.isRecipientInfoFor(rec)) {
        return current;
      }
    }
    return null;
  }

  /**
   * Gets the RecipientInfo containing the specified recipient or null if there is no
   * RecipientInfo for the specified recipient.
   * 
   * @param rec
   *          the recipient for which the RecipientInfo is selected.
   */
  public RecipientInfo getRecipientInfo(X509Certificate rec) {

    RecipientInfo current;
    Enumeration enumeration = recipientInfos_.elements();
    while (enumeration.hasMoreElements()) {
      current = (RecipientInfo) enumeration.nextElement();
      if (current.isRecipientInfoFor(rec) != null) {
        return current;
      }
    }
    return null;
  }

  /**
   * Returns the array of RecipientInfos.
   * 
   * @return the array of RecipientInfos.
   */
  public RecipientInfo[] getRecipientInfos() {

    return (RecipientInfo[]) Util.toArray(recipientInfos_, RecipientInfo.class);
  }

  /**
   * Returns all RecipientInfos of the corresponding type.
   * 
   * @param recipientInfoType
   *          the RecipientInfo type.
   * @return the array of RecipientInfos of the given type.
   */
  public RecipientInfo[] getRecipientInfos(int recipientInfoType) {

    Vector matching = new Vector();
    Enumeration enumeration = recipientInfos_.elements();

    while (enumeration.hasMoreElements()) {
      RecipientInfo current = (RecipientInfo) enumeration.nextElement();

      if (current.getRecipientInfoType() == recipientInfoType) {
        matching.addElement(current);
      }
    }
    RecipientInfo[] result = new RecipientInfo[matching.size()];
    matching.copyInto(result);
    return result;
  }

  /**
   * Returns the SecurityProvider used to perform AuthEnvelopedData cryptographic
   * operations.
   * 
   * @return the SecurityProvider used to perform cryptographic AuthEnvelopedData
   *         operations.
   * 
   */
  public SecurityProvider getSecurityProvider() {

    return provider_;
  }

  /**
   * Returns the unauthenticated attribute specified by given object identifier.
   * 
   * @param attrType
   *          the attribute's type.
   * @return the unauthenticated attribute specified by given object identifier.
   */
  public Attribute getUnauthenticatedAttribute(ObjectID attrType) {

    Attribute a = null;

    if (unauthenticatedAttributes_ != null) {
      a = unauthenticatedAttributes_.getAttribute(attrType);
    }
    return a;
  }

  /**
   * Returns the unauthenticated attributes.
   * 
   * @return the unauthenticated attributes.
   */
  public Attribute[] getUnauthenticatedAttributes() {
    Attribute[] attributes;
    if (unauthenticatedAttributes_ == null) {
      attributes = new Attribute[0];
    } else {
      attributes = unauthenticatedAttributes_.toArray();
    }
    return attributes;
  }

  /**
   * Gets the version of this AuthEnvelopedData CMS object.
   * 
   * @return the version of this AuthEnvelopedData CMS object.
   */
  public int getVersion() {

    return version_;
  }

  // ////////////////////////////////////////////////////////////////////////
  //
  // EOFListener interface
  //
  // ////////////////////////////////////////////////////////////////////////

  public void notifyEOF() throws IOException {
    if (contentStream_.nextIsContextSpecific()) {
      try {
        // [1] SET
        int authAttribTag = contentStream_.readContextSpecific(17);
        if (authAttribTag != 1) {
          throw new IOException("Error parsing authenticated attributes. Invalid tag: " + authAttribTag);
        }
        RecordingInputStream authenticatedAttribStream = new RecordingInputStream(contentStream_);
        // From here on, the mac and unauthenticated attributes are also read through
        // authenticatedAttribStream, because contentStream_ now wraps it.
        contentStream_ = new DerInputStream(authenticatedAttribStream);
        authenticatedAttributes_ = new CMSAttributes(contentStream_, true);
        
        if ((authenticatedAttributes_ != null) && (authenticatedAttributes_.size() > 0))
        {
          // The bytes obtained here become the additional authenticated data only if at least one
          // attribute was parsed. An empty [1] SET adds no additional data.
          byte[] authData = authenticatedAttribStream.getBytes();
          this.encryptedContentInfo_.setAdditionalAuthData(authData);
        }
      } catch (CodingException ce) {
        throw new IOException("Error parsing authenticated attributes: " + ce.getMessage());
      }
    }
    
    // The mac OCTET STRING is mandatory. It comes after the optional [1] attributes and before the
    // optional [2] attributes.
    this.mac_ = contentStream_.readOctetStringByteArray();
    
    SecurityProvider prov = provider_ != null ? provider_ : SecurityProvider.getSecurityProvider();
    // pass the parsed mac to the provider so that the authentication tag can be checked
    try {
      // aeadParamSpec_ is non-null only if setupCipher ran before the mac was known. In the
      // non-streaming path this method runs during decode, before any setupCipher, so it is still
      // null here. In that case the mac reaches the cipher via generateAEADParamSpec in
      // setupCipher instead.
      prov.setAEADMac(aeadParamSpec_, this.mac_);
    } catch (InvalidAlgorithmParameterException ee) {
      throw new IOException(ee.getMessage());
    }

    // Unauthenticated attributes are optional and must carry tag [2].
    if (contentStream_.nextIsContextSpecific()) {
      try {
          // [2] SET
          int unauthAttribTag = contentStream_.readContextSpecific(17);
          if (unauthAttribTag != 2) {
            throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + unauthAttribTag);
          }
          unauthenticatedAttributes_ = new CMSAttributes(contentStream_);
      } catch (CodingException ce) {
        throw new IOException("Error parsing unauthenticated attributes: " + ce.getMessage());
      }
    }

    // End-of-contents is read only when the provider version check passes.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      contentStream_.readEOC();
    }
  }

  /**
   * Decodes an EncryptedContentInfo, either as streaming object or as an
   * EncryptedContentInfo whose content is parsed at once.
   * 
   * @param contentStream
   *          the input stream whose first element is the EncryptedContentInfo
   * @param preferStreaming
   *          if true the content is preferably decoded as stream
   * @exception IOException
   * @exception CMSParsingException
   */
  void decodeEncryptedContent(DerInputStream contentStream, boolean preferStreaming)
      throws IOException, CMSParsingException {

    DerInputStream encryptedContentInfo = contentStream.readSequence();

    ObjectID contentType = encryptedContentInfo.readObjectID();
    contentEncryptionAlgorithm_ = new AlgorithmID(encryptedContentInfo);

    // check if the cipher algorithm is supported
    boolean isCcm = SecurityProvider.isCcm(contentEncryptionAlgorithm_);
    // A supported block cipher without a known input length cannot be decoded as a stream, so the
    // whole content is parsed at once.
    if (preferStreaming) {
      if (isCcm && inputLength_ < 0) {
        // if no length has been set, we cannot decode the
        // content from a stream
        preferStreaming = false;
      }
    } else {
      // Algorithms outside the four recognised groups are always decoded as a stream, even when
      // the caller did not ask for it.
      if (isCcm
          || SecurityProvider.isGcm(contentEncryptionAlgorithm_)
          || SecurityProvider.isChaCha20Poly1305(contentEncryptionAlgorithm_)
          || SecurityProvider.isCbc(contentEncryptionAlgorithm_)) {
        // supported cipher
        // nothing to do
      } else {
        // other cipher: decode the content as stream
        preferStreaming = true;
      }
    }

    if (!preferStreaming) {
      encryptedContentInfo_ = new EncryptedContentInfo(contentType,
          contentEncryptionAlgorithm_);
      encryptedContentInfo_.setSecurityProvider(provider_);

      // this must be set before encryptedContentInfo_.readEncryptedContent(..)
      // is called. otherwise we cannot calculate the mac
      // over the whole stream.
      encryptedContentInfo_.setAuthEnveloped(true);
      encryptedContentInfo_.readEncryptedContent(encryptedContentInfo);
      // the content has been parsed, now get the remaining fields
      notifyEOF();
    } else {
      encryptedContentInfo_ = new EncryptedContentInfoStream(contentType,
          contentEncryptionAlgorithm_);
      encryptedContentInfo_.setSecurityProvider(provider_);
      // important for the calculation of the mac
      encryptedContentInfo_.setAuthEnveloped(true);
      encryptedContentInfo_.readEncryptedContent(encryptedContentInfo);
      // the remaining fields are parsed as soon as the whole content has been read
      if (encryptedContentInfo_.contentStream_ != null) {
        encryptedContentInfo_.contentStream_ = new NotifyEOFInputStream(encryptedContentInfo_.contentStream_);
        ((NotifyEOFInputStream) encryptedContentInfo_.contentStream_).addEOFListener(this);
      } else {
        notifyEOF();
      }
    }
  }

  /**
   * Sets AuthenticatedAttributes for this AuthEnvelopedData CMS object.
   * 
   * @param authenticatedAttributes
   *          an array containing the authenticated attributes to be set.
   */
  public void setAuthenticatedAttributes(Attribute[] authenticatedAttributes) {

    authenticatedAttributes_ = (authenticatedAttributes == null) ? null : new CMSAttributes(
        authenticatedAttributes);
  }

  /**
   * Sets the block size to be used in DER encoded data. By default a block size of
   * 2048 is used.
   * 
   * @param blockSize
   *          the block size in bytes, which should be used to encode the containing data.
   */
  public void setBlockSize(int blockSize) {

    this.blockSize_ = blockSize;
  }

  /**
   * Set the length of the input stream. This is used for stream ciphers or AES-CCM mode.
   * AES-CCM requires the full length of the data to be passed to it before the actual
   * encryption.
   */
  public void setInputLength(long inputLength) throws IllegalArgumentException {

    // the length must not be negative
    if (inputLength < 0) {
      throw new IllegalArgumentException("Data input Length must not be negative");
    }
    this.inputLength_ = inputLength;
  }

  /**
   * Sets the input stream for this AuthEnvelopedData CMS object.
   * 
   * @param dataStream
   *          the data stream containing the content to be encrypted by this stream.
   */
  public void setInputStream(InputStream dataStream) {

    if (encryptedContentInfo_ == null) {
      throw new NullPointerException(
          "Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }

    encryptedContentInfo_.setInputStream(dataStream);
  }

  public void setMac(byte[] mac) {

    this.mac_ = mac;
  }

  /**
   * Sets the content mode of this AuthEnvelopedData CMS object. If the content mode is
   * IMPLICIT, the encrypted content is included in the AuthEnvelopedData CMS object. If
   * the content mode is EXPLICIT, the encrypted content is not included in the
   * AuthEnvelopedData CMS object but separately.
   * 
   * @param mode
   *          content mode of this AuthEnvelopedData CMS object. Either
   *          AuthEnvelopedDataStream.IMPLICIT or
   *          AuthEnvelopedDataStream.EXPLICIT.
   * @exception IllegalArgumentException
   *              if the mode is neither IMPLICIT nor EXPLICIT.
   * @see AuthEnvelopedDataStream
   */
  public void setMode(int mode) {

    // The mode is validated here before it is passed to the encrypted content info.
    if (mode == IMPLICIT || mode == EXPLICIT) {
      // sets encrypt content info mode of this AuthEnvelopedData
      encryptedContentInfo_.setMode(mode);
    } else {
      throw new IllegalArgumentException("Illegal mode specification: " + mode
          + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }
  }

  /**
   * Set the OriginatorInfo for this AuthEnvelopedData CMS object.
   * 
   * @param originatorInfo
   *          the OriginatorInfo to be set.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {

    originatorInfo_ = originatorInfo;
  }

  /**
   * Sets the recipientInfos for this AuthEnvelopedData CMS object.
   * 
   * @param recipientInfos
   *          the recipient infos to set.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {

    recipientInfos_.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Sets the SecurityProvider to be used to perform this AuthEnvelopedData's
   * cryptographic operations.
   * 
   * @param provider
   *          the SecurityProvider to be used.
   * 
   */
  public void setSecurityProvider(SecurityProvider provider) {

    this.provider_ = provider;

    // As in addRecipientInfo, the provider only fills in where none is set, and existing providers
    // are kept.
    if (recipientInfos_ != null) {
      Object[] recipientInfos = Util.toArray(recipientInfos_);
      for (int i = 0; i < recipientInfos.length; i++) {
        RecipientInfo recipientInfo = (RecipientInfo) recipientInfos[i];
        if (recipientInfo.getSecurityProvider() == null) {
          recipientInfo.setSecurityProvider(this.provider_);
        }
      }
    }
    if ((encryptedContentInfo_ != null)
        && (encryptedContentInfo_.getSecurityProvider() == null)) {
      encryptedContentInfo_.setSecurityProvider(provider);
    }
  }

  /**
   * Sets UnauthenticatedAttributes for this AuthEnvelopedData CMS object.
   * 
   * @param unauthenticatedAttributes
   *          an array containing the unauthenticated attributes to be set.
   */
  public void setUnauthenticatedAttributes(Attribute[] unauthenticatedAttributes) {

    unauthenticatedAttributes_ = (unauthenticatedAttributes == null) ? null : new CMSAttributes(
        unauthenticatedAttributes);
  }

  /**
   * Used to setup encryption cipher for a newly created AuthEnvelopedData CMS object
   */
  void setupEncryption() throws CMSException {
    // This guard makes setup happen once per object. A second call keeps the first content
    // encryption key and does not re-encrypt it for the recipients.
    if (encryptedContentInfo_.cipher_ == null) {
      SecretKey symKey = null;
      try {
        boolean authAttrsAvailable = (authenticatedAttributes_ != null
            && authenticatedAttributes_.size() > 0);

        byte[] authData = null;
        if (authAttrsAvailable) {
          authData = DerCoder.encode(authenticatedAttributes_
              .toAsn1SET(true));
        }

        SecurityProvider prov = getSecurityProvider();
        prov = prov != null ? prov : SecurityProvider.getSecurityProvider();
        // inputLength_ is -1 unless setInputLength was called. Modes that need the length in
        // advance receive that value as is.
        AlgorithmParameterSpec paramSpec = prov.generateAEADParamSpec(
            contentEncryptionAlgorithm_, authData, inputLength_);

        // the encoded authenticated attributes are the additional data
        // which is integrity protected
        encryptedContentInfo_.setAdditionalAuthData(authData);

        symKey = encryptedContentInfo_.setupCipher(contentEncryptionAlgorithm_,
            keySize_, paramSpec);
      } catch (Exception ex) {
        throw new CMSException("Cannot setup cipher for authenticated encryption: "
            + ex.toString());
      }

      try {
        RecipientInfo ri = null;
        // Every recipient encrypts the same content key. The first failure aborts the whole setup
        // with a CMSException. With no recipients the loop does nothing, and only toASN1Object
        // rejects that case.
        for (Enumeration enumeration = recipientInfos_.elements(); enumeration
            .hasMoreElements();) {
          ri = (RecipientInfo) enumeration.nextElement();
          ri.encryptKey(symKey);
        }
      } catch (Exception ex) {
        throw new CMSException("Cannot encrypt content encryption key: " + ex.toString());
      }
    }
  }

  /**
   * Sets up the cipher for decrypting the content with the given content encryption
   * key. This method must be used before the data (getInputStream()) is accessed for
   * this AuthEnvelopedData CMS object.
   * 
   * @param unwrappingKey
   *          the content encryption key.
   * @exception CMSException
   *              if an error occurred while setting up the cipher.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm to be used is not supported.
   * @exception InvalidKeyException
   *              if the specified key is not valid.
   */
  public void setupCipher(Key unwrappingKey) throws CMSException,
      NoSuchAlgorithmException, InvalidKeyException {

    byte[] authData = null;
    // The attributes are re-encoded here and must yield the bytes the sender authenticated,
    // otherwise the mac check cannot succeed.
    if (authenticatedAttributes_ != null && authenticatedAttributes_.size() > 0) {
      try {
        authData = authenticatedAttributes_.encodeAsAsn1SET(true);
        this.encryptedContentInfo_.setAdditionalAuthData(authData);
      } catch (CodingException ee) {
        throw new CMSException("Error encoding authenticated attributes: " + ee.toString());
      }
    }

    long contentLength = inputLength_;
    // if no input length is known, use the length of the already parsed content
    if (inputLength_ <= 0 && this.encryptedContentInfo_ instanceof EncryptedContentInfo) {
      byte[] content = ((EncryptedContentInfo) this.encryptedContentInfo_).getContent();
      if (content != null) {
        // An array length is never negative, so widening keeps the value. For example, a length of
        // 4096 gives 4096L.
        contentLength = content.length & 0xFFFFFFFFL;
      }
    }

    SecurityProvider prov = provider_ != null ? provider_ : SecurityProvider.getSecurityProvider();

    AlgorithmParameterSpec algSpec = null;
    try {
      algSpec = prov.generateAEADParamSpec(this.contentEncryptionAlgorithm_, authData, mac_, contentLength);
    } catch (InvalidAlgorithmParameterException ee) {
      throw new CMSException(ee.getMessage());
    }

    // A null spec means the provider needs no extra parameters for this algorithm, so the key
    // alone initialises the cipher.
    if (algSpec != null) {
      try {
        // While streaming, the mac follows the content and is usually still unknown when the
        // cipher is set up. The spec is kept so notifyEOF can pass it to setAEADMac together with
        // the mac once it has been read.
        if (this.mac_ == null) { 
          // mac not yet parsed; remember the spec to set the mac later
          this.aeadParamSpec_ = algSpec;
        }
        this.encryptedContentInfo_.setupCipher(unwrappingKey, algSpec);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new CMSException("Error setting up cipher for decryption: " + ex.toString());
      }
    } else {
      this.encryptedContentInfo_.setupCipher(unwrappingKey);
    }
  }

  /**
   * Sets up the cipher for decryption. Uses the RecipientInfo with the specified index
   * and the given key to decrypt the content encryption key. This method must be used
   * before the data are accessed.
   * 
   * @param unwrappingKey
   *          the key to be used to decrypt the content encryption key.
   * @param recipientInfoIndex
   *          the index of the RecipientInfo to use for decryption.
   * @exception CMSException
   *              if a decryption error occurred.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm to be used is not supported.
   * @exception InvalidKeyException
   *              if the specified key is not valid.
   */
  public SecretKey setupCipher(Key unwrappingKey, int recipientInfoIndex)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {

    // Valid indices run from 0 to size - 1. An empty list rejects every index.
    if (recipientInfoIndex < 0 || recipientInfoIndex >= recipientInfos_.size()) {
      throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
    }
    RecipientInfo ri = (RecipientInfo) recipientInfos_.elementAt(recipientInfoIndex);

    String contentEncAlgName = this.encryptedContentInfo_
        .getContentEncryptionAlgorithm().getRawImplementationName();

    SecretKey ke = ri.decryptKey(unwrappingKey, null, contentEncAlgName);
    setupCipher(ke);
    return ke;
  }

  /**
   * Sets up the cipher for decryption. Uses the given key and the RecipientInfo
   * containing the specified recipient identifier to decrypt the content encryption
   * key. This method must be used before the data are accessed.
   * 
   * @param unwrappingKey
   *          the key to be used to decrypt the content encryption key.
   * @param rec
   *          the recipient identifier specifying the RecipientInfo to use for
   *          decryption.
   * @exception CMSException
   *              if a decryption error occurred or if there is no recipient for the
   *              specified recipient identifier.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm to be used is not supported.
   * @exception InvalidKeyException
   *              if the specified key is not valid.
   */
  public SecretKey setupCipher(Key unwrappingKey, KeyIdentifier rec)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {

    RecipientInfo recipientInfo = getRecipientInfo(rec);

    if (recipientInfo == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    String contentEncAlgName = this.encryptedContentInfo_
        .getContentEncryptionAlgorithm().getRawImplementationName();

    SecretKey unwrappedKey = recipientInfo.decryptKey(unwrappingKey, rec,
        contentEncAlgName);
    setupCipher(unwrappedKey);
    return unwrappedKey;
  }

  /**
   * Sets up the cipher for decryption. Uses the given key and the RecipientInfo for the
   * given certificate to decrypt the content encryption key. This method must be used
   * before the data are accessed.
   * 
   * @param unwrappingKey
   *          the key to be used to decrypt the content encryption key.
   * @param recipientCert
   *          the certificate of the recipient to be used for decryption.
   * @exception CMSException
   *              if a decryption error occurred or if there is no recipient for the
   *              specified certificate.
   * @exception NoSuchAlgorithmException
   *              if the cipher algorithm to be used is not supported.
   * @exception InvalidKeyException
   *              if the specified key is not valid.
   */
  public SecretKey setupCipher(Key unwrappingKey, X509Certificate recipientCert)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {

    RecipientInfo currentRecipientInfo = null;
    KeyIdentifier recipientIdentifier = null;

    // The loop stops at the first recipient info that yields an identifier. If none does, the
    // identifier stays null and the exception below is thrown before currentRecipientInfo is used.
    for (Enumeration enumeration = recipientInfos_.elements(); enumeration
        .hasMoreElements();) {
      currentRecipientInfo = (RecipientInfo) enumeration.nextElement();
      recipientIdentifier = currentRecipientInfo.isRecipientInfoFor(recipientCert);
      if (recipientIdentifier != null) {
        break;
      }
    }

    if (recipientIdentifier == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }

    String contentEncAlgName = this.encryptedContentInfo_
        .getContentEncryptionAlgorithm().getRawImplementationName();

    SecretKey ke = currentRecipientInfo.decryptKey(unwrappingKey, recipientIdentifier,
        contentEncAlgName);
    setupCipher(ke);
    return ke;
  }

  /**
   * Returns this AuthEnvelopedData CMS object as ASN1Object.
   * 
   * @return the AuthEnvelopedData CMS object as ASN1Object.
   * @exception CMSException
   *              if encoding the data fails.
   */
  public ASN1Object toASN1Object() throws CMSException {

    return toASN1Object(-1);
  }

  /**
   * Returns this AuthEnvelopedData CMS object as ASN1Object.
   * 
   * @param blockSize
   *          the block size in bytes, which should be used to encode the containing data.
   *          If a value less or equal 0 is specified, the block size of this object is
   *          used.
   * @return the AuthEnvelopedData CMS object as ASN1Object.
   * @exception CMSException
   *              if encoding the data fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    SEQUENCE ed;
    // A non-positive argument falls back to the object's block size. For example, toASN1Object(-1)
    // with default settings encodes with 2048.
    if (blockSize <= 0) {
      blockSize = this.blockSize_;
    }

    // Encoding without any recipient is refused before any key is generated.
    if (recipientInfos_ == null || recipientInfos_.size() == 0) {
      throw new CMSException("No recipients specified.");
    }

    encryptedContentInfo_.setBlockSize(blockSize);

    // The cipher and the encrypted keys of all recipients must exist before the encrypted content
    // info is encoded. setupEncryption does nothing if a cipher is already present, so repeated
    // encoding does not generate a new key.
    setupEncryption();

    ed = new SEQUENCE(useIndefiniteLength(blockSize));

    try {

      ed.addComponent(new INTEGER(version_));

      // originatorInfo
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        ed.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }

      ed.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));

      ed.addComponent(encryptedContentInfo_.toASN1Object());
     
      // the remaining fields (attributes, mac) are added once the content has been
      // encoded; for AuthEnvelopedData they are added immediately
      if (!(this instanceof AuthEnvelopedData))
        ed.addEncodeListener(this, 1,
            ed.countComponents() - 1);
      else
        encodeCalled(ed, 1);

    } catch (CMSException ce) {
      throw ce;
    } catch (Exception e) {
      throw new CMSException(e.toString());
    }
    return ed;
  }

  /**
   * Returns a human-readable form of this AuthEnvelopedData object, e.g.,
   * "Version: 0\nRecipientInfos: 1\n...".
   * 
   * @return a string representation of this AuthEnvelopedData object.
   */
  public String toString() {

    return toString(false);
  }

  /**
   * Returns a human-readable form of this AuthEnvelopedData object, e.g.,
   * "Version: 0\nRecipientInfos: 1\n...".
   * 
   * @param verbose
   *          more verbose, if true.
   * @return a string representation of this AuthEnvelopedData object.
   */
  public String toString(boolean verbose) {

    StringBuffer s = new StringBuffer();

    s.append("Version: " + version_ + "\n");

    // originatorInfo
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      s.append("originatorInfo: " + originatorInfo_ + "\n");
    }

    if (verbose) {
      for (int i = 0; i < recipientInfos_.size(); i++) {
        s.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(recipientInfos_.elementAt(i).toString(), true, s);
        s.append("\n}\n");
      }
    } else {
      s.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }

    s.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentInfo_.toString(), true, s);
    s.append("\n}");
    if (authenticatedAttributes_ != null && authenticatedAttributes_.size() > 0) {
      s.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(authenticatedAttributes_.toString(), false, s);
      s.append("\n}");
    }
    s.append("Mac: ");
    if (mac_ != null) {
      // Only the first five bytes of the mac are shown.
      s.append(mac_.length + " bytes [" + iaik.utils.Util.toString(mac_, 0, 5) + "...]\n");
    }
    if (unauthenticatedAttributes_ != null && unauthenticatedAttributes_.size() > 0) {
      s.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes_.toString(), false, s);
      s.append("\n}");
    }
    return s.toString();
  }

  /**
   * Whether toASN1Object encodes the SEQUENCE with indefinite length; always true here.
   */
  boolean useIndefiniteLength(int blockSize) {
    return true;
  }

  /**
   * Write this AuthEnvelopedData's data in DER-encoded form to the given output stream.
   * 
   * @param out
   *          the output stream to be written in.
   * @exception IOException
   *              if an I/O error occurred.
   */
  public void writeTo(OutputStream out) throws IOException {

    try {
      // A CMSException from encoding is rethrown as an IOException, with its text kept in the
      // message.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ce) {
      throw new IOException(ce.toString());
    }
  }

  /**
   * Write this AuthEnvelopedData's data in DER-encoded form to the given output stream.
   * 
   * @param out
   *          the output stream to be written in.
   * @param blockSize
   *          the block size in bytes, which should be used to encode the containing data.
   *          If a value less or equal 0 is specified, the block size of this object is
   *          used.
   * @exception IOException
   *              if an I/O error occurred or encoding the CMS data fails.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {

    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ce) {
      throw new IOException(ce.toString());
    }
  }

  /**
   * the version.
   */
  int version_ = 0;

  /**
   * RecipientInfos.
   */
  Vector recipientInfos_ = new Vector();

  /**
   * OriginatorInfo.
   */
  OriginatorInfo originatorInfo_;
  
  /**
   * EncryptedContentInfoStream.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * UnauthenticatedAttributes.
   */
  CMSAttributes unauthenticatedAttributes_;

  /**
   * AuthenticatedAttributes.
   */
  CMSAttributes authenticatedAttributes_;

  // the mac_ value
  byte[] mac_;

  /**
   * the content encryption algorithm.
   */
  AlgorithmID contentEncryptionAlgorithm_;

  /**
   * the size of keys to be used.
   */
  int keySize_;

  /**
   * the block size (in bytes) to be used for encoding.
   */
  int blockSize_ = 2 * 1024;

  /**
   * the security provider
   */
  SecurityProvider provider_;

  /**
   * the input stream used during parsing.
   */
  DerInputStream contentStream_;

  /**
   * The length of the input data.
   */
  long inputLength_ = -1;

  /**
   * the param spec to use for stream ciphers or AES-CCM.
   */
  AlgorithmParameterSpec aeadParamSpec_;
}
