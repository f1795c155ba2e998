package iaik.smime.ess.utils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;
import iaik.cms.Utils;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.smime.TrustVerifier;
import iaik.utils.ASN1InputStream;
import iaik.utils.KeyAndCertificate;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of a <code>KeyDatabase</code>. This class maintains
 * a set of keys and corresponding certificates
 * from a <code>java.security.KeyStore</code> or from PKCS#12 objects.  Supported
 * identifers are <code>IssuerAndSerialNumber</code>,
 * <code>SubjectKeyID</code> and <code>RecipientKeyIdentifier</code>.
 * <p>In addition, an optional trust verifier stands for the selection of keys based on the
 * trust state.  If no trust verifier is defined, all identified keys are returned
 * regardless of their trust state.
 */
public class KeyStoreDatabase
  implements KeyDatabase
{

  /** Debug flag. */
  private static boolean debug = false;
  /** The key entries. */
  protected Hashtable keyBase_ = new Hashtable(20);

  /** The certificate entries. */
  protected Hashtable certBase_ = new Hashtable(20);
  
  /** The optional <code>TrustVerifier</code> for certificate path and trust evaluation. */
  protected TrustVerifier trustVerifier_;

  /**
   * Static inititalizer 
   */
  static {
    debug = DebugCMS.getDebugMode() && debug;
  }
 
  /**
   * Adds a certificate entry for the submitted certificate with the specified
   * alias name to this <code>KeyStoreDatabase</code>.
   * Note: The alias will not be used for searches.
   *
   *
   * @param cert the certificate to be added
   * @param alias the alias name to be associated with the certificate
   * @exception KeyStoreDatabaseException if errors occur converting
   * the certificate to iaik.x509.X509Certificate format.
   */
  public void addCertificate(Certificate cert, String alias)
    throws KeyStoreDatabaseException
  {
    if (cert != null) {
      X509Certificate c509;
      try {
        c509 = ESSUtil.convertCertificate(cert);
        // A null certificate is ignored without error. The alias is kept only for store() and is
        // never used as a lookup key.
        addEntry(null, new CertEntry(c509, alias));
      } catch (Exception e) {
        throw new KeyStoreDatabaseException
          ("Error adding certificate: " + e.toString());
      }
    }
  }

  /**
   * Adds either a key entry, if keyEntry is not null, or a certificate entry if
   * certEntry is not null.
   * @param keyEntry the optional key entry
   * @param certEntry the optional cert entry
   */
  private void addEntry(KeyEntry keyEntry, CertEntry certEntry) {
    X509Certificate cert = null;
    if (keyEntry != null) {
      // Exactly one argument is non-null. A key entry is indexed by the first certificate of its
      // chain, so that certificate must belong to the private key.
      cert = keyEntry.getChain()[0];
    } else {
      cert = certEntry.getCertificate();
    }
    
    IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert);
    SubjectKeyID skid = null;
    try {
      skid = new SubjectKeyID(cert);
    } catch (X509ExtensionException e) {
    }
    RecipientKeyIdentifier rki = null;
    try {
      if (skid != null) {
        boolean [] keyUsage = cert.getKeyUsage();
        // Index 4 is the keyAgreement bit of X.509 KeyUsage. Only such certificates are also
        // indexed by RecipientKeyIdentifier. A missing extension or a short array leaves rki null.
        if ((keyUsage != null) && (keyUsage[4])) {
          rki = new RecipientKeyIdentifier(skid);
        }
      }
    } catch (Exception e) {}
    
    if (keyEntry != null) {
      // One entry object is stored under up to three identifiers. Putting an equal identifier
      // again replaces the older entry.
      keyBase_.put(iasn, keyEntry);
      if (skid != null) {
        keyBase_.put(skid, keyEntry);
        if (rki != null) {
          keyBase_.put(rki, keyEntry);
        }
      }
    } else {
      certBase_.put(iasn, certEntry);
      if (skid != null) {
        certBase_.put(skid, certEntry);
        if (rki != null) {
          certBase_.put(rki, certEntry);
        }
      }
    }
  }

  /**
   * Adds a KeyEntry object for the submitted PKCS#12 object and the specified
   * alias name to this <code>KeyStoreDatabase</code>. 
   * If the alias name is null, this method tries to read a
   * friendlyName from the key bag attributes. In case this is also not
   * available, a <code>KeyStoreDatabaseException</code> is thrown.
   *
   * @param p12 PKCS#12 object
   * @param password the password for the PKCS#12 object MAC
   * verification and content decryption
   * @param alias the optional alias name to be associated with the
   * entry in the database entry.
   *
   * @exception KeyStoreDatabaseException if the PKCS#12 object does not
   * contain a key entry.
   */
  public void addKey(PKCS12 p12, char [] password, String alias)
    throws KeyStoreDatabaseException
  {
    PrivateKey privateKey = null;
    X509Certificate [] chain = null;
    KeyBag keyBag = null;

    try {
      // The MAC is checked before decrypting, so a wrong password fails here with a clear message
      // rather than during decryption.
      if (!p12.verify(password)) {
        throw new KeyStoreDatabaseException
          ("Error verifying MAC of PKCS#12 object!");
      }
      p12.decrypt(password);

      keyBag = p12.getKeyBag();
      privateKey = keyBag.getPrivateKey();
      chain = CertificateBag.getCertificates(p12.getCertificateBags());
      if ((chain == null) || (chain.length < 1)) {
        throw new KeyStoreDatabaseException
          ("Missing certificates!");
      }
      chain = ESSUtil.convertCertificateChain(chain);
      // The bundled certificates are reordered into a chain because addEntry indexes by its first
      // element. A null result means they could not be ordered.
      chain = Util.arrangeCertificateChain(chain, false);
      if (chain == null) {
        throw new KeyStoreDatabaseException
          ("Unable to sort certificates included in PKCS#12 object!");
      }
    } catch (Exception e) {
      // Exceptions thrown above, including the ones raised in this method, are rethrown with this
      // prefix in front of their message.
      throw new KeyStoreDatabaseException
        ("Cannot adding key entry: " + e.getMessage());
    }
    // keyBag is non-null here, since a null bag would already have failed at getPrivateKey.
    if (alias == null) {
      alias = keyBag.getFriendlyName();
    }
    if (alias == null) {
         throw new KeyStoreDatabaseException
        ("Cannot adding key entry: " + "Missing alias!");
    }
    
    addKey(privateKey, chain, alias);
  }

  /**
   * Adds a KeyEntry for the PKCS#12 object read from the submitted
   * input stream.
   * 
   * @param in the PKCS#12 file input stream
   * @param password the password for the PKCS#12 object MAC
   * verification and content decryption
   * @param alias the optional alias name to be associated with the
   * entry in the database entry
   * @exception KeyStoreDatabaseException if the PKCS#12 object does not
   * contain a key entry
   * @exception IOException if errors occur reading from the input stream.
   */
  public void addKey(InputStream in, char [] password, String alias)
    throws IOException, KeyStoreDatabaseException
  {
    try {
      addKey(new PKCS12(new ASN1InputStream(in)), password, alias);
    } catch (IOException ioe) {
      // IOException passes through unchanged. A KeyStoreDatabaseException from the inner addKey is
      // wrapped again, so its message gains a second prefix.
      throw ioe;
    } catch (Exception e) {
      throw new KeyStoreDatabaseException
        ("Cannot add key. Error parsing PKCS#12 file: "
         + e.toString());
    }
  }

  /**
   * Adds a KeyEntry for the submitted private key and
   * certificate with the specified alias name to this <code>KeyStoreDatabase</code>.
   *
   * @param key the private key to be added
   * @param chain the certificate chain corresponding to the key
   * @param alias the alias name to be associated with the certificate
   * @exception KeyStoreDatabaseException if errors occur converting
   * the Key/certificate to iaik.x509.X509Certificate format.
   */
  public void addKey(Key key, Certificate [] chain, String alias)
    throws KeyStoreDatabaseException
  {
    if (!(key instanceof PrivateKey)) {
      throw new KeyStoreDatabaseException
        ("Only private keys are supported as key entries!");
    }

    // The chain is not reordered on this path. The caller must put the key's own certificate
    // first.
    if ((chain == null) || (chain.length == 0)) {
      throw new KeyStoreDatabaseException
        ("Cannot add key entry. Missing corresponding certificate!");
    }
    
    X509Certificate [] convertedChain;
    try {
      convertedChain = ESSUtil.convertCertificateChain(chain);
      addEntry(new KeyEntry((PrivateKey)key, convertedChain, alias), null);
    } catch (Exception e) {
      throw new KeyStoreDatabaseException
        ("Error adding certificate: " + e.toString());
    }
  }

  /**
   * Checks whether the identifier is of a supported type.
   */
  static void checkIdentifier(CertificateIdentifier certID)
    throws KeyStoreDatabaseException
  {
    // A null identifier fails every instanceof test and is rejected with this exception as well.
    // EncryptedKeyStoreDatabase also uses this check.
    if ((!(certID instanceof IssuerAndSerialNumber)) &&
        (!(certID instanceof SubjectKeyID)) &&
        (!(certID instanceof RecipientKeyIdentifier))) {
      throw new KeyStoreDatabaseException
        ("Only KeyIdentifiers of type IssuerAndSerialNumber," +
         " SubjectKeyID or RecipientKeyIdentifier are supported!");
    }
  }

  /**
   * Returns a medium unique alias.
   * @param cert the certificated used to compose an alias.
   * @return the generated alias.
   */
  private static String aliasFor(X509Certificate cert) {

    Name subject = (Name)cert.getSubjectDN();
    String s = "";
    if (subject != null) {
      // The common name is preferred, with the full DN as fallback, and then the decimal serial
      // number. Example: CN "Alice", serial 42 gives "Alice 42". A null subject gives " 42". Two
      // certificates with the same CN and serial get the same alias.
      s = subject.getRDN(ObjectID.commonName);

      if (s == null) {
        s = subject.toString();
      }
    }

    StringBuffer name = new StringBuffer(s);
    name.append(" ");
    name.append(cert.getSerialNumber().toString());
    return name.toString();
  }

 
  
  /**
   * Returns an array of all certificates contained in this database. For every
   * certificate an iaik.x509.X509Certificate object is returned. This method never
   * returns <code>null</code>, if there are no certificates in the database, an
   * empty array is returnd <code>X509Certificate[0]</code>.
   *
   * @return an array of all contained certificates or an empty array, if no
   * certificates are found in this database 
   */
  public X509Certificate[] getAllCertificates() {
    Vector certs = new Vector();
    for (Enumeration entries = certBase_.elements(); entries.hasMoreElements(); ) {
      X509Certificate cert = ((CertEntry)entries.nextElement()).getCertificate();
      // Each entry appears under up to three identifiers. Duplicates are removed with
      // Vector.contains, which uses equals and is quadratic in the number of entries.
      if (!certs.contains(cert)) {
        certs.addElement(cert);
      }
    }
    X509Certificate[] retval = new X509Certificate[certs.size()];
    certs.copyInto(retval);
    return retval;
  }
  

  /**
   * Returns an array of all private keys with the associated certificate chains
   * contained in this database. For every private key an 
   * <code>iaik.utils.KeyAndCertificate</code> object is returned. This method never
   * returns <code>null</code>, if there are no keys in the database, an
   * empty array is returnd <code>KeyAndCertificate[0]</code>.
   *
   * @return an array of all contained private keys or an empty array,
   *  if no private keys are found in this database 
   */
  public KeyAndCertificate[] getAllKeys() {
    Vector keys = new Vector();
    for (Enumeration entries = keyBase_.elements(); entries.hasMoreElements(); ) {
      KeyAndCertificate key = ((KeyEntry)entries.nextElement()).getKeyAndCertificate();
      // Collapsing the up-to-three identifiers of one key entry relies on
      // KeyAndCertificate.equals, because getKeyAndCertificate builds a new object on every call.
      if (!keys.contains(key)) {
        keys.addElement(key);
      }
    }
    KeyAndCertificate[] retval = new KeyAndCertificate[keys.size()];
    keys.copyInto(retval);
    return retval;
  }
  

  /**
   * Returns the certificate with the submitted
   * identifier.  In every case the <code>KeyDatabase</code> looks also
   * for entries with <code>RecipientKeyIdentifier</code> object, if a
   * <code>SubjectKeyID</code> object was submitted!<br>
   * Returns null if no match is found.  To include the trust verifier into certificate checking, this method
   * calls <code>getCertificateChain</code>, which validated the certificate using the <code>TrustVerifier</code>.
   *
   * <p><b>Override this method, if you want to use other identifiers
   * than IssuerAndSerialnumber, SubjectKeyID or
   * RecipientKeyIdentifier types!</b>
   *
   * <p><b>Override this method, if you want to use other criteria
   * than CertificateIdentifier matching!</b>
   *
   * @param certID the identifier of the requested certificate
   * @return the X509Certificate object or null if no match is found
   *
   * @exception KeyStoreDatabaseException if the DBS encounters a problem
   */
  public X509Certificate getCertificate(CertificateIdentifier certID)
    throws KeyStoreDatabaseException
  {
    X509Certificate found = null;
    X509Certificate [] chain = this.getCertificateChain(certID);
    if ((chain != null) && (chain.length > 0)) {
      //certificate was found
      found = chain[0];
    }
    return found;
  }

  /**
   * Returns the certificate chain of a certain key.
   * In every case the <code>KeyDatabase</code> looks also
   * for entries with <code>RecipientKeyIdentifier</code> object, if a
   * <code>SubjectKeyID</code> object was submitted!<br>
   * Returns null if no matching certificate is found, or an empty array if
   * the certificate chain cannot be verified by the trust verifier.
   *
   * <p><b>Override this method, if you want to use other identifiers
   * than IssuerAndSerialnumber, SubjectKeyID or
   * RecipientKeyIdentifier types!</b>
   *
   * <p><b>Override this method, if you want to use other criteria
   * than CertificateIdentifier matching!</b>
   *
   * @param certID the identifier of the requested certificate
   * @return the X509Certificate chain, null if no match is found,
   * or an empty array if the chain cannot be verified
   *
   * @exception KeyStoreDatabaseException if the DBS encounters a problem
   */
  public X509Certificate[] getCertificateChain
    (CertificateIdentifier certID)
    throws KeyStoreDatabaseException
  {
    KeyStoreDatabase.checkIdentifier(certID);
    
    // try to find KeyEntry
    X509Certificate [] chain = null;
    
    // Key entries take precedence over certificate entries. The returned key chain is the entry's
    // own array, so changing it changes the stored entry.
    KeyEntry entry = (KeyEntry)keyBase_.get(certID);
    if (entry != null) {
      chain = entry.getChain();
    } else {
      CertEntry ce = (CertEntry)certBase_.get(certID);
      if (ce != null) {
        chain = new X509Certificate [] {ce.getCertificate()};
      }
    }

    // check the certificate with the trust verifier, if installed
    if ((trustVerifier_ != null) &&
        (chain != null) &&
        (chain.length > 0)) {
      try {
        trustVerifier_.verifyCertificateChain(chain);
      } catch (CertificateException e) {
        // return an empty array if the certificate chain cannot be verified with our trust verifier
        chain = new X509Certificate [0];
      }
    }
    
    return chain;
  }
  
  
  /**
   * Returns the key of the KeyEntry with the submitted
   * identifier.  In every case the <code>KeyDatabase</code> looks also
   * for entries with <code>RecipientKeyIdentifier</code> object, if a
   * <code>SubjectKeyID</code> object was submitted!<br>
   * Returns null if no match is found.
   *
   * <p><b>Override this method, if you want to use other identifiers
   * than IssuerAndSerialnumber (NOT SubjectKeyID or
   * RecipientKeyIdentifier) types!</b>
   *
   * <p><b>Override this method, if you want to use other criteria
   * than KeyIdentifier matching!</b> For example if you are using this
   * database only to store one single private key, then
   * it does not really matter which identifier is used.  Just return that
   * key in any case from within this method.
   *
   * @param keyID the identifier of the requested certificate
   * @return the Key object or null if no match is found
   *
   * @exception KeyStoreDatabaseException if the DBS encounters a problem
   */
  public Key getKey(KeyIdentifier keyID)
    throws KeyStoreDatabaseException
  {
    if (!(keyID instanceof CertificateIdentifier)) {
      throw new KeyStoreDatabaseException
        ("keyID must be a CertificateIdentifier!");
    }
    KeyStoreDatabase.checkIdentifier((CertificateIdentifier)keyID);

    // find the key entry for the submitted KeyIdentifier
    PrivateKey key = null;
    KeyEntry keyEntry = (KeyEntry)keyBase_.get(keyID);
    // An untrusted chain gives null, the same result as no match.
    if (keyEntry != null) 
    {
      // return private key only if certificate chain could be verified. 
      if (trustVerifier_ == null) {
        key = keyEntry.getPrivateKey();
      }
      else {
        try {trustVerifier_.verifyCertificateChain(keyEntry.getChain());
             key = keyEntry.getPrivateKey();
        }catch (CertificateException e) {}
      }
    }
      
    return key;
  }

  /**
   * Returns the number of certificates in this database.
   * @return the number of certificates in this database
   */
  public int getNumberOfCertificateEntries() {
    // This counts distinct certificates, unlike certBase_.size(), which counts identifiers.
    return getAllCertificates().length;
  }
  
  /**
   * Returns the number of private keys in this database.
   * @return the number of private keys in this database
   */
  public int getNumberOfKeyEntries() {
    return getAllKeys().length;
  }
  
  /**
   * Get the number of key/certificate pairs in this database.
   * @return the number of keys and certificates in this database.
   */
  public int getSize() {
    return getNumberOfKeyEntries() + getNumberOfCertificateEntries();
  }
  
  /**
   * Returns the trust verifier used to validate cetificate paths and evaluate the certificate trust.
   *
   * @return the trust verifier
   */
  public TrustVerifier getTrustVerifier() {
    return trustVerifier_;
  }
  
  /**
   * Initializes the KeyStoreDatabase from the specified KeyStore.
   * The type
   * and provider String may be null, in case the default values are
   * to be used.  They must however match the input stream correctly for
   * loading.
   *
   * @param keyIS the input stream of the KeyStore
   * @param password the password for the KeyStore
   * @param type the KeyStore type (e.g. "JKS")
   * @param provider the KeyStore provider
   * @exception IOException if errors processing the input stream occur
   * @exception KeyStoreDatabaseException if errors occur loading the
   * KeyStore from the input stream.
   */
  public void init(InputStream keyIS, char [] password,
                   String type, String provider)
    throws IOException, KeyStoreDatabaseException
  {
    KeyStore keyStore = null;

  if (type == null) {
    type = KeyStore.getDefaultType();
  }
    try {
      if (provider == null) {
        keyStore = KeyStore.getInstance(type);
      }
      else {
        keyStore = KeyStore.getInstance(type, provider);
      }
      
      keyStore.load(keyIS, password);
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw new KeyStoreDatabaseException("Error loading KeyStore: " +
        e.toString());
    }
    init(keyStore, password);
  }
  
  /**
   * Initializes the KeyStoreDatabase from the specified KeyStore.
   *
   * @param keyStore the KeyStore
   * @param password the password for the KeyStore
   * @exception KeyStoreDatabaseException if errors occur processing
   * the KeyStore.
   */
  public void init(java.security.KeyStore keyStore, char [] password)
    throws KeyStoreDatabaseException
  {
    // Clearing first means a failure part-way leaves only the entries added before it.
    reset();
    try {
      for (Enumeration aliases = keyStore.aliases();
           aliases.hasMoreElements(); ) {
        String alias = (String)aliases.nextElement();
        if (keyStore.isKeyEntry(alias)) {
          // Every key is decrypted with the store password. A non-private key entry, such as a
          // secret key, makes addKey throw and aborts the whole initialization.
          addKey(keyStore.getKey(alias, password),
            keyStore.getCertificateChain(alias),
            alias);
        }
        
        else {
          addCertificate(keyStore.getCertificate(alias), alias);
        }
      }
    } catch (Exception e) {
      throw new KeyStoreDatabaseException
        ("Error in initializing KeyStoreDatabase: " +
         e.getMessage());
    }    
  }
    
  /**
   * Resets the KeyStoreDatabase. After returning from this method the
   * number of KeyEntries and CertificateEntries will be zero.
   */
  public void reset() {
    keyBase_.clear();
    certBase_.clear();
  }

  /**
   * Sets the <code>TrustVerifier</code> that shall be used to verify the X.509 certificate path and to evaluate the trust
   * state of certificates.  
   *
   * @param trustVerifier the trust verifier
   */
  public void setTrustVerifier(TrustVerifier trustVerifier) {
    trustVerifier_ = trustVerifier;
  }
   
  
  /**
   * Stores the content of this KeyStoreDatabase into a keystore. 
   * The provider may be null to use the default one. If the
   * conversion of a key, certificate or chain for the given provider
   * fails, the unconverted object is stored.
   * @param out the output stream used to store the KeyStoreDatabase as a KeyStore
   * @param password the password to use with the KeyStore.
   * @param type the type of the KeyStore
   * @param provider the provider of the KeyStore type.
   * @exception KeyStoreDatabaseException if errors occur converting the
   * KeyStoreDatabase to a KeyStore.
   * @exception NoSuchProviderException if the provider specified is not available
   * @exception NoSuchAlgorithmException if the provider does not support the KeyStore type
   * @exception IOException if writing to the supplied Stream results in an IO exception.
   */
  public void store(OutputStream out,
		    char password[], 
		    String type,
		    String provider)
    throws KeyStoreDatabaseException, NoSuchProviderException,
    NoSuchAlgorithmException, IOException {
    try {
      KeyStore ks;
      if (provider == null) {
        ks = KeyStore.getInstance(type);
      }
      else {
        ks = KeyStore.getInstance(type, provider);
      }
      // A KeyStore must be loaded before entries can be set. Loading from null creates an empty
      // store.
      ks.load(null, null);
      
      // The same entry is visited once per identifier. Setting the same alias again overwrites it,
      // so each entry is written once. Different entries with the same alias keep only the last
      // one.
      for (Enumeration keys = keyBase_.elements(); keys.hasMoreElements(); ) {
        KeyEntry entry = (KeyEntry)keys.nextElement();
        PrivateKey key = entry.getPrivateKey();
        // if the conversion fails, the unconverted key is stored
        try {
          key = (PrivateKey)ESSUtil.convertKey(key, provider);
        }
        catch(Exception e) {
          if(debug) {
            System.out.println("Error converting key:");
            e.printStackTrace();
          }
        }
        Certificate [] chain = entry.getChain();
        try {
          chain = ESSUtil.convertCertificateChain(chain, provider);
        }
        catch(Exception e) {
          if(debug) {
            System.out.println("Error converting certificate chain:");
            e.printStackTrace();
          }
        }
        String alias = entry.getAlias();
        // The fallback alias is derived from the first chain certificate, so repeated visits of
        // one entry reuse the same alias.
        if(alias == null) { alias = aliasFor(entry.getChain()[0]); }
        // Each private key is protected with the same password that protects the store.
        ks.setKeyEntry(alias, key, password, chain);
      }

      for (Enumeration certs = certBase_.elements(); certs.hasMoreElements(); ) {
        CertEntry entry = (CertEntry)certs.nextElement();
        Certificate cert = entry.getCertificate(); 
        try {
          cert= ESSUtil.convertCertificate(cert, provider);
        }
        catch(Exception e) {
          if(debug) {
            System.out.println("Error converting certificate:");
            e.printStackTrace();
          }
        }
        String alias = entry.getAlias();
        if(alias == null) { alias = aliasFor(entry.getCertificate()); }
        ks.setCertificateEntry(alias, cert);
      }
      ks.store(out, password);
    }
    catch(KeyStoreException kse) {
      throw new KeyStoreDatabaseException(kse.toString());
    }
    catch(CertificateException ce) {
      throw new KeyStoreDatabaseException(ce.toString());
    }
    
  }
    
  /**
   * Returns a string based representation of this KeyStoreDatabase with
   * additional verbose information specified.
   * @param verbose the verbosity flag
   * @return a string based representation of this KeyStoreDatabase with
   * optional detailed information.
   */
  public String toString(boolean verbose) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("This KeyStoreDatabase contains ");
    // These count identifiers, not distinct keys or certificates.
    buffer.append(keyBase_.size());    
    buffer.append(" key and ");
    buffer.append(certBase_.size());
    buffer.append(" certificate entries.");

    if (verbose) {

      buffer.append("\nKey Entries: ");
      if (keyBase_.size() != 0) {
        int count = 1;
        for (Enumeration keys = keyBase_.keys(); keys.hasMoreElements();) {
          buffer.append(
             "\n " +
             Utils.printIndented(new StringBuffer().append("[").append(count++).
                                 append("]: ").append(keys.nextElement().toString()
                                 ).toString(), false));
        }
      } else {
        buffer.append("0");
      }
      
      buffer.append("\nCertificate Entries: ");
      if (certBase_.size() != 0) {
        int count = 1;
        for (Enumeration keys = certBase_.keys(); keys.hasMoreElements();) {
          buffer.append(
             "\n " +
             Utils.printIndented(new StringBuffer().append("[").append(count++).
                                 append("]: ").append(keys.nextElement().toString()
                                 ).toString(), false));
        }
      } else {
        buffer.append("0");
      }
    }
    buffer.append("\n");
    
    return buffer.toString();
  }

  

  /**
   * Returns a string based representation.
   * @return a string based representation
   */
  public String toString() {
    return toString(false);
  }

  /**
   * This class models a key entry for the <code>KeyStoreDatabase</code>.
   */
  private static class KeyEntry {

    /** The associated private key.*/
    private PrivateKey key;

    /** The associated certificate chain.*/
    private X509Certificate [] chain;

    /** The entry alias. */
    private String alias;
    
    KeyEntry(PrivateKey key, X509Certificate [] chain, String alias) {
      this.key = key;
      this.chain = chain;
      this.alias = alias;
    }
    
    String getAlias() {
      return alias;
    }

    X509Certificate [] getChain() {
      return chain;
    }
    
    KeyAndCertificate getKeyAndCertificate() {
      return new KeyAndCertificate(key, chain);
    }
    
    PrivateKey getPrivateKey() {
      return key;
    }
  }


  /**
   * This class models a certificate entry for the <code>KeyStoreDatabase</code>.
   */
  private static class CertEntry {
    private X509Certificate certificate;
    private String alias;

    CertEntry(X509Certificate certificate, String alias) {
      this.certificate = certificate;
      this.alias = alias;
    }

    String getAlias() {
      return alias;
    }

    X509Certificate getCertificate() {
      return certificate;
    }
  }
}
