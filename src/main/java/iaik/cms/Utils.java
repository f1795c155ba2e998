package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs1.RSAOaepParameterSpec;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.provider.IAIK;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Utils {

  // used to dynamically retrieve the IAIK provider version
  static double iaikVersion = -1.0d;  

  /**
   * Static helpers only; no instances.
   */
  private Utils() {}

  /**
   * Copy data from an <code>InputStream</code> to an <code>OutputStream</code>.
   * 
   * @param source the <code>InputStream</code> to read from
   * @param sink the <code>OutputStream</code> to write to
   * @param buffer <code>byte[]</code> containing temporary data
   * @return the number of bytes read
   * @exception IOException
   */
  public static long copy(InputStream source, OutputStream sink, byte buffer[]) throws IOException 
  {
    // will be thrown even if source is null and sink is not null
    if (source == null) throw new NullPointerException("Argument \"source\" must not be null.");
    
    // A null buffer is replaced by a 4096-byte one.
    if (buffer == null) {
      buffer = new byte[4096];
    }

    int bytesRead;
    long totalRead = 0L;
    
    // With a null sink the source is still drained to its end, and the byte count is returned.
    if (sink != null) {
      // Only a negative read result ends the loop. A read returning 0 just continues.
      while ((bytesRead = source.read(buffer)) >= 0) {
        sink.write(buffer, 0, bytesRead);
        totalRead += bytesRead;
      }      
    }
    else {
      while ((bytesRead = source.read(buffer)) >= 0) {
        totalRead += bytesRead;
      }      
      
    }

    return totalRead;
  }
  
  /**
   * Copy data from an <code>InputStream</code> to an <code>OutputStream</code>.
   * 
   * Note: this is different from {@link #copy(InputStream, OutputStream, byte[])} the return value!
 * 
 * @param source the <code>InputStream</code> to read from
 * @param sink the <code>OutputStream</code> to write to
 * @param buffer <code>byte[]</code> containing temporary data
 * @exception IOException
 */
public static void copyStream(InputStream source, OutputStream sink, byte buffer[]) throws IOException 
{
    // will be thrown even if source is null and sink is not null
    if (source == null) throw new NullPointerException("Argument \"source\" must not be null.");
    
    // A null buffer is replaced by a 4096-byte one. A null sink still drains the source.
    if (buffer == null) {
        buffer = new byte[4096];
    }

    int bytesRead;
    
    if (sink != null) {
        while ((bytesRead = source.read(buffer)) >= 0) {
            sink.write(buffer, 0, bytesRead);
        }
    }
    else {
        while ((bytesRead = source.read(buffer)) >= 0); 
    }

}

/**
   * Create a X509 certificate chain with the user certificate on top and the
   * rest of given certificates (these must be all certificates of the chain) below.
   * 
   * @param userCertificate the user certificate that shall be the chain's top certificate 
   * @param certificates the certificates of the chain (possibly in random order and possibly containing 
   * unrelated certificates)
   * @return the resulting chain
   */
  static X509Certificate[] buildChain(
    X509Certificate userCertificate,
    X509Certificate[] certificates)
    throws CertificateException 
  {
    if (userCertificate == null) {
      throw new NullPointerException("Argument \"userCertificate\" must not be null.");
    }

    // With no candidate certificates the chain is just the user certificate.
    if (certificates == null || certificates.length == 0) {
      return new X509Certificate[] {userCertificate}; 
    }

    Vector certificateChain = new Vector(4);
    X509Certificate current = userCertificate;
    X509Certificate issuer;

    try {
      // Subjects are keyed by their RFC 2253 string, so if two certificates share a subject, the
      // later one in the array replaces the earlier one. An issuer is found only by an exact
      // string match on the issuer name.
      Hashtable subjectCertsMap = new Hashtable(certificates.length + 2);
      for (int i = 0; i < certificates.length; i++) {
        X509Certificate cert = certificates[i];
        subjectCertsMap.put(((Name)cert.getSubjectDN()).getRFC2253String(), cert);
      }
      certificateChain.addElement(userCertificate);

      // find certificates that are acually a part of the certificate chain ...
      issuer =
        (X509Certificate)
          subjectCertsMap.get(((Name)current.getIssuerDN()).getRFC2253String());
      int loopDetector = 20;
      // The walk stops when no issuer is found, when a certificate is its own issuer (self-signed
      // root), or after 20 issuers have been added. The returned chain therefore holds at most 21
      // certificates even if the input contains a name cycle.
      while (issuer != null && ! current.equals(issuer) && (loopDetector-- > 0)) {
        AuthorityKeyIdentifier authKeyId =
          (AuthorityKeyIdentifier)current.getExtension(AuthorityKeyIdentifier.oid);
        SubjectKeyIdentifier subKeyId =
          (SubjectKeyIdentifier)issuer.getExtension(SubjectKeyIdentifier.oid);
          // Key identifiers are compared only when the current certificate has an
          // AuthorityKeyIdentifier and the candidate has a SubjectKeyIdentifier. If either is
          // absent, the name match alone is enough to accept the issuer.
          if (authKeyId != null && subKeyId != null) {
            if (! CryptoUtils.equalsBlock(authKeyId.getKeyIdentifier(), subKeyId.get())) {
              // this certificate has nothing to do with the chain
              break;
            }
          }
          certificateChain.addElement(issuer);
        current = issuer;
        issuer =
          (X509Certificate)
            subjectCertsMap.get(((Name)current.getIssuerDN()).getRFC2253String());
      }      
    }
    catch (RFC2253NameParserException ex) {
      throw new CertificateException("Error parsing dn: " + ex.toString());
    }
    catch (X509ExtensionInitException ex) {
      throw new CertificateException("Error parsing cert extension: " + ex.toString());
    }

    X509Certificate[] chain = new X509Certificate[certificateChain.size()];
    certificateChain.copyInto(chain);
    return chain;
  }
  
  public static AlgorithmID createOaepAlgorithmID(AlgorithmID oaepHash) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    // Shared constants are cloned before any parameter is set, so the static AlgorithmID templates
    // are never modified.
    AlgorithmID pSourceAlgorithm = (AlgorithmID) AlgorithmID.pSpecified.clone();
    // use empty label as default 
    byte[] labelValue = new byte[0];
    
    return createOaepAlgorithmID((AlgorithmID) oaepHash.clone(), pSourceAlgorithm, labelValue);
  }

  public static AlgorithmID createOaepAlgorithmID(AlgorithmID oaepHash, AlgorithmID pSourceAlgorithm, byte[] labelValue) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    SecurityProvider prov = SecurityProvider.getSecurityProvider();

    AlgorithmID oaepAlgID = (AlgorithmID) AlgorithmID.rsaesOAEP.clone();

    // use MFG1 as default mask generation function 
    AlgorithmID mgfAlgID = (AlgorithmID) AlgorithmID.mgf1.clone();
    // MGF1 uses the same hash as OAEP, and below the same MessageDigest instance is handed to both
    // the MGF and OAEP parameter specs.
    mgfAlgID.setParameter(oaepHash.toASN1Object());
    
    // This overwrites the parameter of the pSourceAlgorithm object the caller passed in. The
    // one-argument overload passes a fresh clone carrying an empty label.
    pSourceAlgorithm.setParameter(new OCTET_STRING(labelValue));

    MessageDigest hashEngine = null;
    MaskGenerationAlgorithm mgfEngine = null;
    try {
      hashEngine = prov.getMessageDigest(oaepHash);
      mgfEngine = prov.getMaskGenerationAlgorithm(mgfAlgID);

      // set the message digest engine that is used in the MGF function
      MGF1ParameterSpec mgfParams = new MGF1ParameterSpec(oaepHash);
      mgfParams.setHashEngine(hashEngine);
      mgfEngine.setParameters(mgfParams);
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidAlgorithmParameterException("Cannot init MGF engine: " + ex.toString());
    }
    
    RSAOaepParameterSpec oaepParams = new RSAOaepParameterSpec(oaepHash, mgfAlgID, pSourceAlgorithm);
    oaepParams.setHashEngine(hashEngine);
    oaepParams.setMGFEngine(mgfEngine);

    // ensure that no default parameters are omitted
    oaepParams.setEncodeDefaultValues(Boolean.TRUE);

    AlgorithmParameters algParams = null;
    try {
      algParams = prov.getAlgorithmParameters("RSAES-OAEP");
      algParams.init(oaepParams);
    }
    catch (InvalidParameterSpecException ex) {
      throw new InvalidAlgorithmParameterException("Cannot init OAEP params: " + ex.getMessage());
    }

    oaepAlgID.setAlgorithmParameters(algParams);
    return oaepAlgID;
  }

  public static AlgorithmID createPssAlgorithmID(AlgorithmID hashAlg) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    // The salt length equals the digest length, for example SHA-256 gives a 32-byte salt.
    int hashLen = Util.getDigestLength(hashAlg);
    
    return createPssAlgorithmID((AlgorithmID) hashAlg.clone(), hashLen);
  }

  public static AlgorithmID createPssAlgorithmID(AlgorithmID hashAlg, int saltLength) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    SecurityProvider prov = SecurityProvider.getSecurityProvider();
    
    AlgorithmID pssAlgID = (AlgorithmID) AlgorithmID.rsassaPss.clone();

    // use MFG1 as default mask generation function 
    AlgorithmID mgfAlgID = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgfAlgID.setParameter(hashAlg.toASN1Object());
    
    RSAPssParameterSpec pssParams =
        new RSAPssParameterSpec(hashAlg, mgfAlgID, saltLength);
    // One digest engine instance serves both PSS hashing and MGF1.
    MessageDigest digestEngine = prov.getMessageDigest(hashAlg);
    pssParams.setHashEngine(digestEngine);

    MaskGenerationAlgorithm mgfEngine = prov.getMaskGenerationAlgorithm(mgfAlgID);

    // set the message digest engine that is used in the MGF function
    MGF1ParameterSpec mgfParams = new MGF1ParameterSpec(hashAlg);
    mgfParams.setHashEngine(digestEngine);
    mgfEngine.setParameters(mgfParams);
    pssParams.setMGFEngine(mgfEngine);

    AlgorithmParameters algParams = null;
    try {
      algParams = prov.getAlgorithmParameters("RSASSA-PSS");
      algParams.init(pssParams);
    }
    catch (InvalidParameterSpecException ex) {
      throw new InvalidAlgorithmParameterException("Cannot init PSS params: " + ex.getMessage());
    }

    pssAlgID.setAlgorithmParameters(algParams);
    return pssAlgID;
  }

  /* Returns the given ASN1Object for older provider versions, otherwise
   * an object created from the given DER encoding.
   */
  static ASN1Object encodeValue(byte[] derEncoded, ASN1Object asn1Object)
  {
    // Providers older than 3.13 get the given object back. Newer ones get a fresh object parsed
    // from the DER bytes.
    if (Utils.getIaikProviderVersion() < 3.13) {
      return asn1Object;
    }
    
    return Asn1Helper.fromBytes(derEncoded);
  }

  public static double getIaikProviderVersion() {
    // -1.0 marks "not yet determined". The version is computed once and cached for the lifetime of
    // the class. If no provider named "IAIK" is registered, an IAIK instance is created only to
    // read its version.
    if (iaikVersion == -1.0d) {
      Provider prov = Security.getProvider("IAIK");
      if (prov == null) prov = new IAIK();
      iaikVersion = prov.getVersion();
    } 
    return iaikVersion;
  }

  /**
   * Returns the output length of the given SHAKE algorithm ID or -1 if not a SHAKE variant.
   * 
   * @param hashAlgID The digest algorithm id to determine the output length of.
   * @return the length in bytes or -1 if the output length cannot be determined on this algorithm id.
   */
  public static int getShakeOutputLen(AlgorithmID hashAlgID) {
    int result = -1;
    if (hashAlgID.equals(AlgorithmID.shake256Len) || hashAlgID.equals(AlgorithmID.shake128Len)) {
      ASN1Object params = hashAlgID.getParameter();
      if (params != null && params.isA(ASN.INTEGER)) {
        // The LEN parameter is an INTEGER in bits, shifted right by 3 to give bytes, for example
        // 512 becomes 64. Only the two LEN variants with an INTEGER parameter yield a value;
        // everything else gives -1.
        result = ((BigInteger)params.getValue()).intValue() >> 3;
      }
    }
    return result;
  }
  
  
  /**
   * Checks whether a class with the given class name is available.
   * 
   * @param className the class name to check for.
   * @return true if the class can be loaded, false otherwise.
   */
  public static boolean isClassAvailable(String className) {
    try {
      // Class.forName also initializes the class, so static initializers run. Catching Throwable
      // turns linkage and initializer errors into false as well.
      return Class.forName(className) != null;
    }
    catch (Throwable th) { 
      return false;
    }    
  }

  /**
   * Creates a new {@link SigningCertificate}
   */
  public static SigningCertificate makeSigningCertificate(ESSCertID[] essCertID, PolicyInformation[] policies) { 
    SigningCertificate result = new SigningCertificate(essCertID);
    result.setPolicies(policies);
    return result;
  }

  /**
   * Creates a new {@link SigningCertificate}
   * 
   * @throws CMSException
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certs, PolicyInformation[] policies, boolean enableSha1Fallback) throws CMSException {
    return makeSigningCertificate(certs, policies, enableSha1Fallback, null);
  } 

  /**
   * Creates a new {@link SigningCertificate}
   * 
   * @throws CMSException
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certs, PolicyInformation[] policies, boolean enableSha1Fallback, SecurityProvider prov) throws CMSException 
  {
    try {
      SigningCertificate result = new SigningCertificate(certs, enableSha1Fallback, prov);
      result.setPolicies(policies);
      return result;
    }
    catch (Exception ex) {
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
  }

  /**
   * Creates a new {@link SigningCertificateV2}.
   */
  public static SigningCertificateV2 makeSigningCertificateV2(ESSCertIDv2[] certs, PolicyInformation[] policies) { 
    SigningCertificateV2 result = new SigningCertificateV2(certs);
    result.setPolicies(policies);
    return result;
  }

  /**
   * Creates a new {@link SigningCertificateV2}.
   * 
   * @throws CMSException
   */
  public static SigningCertificateV2 makeSigningCertificateV2(Certificate[] certs, AlgorithmID digestAlg, PolicyInformation[] policies, boolean enableSha1Fallback) throws CMSException {
    return makeSigningCertificateV2(certs, digestAlg, policies, enableSha1Fallback, null);
  } 
  
  /**
   * Creates a new {@link SigningCertificateV2}.
   * 
   * @throws CMSException
   */
  public static SigningCertificateV2 makeSigningCertificateV2(Certificate[] certs, AlgorithmID digestAlg, PolicyInformation[] policies, boolean enableSha1Fallback, SecurityProvider prov) throws CMSException 
  {
    try {
      SigningCertificateV2 result = new SigningCertificateV2(certs, digestAlg, enableSha1Fallback, prov);
      result.setPolicies(policies);
      return result;
    }
    catch (Exception ex) {
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
  }
  
  /**
   * Parses the given input stream for an ASN1 encoded object and returns its raw bytes.
   * 
   * @param in
   * @return the encoding of the read object
   * @throws IOException
   * @throws CodingException
   */
  static byte[] readAsn1Bytes(InputStream in) 
  throws CodingException, IOException
  {
    // Below provider version 5.3 the object is fully parsed and re-encoded. From 5.3 on the bytes
    // are read through Asn1Helper.
    if (Utils.getIaikProviderVersion() < 5.3) {
      return new ASN1(in).toByteArray();
    }
    
    return Asn1Helper.readBytes(in);
  }
  
  /**
   * Unwraps OCTET STRINGs recursively, if possible.
   * 
   * @param dInput
   * @return
   * @throws IOException
   */
  static InputStream unwrapOctetString(DerInputStream dInput)
  throws IOException
  {
    InputStream iIn = dInput.readOctetString();
    // Each nested OCTET STRING that is itself DER-encoded is descended into, so the stream
    // returned is the innermost content.
    while (iIn instanceof DerInputStream) {
      dInput = (DerInputStream) iIn;
      iIn = dInput.readOctetString();
    }
    return iIn;
  }

  /**
   * Prepares/checks the attributes for the given content type.
   * 
   * @param attributes The attributes or null.
   * @param messageDigest The message digest to add to the attributes or null if should not be added automatically.
   * @param contentType The content type to add to/check the attributes for.
   * @return The prepared attributes or null if none were to be added and none were given. 
   * @throws CMSException 
   */
  static AttributeSet prepareAttributes(AttributeSet attributes, byte[] messageDigest, ObjectID contentType)
  throws CMSException 
  {
    return prepareAttributes(attributes, messageDigest, null, null, contentType);
  }
  
  /**
   * Prepares/checks the attributes for the given content type.
   * 
   * @param attributes The attributes or null.
   * @param messageDigest The message digest to add to the attributes or null if should not be added automatically.
   * @param signatureAlg Signature algorithm id used for algorithm consistency validation or null if not available (default to Ed25519/Ed448 validation: add it).
   * @param digestAlg Digest algorithm id used for algorithm consistency validation or null if not available (default to Ed25519/Ed448 validation: add it).
   * @param contentType The content type to add to/check the attributes for.
   * @return The prepared attributes or null if none were to be added and none were given. 
   * @throws CMSException 
   */
  static AttributeSet prepareAttributes(AttributeSet attributes, byte[] messageDigest, AlgorithmID signatureAlg, AlgorithmID digestAlg, ObjectID contentType)
  throws CMSException 
  {
    return prepareAttributes(attributes, messageDigest, signatureAlg, digestAlg, contentType, true);
  }
  
  /**
   * Prepares/checks the attributes for the given content type.
   * 
   * @param attributes The attributes or null.
   * @param messageDigest The message digest to add to the attributes or null if should not be added automatically.
   * @param signatureAlg Signature algorithm id used for algorithm consistency validation or null if not available (default to Ed25519/Ed448 validation: add it).
   * @param digestAlg Digest algorithm id used for algorithm consistency validation or null if not available (default to Ed25519/Ed448 validation: add it).
   * @param contentType The content type to add to/check the attributes for.
   * @param createAttrs flags whether new attributes should be created or not
   * @return The prepared attributes or null if none were to be added and none were given. 
   * @throws CMSException 
   */
  static AttributeSet prepareAttributes(AttributeSet attributes, byte[] messageDigest, AlgorithmID signatureAlg, AlgorithmID digestAlg, ObjectID contentType, boolean createAttrs)
  throws CMSException 
  {
    // The casts to Attributes require that every AttributeSet passed in is an Attributes instance.
    if (attributes != null && attributes.size() > 0) {
      Attribute contentTypeAttr = ((Attributes)attributes).getAttribute(CMSContentType.oid);
      ObjectID attrContentType = null;
      if (contentTypeAttr != null) {
        // Only the first value of the ContentType attribute is checked against the expected
        // content type.
        attrContentType = (ObjectID)contentTypeAttr.getValue()[0];
      }
      if (attrContentType != null) {
        if (!attrContentType.equals(contentType)) {
          throw new CMSException("ContentType attribute does not match to eContentType of EncapsulatedContentInfo!");
        }
      }
      else { 
        // A caller-supplied digest means the attribute set is already meant for signing, so a
        // missing ContentType is an error rather than something to add silently.
        if (messageDigest != null) {
          throw new CMSException("Missing ContentType attribute!");  
        } else {
          // no message digest given, add the content type attribute here
          try {
            ((Attributes)attributes).addAttribute(new Attribute(new CMSContentType(contentType)));
          }
          catch (CodingException cEx) {
            throw new CMSException("Unable to set ContentType attribute: " + cEx.toString());
          }
        }
      }
    }
    else {
      // add the content type attribute if we have a Ed25519/Ed448 signature
      if (createAttrs && messageDigest == null && signatureAlg != null 
          && (signatureAlg.equals(AlgorithmID.ed448) || signatureAlg.equals(AlgorithmID.ed25519))) {
        
        // Ed448 is accepted only with SHAKE256-LEN as digest algorithm. Ed25519 gets no digest
        // check here.
        boolean checkError = signatureAlg.equals(AlgorithmID.ed448) && !AlgorithmID.shake256Len.equals(digestAlg);
        if (checkError) {
          throw new CMSException("Invalid digest algorithm ("+digestAlg+"). Ed448 must be used with SHAKE256-LEN!");
        }
        
        if (attributes == null) {
          attributes = new SignedAttributes();
        }
        try {
          ((Attributes)attributes).addAttribute(new Attribute(new CMSContentType(contentType)));
        }
        catch (CodingException cEx) {
          throw new CMSException("Unable to set ContentType attribute: " + cEx.toString());
        }
      }
    }
    
    return attributes;
  }

  /**
   * Adds the given message digest to the attributes if the attributes are set but no
   * message digest is part of them yet.
   * 
   * @param attributes The attributes or null.
   * @param messageDigest The message digest to add to the attributes or null if should not be added automatically.
   * @throws CMSException 
   */
  static void addMessageDigest(AttributeSet attributes, byte[] messageDigest) 
  throws CMSException 
  {
    if (attributes != null && attributes.size() > 0) {
      // An existing MessageDigest attribute is left as it is and is not compared with the given
      // digest. Null or empty attribute sets are never extended.
      if (((Attributes)attributes).getAttribute(CMSMessageDigest.oid) == null) {
        try {
          ((Attributes)attributes).addAttribute(new Attribute(new CMSMessageDigest(messageDigest)));
        }
        catch (CodingException cEx) {
          throw new CMSException("Unable to set MessageDigest attribute: " + cEx.toString());
        }
      }
    }    
  }
  
  public static String printIndented(String text, boolean indentFirstLine) {
    return printIndented(text, indentFirstLine, " ");
  }

  public static String printIndented(String text, boolean indentFirstLine, String indentPrefix) {
    StringBuffer result = new StringBuffer();
    printIndented(text, indentFirstLine, indentPrefix, result);
    return result.toString();
  }
  
  /**
   * Prints the given string indented at all lines. If indentFirstLine is false, the indent at
   * the first line is omitted.
   * <p>
   * <b>Note:</b> This method may produce unexpected results if the given indentPrefix
   * contains new lines.
   * </p>
   * @param text The text to print indented.
   * @param indentFirstLine if false, the indent for the first line is omitted.
   * @param indentPrefix The indent prefix to use, or null. The default indent prefix is
   * the blank character (' ').
   * @param result The string buffer to append the result to.
   */
  public static void printIndented(String text, boolean indentFirstLine, String indentPrefix, StringBuffer result) {
    // A null prefix gives no indentation at all. The overloads without a prefix pass a single
    // blank.
    String indent = indentPrefix == null ? "" : indentPrefix;
    // The tokenizer treats runs of '\n' as one separator, so empty lines and a trailing newline
    // vanish, and any '\r' stays at the line ends.
    StringTokenizer tokens = new StringTokenizer(text, "\n");
    // An empty text (or one made only of newlines) makes nextToken throw NoSuchElementException.
    String line = tokens.nextToken();
    if (!indentFirstLine) {
      result.append(line);
    }
    else {
      result.append(indent + line);
    }
    while (tokens.hasMoreTokens()) {
      line = tokens.nextToken();
      result.append("\n" + indent + line);
    }
  }

  public static void printIndented(String text, boolean indentFirstLine, StringBuffer result) {
    printIndented(text, indentFirstLine, " ", result);
  }
}
