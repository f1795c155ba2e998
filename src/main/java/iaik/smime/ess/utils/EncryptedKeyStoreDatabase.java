package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;
import iaik.cms.Utils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

  /**
   * An extended KeyDatabase for the ESS
   * implementation.  It maintains a set of keys and corresponding certificates
   * from a <code>java.security.KeyStore</code>.  Supported Identifiers are
   * <code>IssuerAndSerialNumber</code>, <code>SubjectKeyID</code> and
   * <code>RecipientKeyIdentifier</code>.
   * 
   */
  public class EncryptedKeyStoreDatabase 
    implements KeyDatabase
  {

    /**
     * Debug flag.
     */
    private static boolean debug = false;

    /**
     * Maps IssuerAndSerialNumber, SubjectKeyID and RecipientKeyIdentifier
     * objects to the aliases of the key entries.
     */
    private Hashtable keyEntries = new Hashtable(20);

    /**
     * Maps IssuerAndSerialNumber, SubjectKeyID and RecipientKeyIdentifier
     * objects to the aliases of the certificate entries.
     */
    private Hashtable certEntries = new Hashtable(20);

    /**
     * The underlying KeyStore; null if this database is not initialized.
     */
    private KeyStore keyStore;

    /**
     * Static inititalizer 
     */
    static {
      // Debug output needs both this class's flag and the global CMS debug mode; the global mode
      // alone never turns it on.
      debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * Adds an entry to either the key or the certiticate base.
     * @param isKeyEntry true if the key base is the target of this operation.
     * @param cert the certificate 
     * @param alias the key alias
     */
    private void addEntry(boolean isKeyEntry, X509Certificate cert,
                          String alias) {
      IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert);
      SubjectKeyID skid = null;
      try {
        // A certificate without the SubjectKeyIdentifier extension is still indexed, but only by
        // issuer and serial number.
        skid = new SubjectKeyID(cert);
      } catch (X509ExtensionException e) {
      }

      RecipientKeyIdentifier rki = null;
      try {
        if (skid != null) {
          boolean [] keyUsage = cert.getKeyUsage();
          // Index 4 of getKeyUsage() is the keyAgreement bit in X.509 KeyUsage order. A
          // RecipientKeyIdentifier is added only for key-agreement certificates that also carry a
          // subject key identifier. A shorter array throws inside the try, so rki stays null.
          if ((keyUsage != null) && (keyUsage[4])) {
            rki = new RecipientKeyIdentifier(skid);
          }
        }
      } catch (Exception e) {}

      // The same alias goes in under one to three identifiers. Any of them finds the entry, and a
      // later certificate with an equal identifier replaces the earlier mapping.
      if (isKeyEntry) {
        keyEntries.put(iasn, alias);
        if (skid != null) {
          keyEntries.put(skid, alias);
          if (rki != null) {
            keyEntries.put(rki, alias);
          }
        }        
      } 
      else {
        certEntries.put(iasn, alias);
        if (skid != null) {
          certEntries.put(skid, alias);
          if (rki != null) {
            certEntries.put(rki, alias);
          }
        }
      }
    }

    /**
     * Returns the certificate with the submitted
     * identifier.  In every case the <code>KeyDatabase</code> looks also
     * for entries with <code>RecipientKeyIdentifier</code> object, if a
     * <code>SubjectKeyID</code> object was submitted!<br>
     * Returns null if no match is found.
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
     * Returns null if no matching certificate is found.
     *
     * <p><b>Override this method, if you want to use other identifiers
     * than IssuerAndSerialnumber, SubjectKeyID or
     * RecipientKeyIdentifier types!</b>
     *
     * <p><b>Override this method, if you want to use other criteria
     * than CertificateIdentifier matching!</b>
     *
     * @param certID the identifier of the requested certificate
     * @return the X509Certificate chain or null if no match is found
     *
     * @exception KeyStoreDatabaseException if the DBS encounters a problem
     */
    public X509Certificate[] getCertificateChain
      (CertificateIdentifier certID)
      throws KeyStoreDatabaseException
    {
      if (keyStore == null) {
        throw new IllegalStateException
          ("KeyStoreDatabase not initialized yet!");
      }
      KeyStoreDatabase.checkIdentifier(certID);
      
      // Try to find key entry.
      X509Certificate [] chain = null;
      Certificate [] storedChain = null;
            
      // Key entries take precedence. A certificate entry is looked up only when no key entry
      // matches, and it yields a one-element chain.
      String alias = (String)keyEntries.get(certID);
      try {
        if (alias != null) {          
          storedChain = keyStore.getCertificateChain(alias);
        } 
        else {
          alias = (String)certEntries.get(certID);
          if (alias != null) {
            storedChain = new Certificate [] {keyStore.getCertificate(alias)};
          }
        }
        if (storedChain != null) {
          chain = Util.convertCertificateChain(storedChain);
        }
      } catch (Exception e) {
        // Every store or conversion failure is reported as a KeyStoreDatabaseException carrying
        // only the cause's text.
        throw new KeyStoreDatabaseException(e.toString());
      }
      return chain;
    }

    /**
     * Asks for the password using a Password Prompt Dialog and returns the 
     * key of the KeyEntry with the submitted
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

      // The password is requested before any lookup, so the user is prompted even when no key
      // entry matches.
      char [] password = promptPassword();
      // A cancelled prompt is an error here, not a null result, so callers can tell it apart from
      // "no such key".
      if (password == null) {
        throw new KeyStoreDatabaseException
          ("Need password for decrypting private key!");
      }

      return getKey(keyID, password);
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
     * @param password the password to decrypt the private key.
     * @return the Key object or null if no match is found
     *
     * @exception KeyStoreDatabaseException if the DBS encounters a problem
     */
    public Key getKey(KeyIdentifier keyID, char [] password)
      throws KeyStoreDatabaseException
    {
      if (!(keyID instanceof CertificateIdentifier)) {
        throw new KeyStoreDatabaseException
          ("keyID must be a CertificateIdentifier!");
      }
      KeyStoreDatabase.checkIdentifier((CertificateIdentifier)keyID);

      // find the KeyEntry to the submitted KeyIdentifier
      PrivateKey key = null;
      String alias = (String)keyEntries.get(keyID);
      if (alias != null) {
        try {
          Key entryKey = keyStore.getKey(alias, password);
          // Non-private key entries, such as secret keys, give null just as a miss does.
          if (entryKey instanceof PrivateKey) {
            key =  (PrivateKey)entryKey;
          } 
        } catch (Exception e) {
          throw new KeyStoreDatabaseException(e.toString());
        }
      }

      return key;
    }

    /**
     * Returns the number of identifier entries in the certificate base.
     * @return the number of certificate entries
     */
    public int getNumberOfCertificateEntries() {
      // This counts identifiers, not certificates. One certificate with a subject key identifier
      // and the keyAgreement bit counts 3.
      return certEntries.size();
    }

    /**
     * Returns the number of identifier entries in the key base.
     * @return the number of entries
     */
    public int getNumberOfKeyEntries() {
      return keyEntries.size();
    }

    /**
     * Returns the number of entries in the Keystore.
     * @return the number of entries.
     */
    public int getSize() throws KeyStoreException {
      return keyStore.size();
    }

    /**
     * Initilizes the KeyStoreDatabase from the specified KeyStore.  The type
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
    // This local shadows the field. The field is set only by init(KeyStore, char[]) after every
    // alias has been indexed.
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
      // Stream errors pass through unchanged. KeyStore.load also reports a wrong password as an
      // IOException, so callers see that here too.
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
    // Clearing first sets the field to null. If indexing then fails, the database stays
    // uninitialized and may hold part of the new entries.
    reset();
    Certificate [] chain;
    
    try {
      for (Enumeration aliases = keyStore.aliases();
           aliases.hasMoreElements(); ) {
        String alias = (String)aliases.nextElement();
        if (keyStore.isKeyEntry(alias)) {
          chain= keyStore.getCertificateChain(alias);
          // Key entries without a certificate chain are skipped silently, because the lookup
          // identifiers come from the first certificate.
          if ((chain != null) && (chain.length > 0)) {
            addEntry(true,
                     (X509Certificate)Util.convertCertificate(chain[0]),
                     alias);
          }
        }
        
        else {
          Certificate cert = keyStore.getCertificate(alias);
          if (cert != null) {
            addEntry(false, (X509Certificate)Util.convertCertificate(cert),
                     alias);
          }
        }
      }
    } catch (Exception e) {
      throw new KeyStoreDatabaseException
        ("Error in initializing KeyStoreDatabase: " +
         e.getMessage());
    }
    
    // Assigned only after every alias was indexed. Lookups before this point throw
    // IllegalStateException.
    this.keyStore = keyStore;
  }

  /**
   * Prompts the user to enter a password.  This method is invoked
   * whenever a password is needed.  If the user has a certain way to
   * cache the passwords, then it might be useful to override this method.
   * Returns null if the user cancels the password query.
   * @return the password
   */
  protected char [] promptPassword() 
  {
    PasswordDialog dialog = new PasswordDialog("KeyStore password");
    dialog.setVisible(true);

    return dialog.getPassword();
  }
    
  /**
   * Resets the KeyStoreDatabase. After returning from this method the
   * number of KeyEntries and CertificateEntries will be zero.
   */
  public void reset() {
    keyEntries.clear();
    certEntries.clear();
    keyStore = null;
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
    // These are identifier counts, so one stored certificate can contribute up to three.
    buffer.append(keyEntries.size());    
    buffer.append(" key and ");
    buffer.append(certEntries.size());
    buffer.append(" certificate entries.");
    if (verbose) {

      buffer.append("\nKey Entries: ");
      if (keyEntries.size() != 0) {
        for (Enumeration keys = keyEntries.keys(); keys.hasMoreElements();) {
          buffer.append(
             "\n " +
             Utils.printIndented(keys.nextElement().toString(), false));
        }
      } else {
        buffer.append("0");
      }
      
      buffer.append("\nCertificate Entries:\n");
      if (certEntries.size() != 0) {
        for (Enumeration keys = certEntries.keys(); keys.hasMoreElements();) {
          buffer.append(
             "\n " +
             Utils.printIndented(keys.nextElement().toString(), false));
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

}
