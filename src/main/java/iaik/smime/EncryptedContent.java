package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.crypto.SecretKey;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePartDataSource;

/**
 * This class is a wrapper to the &quot;enveloped-data&quot; CMS object.
 * 
 */
public class EncryptedContent
      extends SMimeContent {

   /** The internal state of a secure content. */
   EncryptionState state;


   /**
    * Create new secure message content of the specified type.
    */
   public EncryptedContent() {
      // Default type for new content; the DataSource constructor replaces it when the source has a
      // parsable type.
      contentType = new ContentType("application", SMimeParameters.subType, null);
      contentType.setParameter("name", "smime.p7m");
      // getSMimeType is called from the constructor and overridden by subclasses. Overrides must
      // therefore not depend on their own instance fields, which are not yet set here.
      setSMimeType();
   }


   /**
    * Create new secure message content of the specified type.
    * 
    * @param content
    *           the crypto content object that will be used to create a <code>SMimeContent</code> object.
    * @exception MessagingException
    *               if an error occurs.
    */
   public EncryptedContent(CryptoContent content) throws MessagingException {
      this();
      setContent(content, content.getContentType());
      setSMimeType();
   }


   /**
    * Creates a new secure message content from the specified input stream. The input stream must contain the whole
    * MIME body part.
    * 
    * @param inputStream
    *           the input stream to be used to create the SecureContent object.
    * @exception IOException
    *               if an error occurred while parsing the MIME body part.
    */
   public EncryptedContent(InputStream inputStream) throws IOException {
      // The whole body part is parsed first; its data source supplies both the CMS stream and the
      // Content-Type.
      this(new MimePartDataSource(SMimeUtil.toMimeBodyPart(inputStream)));
   }


   /**
    * Creates a new secure message content from the specified data source object. The input stream of the data source
    * must contain the whole MIME body part.
    * 
    * @param dataSource
    *           the data source object to be used to create the SecureContent object.
    * @exception IOException
    *               if an error occurred while parsing the MIME body part.
    */
   public EncryptedContent(DataSource dataSource) throws IOException {
      this();
      // createState(InputStream) is overridable, so a subclass parses into its own state type.
      state = createState(dataSource.getInputStream());
      // Kept so writeTo can copy the received bytes unchanged until an encryption setting changes.
      this.dataSource = dataSource;
      // take over the content type of the supplied data source

      try {
         // A missing or unparsable type keeps the default from this().
         contentType = new ContentType(dataSource.getContentType());
      }
      catch (Exception ex) {
      }
   }


   /**
    * Add the recipient information.
    * 
    * @param recipientInfo
    *           the recipient information.
    */
   public void addRecipient(RecipientInfo recipientInfo) {
      // Setters create an empty state on first use, so parameters can be set in any order.
      if (state == null) {
         state = createState();
      }
      state.addRecipient(recipientInfo);
      // Clearing the source makes writeTo encrypt the message anew instead of copying the received
      // bytes.
      dataSource = null;
   }


   /**
    * Adds the recipient of this enveloped message, identified by the supplied certificate and its corresponding key
    * transport algorithm.
    * 
    * @param recipientCert
    *           the recipient's certificate.
    * @param keyEncAlgorithm
    *           the algorithm used to encrypt the content encryption key.
    */
   public void addRecipient(X509Certificate recipientCert, AlgorithmID keyEncAlgorithm) {
      if (state == null) {
         state = createState();
      }
      state.addRecipient(recipientCert, keyEncAlgorithm);
      dataSource = null;
   }


   /**
    * Adds the recipient of this enveloped message, identified by the supplied certificate and its corresponding key
    * agreement algorithm.
    * 
    * @param recipientCert
    *           the recipient's certificate.
    * @param keyAgreeAlgorithm
    *           the algorithm to be used for key agreement.
    * @param keyEncAlgorithm
    *           the algorithm used to encrypt the content encryption key.
    * @param keySize
    *           the key size to be used.
    */
   public KeyPair addRecipient(X509Certificate recipientCert, AlgorithmID keyAgreeAlgorithm,
         AlgorithmID keyEncAlgorithm, int keySize) throws SMimeException {
      if (state == null) {
         state = createState();
      }
      // Cleared before the call, so the source is dropped even if adding the recipient throws.
      dataSource = null;
      return state.addRecipient(recipientCert, keyAgreeAlgorithm, keyEncAlgorithm, keySize);
   }


   /**
    * Adds the recipient of this enveloped message, using the originator's certificate chain and private key, the
    * recipient's certificate, and the key agreement and key encryption algorithms.
    * 
    * @param originatorChain
    *           the originator's certificate chain.
    * @param originatorPrivateKey
    *           the originator's private key.
    * @param recipientCert
    *           the recipient's certificate.
    * @param keyAgreeAlgorithm
    *           the algorithm to be used for key agreement.
    * @param keyEncAlgorithm
    *           the algorithm used to encrypt the content encryption key.
    * @param keySize
    *           the key size to be used.
    */
   public KeyPair addRecipient(X509Certificate[] originatorChain, PrivateKey originatorPrivateKey,
         X509Certificate recipientCert, AlgorithmID keyAgreeAlgorithm, AlgorithmID keyEncAlgorithm,
         int keySize) throws SMimeException {
      if (state == null) {
         state = createState();
      }
      dataSource = null;
      return state.addRecipient(originatorChain, originatorPrivateKey, recipientCert, keyAgreeAlgorithm,
            keyEncAlgorithm, keySize);

   }


   /**
    * Creates a new encryption state wrapper.
    * 
    * @return an EncryptionState object matching the content type of this secure message.
    */
   EncryptionState createState() {
      return new EncryptionStateImpl(new SMimeEncrypted());
   }


   /**
    * Creates a new encryption state wrapper from the specified input stream.
    * 
    * @param inputStream
    *           the input stream from which the encryption state will be constructed.
    * @return an EncryptionState object matching the content type of this secure message.
    * @exception IOException
    *               if an error occurred while parsing the input stream.
    */
   EncryptionState createState(InputStream inputStream) throws IOException {
      return new EncryptionStateImpl(new SMimeEncrypted(inputStream));
   }


   /**
    * Use the supplied key to decrypt the content encryption key.
    * 
    * @param keyInfo
    *           the encryption key.
    * @param index
    *           the index of the recipient information object that is to be unwrapped.
    * @return the unwrapped <code>SecretKey</code>.
    * @exception SMimeException
    *               if an error occured.
    * @exception InvalidKeyException
    *               if the supplied key cannot be used to decrypt the content encryption key.
    */
   public SecretKey decryptSymmetricKey(Key keyInfo, int index)
         throws SMimeException, InvalidKeyException {
      // Decrypting needs a parsed or configured state. Without one this fails with SMimeException
      // rather than a NullPointerException.
      if (state == null) {
         throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
      }
      return state.decryptSymmetricKey(keyInfo, index);
   }


   /**
    * Use the supplied key to decrypt the content encryption key.
    * 
    * @param keyInfo
    *           the encryption key.
    * @param id
    *           <code>KeyIdentifier</code> of the recipient for whom the supplied key is to be used.
    * @return the unwrapped <code>SecretKey</code>.
    * @exception SMimeException
    *               if an error occured.
    * @exception InvalidKeyException
    *               if the supplied key cannot be used to decrypt the content encryption key.
    */
   public SecretKey decryptSymmetricKey(Key keyInfo, KeyIdentifier id)
         throws SMimeException, InvalidKeyException {
      if (state == null) {
         throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
      }
      return state.decryptSymmetricKey(keyInfo, id);
   }


   /**
    * Use the supplied key to decrypt the content encryption key.
    * 
    * @param keyInfo
    *           the encryption key.
    * @param id
    *           recipient certificate identifying the recipient for whom the supplied key is to be used.
    * @return the unwrapped <code>SecretKey</code>.
    * @exception SMimeException
    *               if an error occured.
    * @exception InvalidKeyException
    *               if the supplied key cannot be used to decrypt the content encryption key.
    */
   public SecretKey decryptSymmetricKey(Key keyInfo, X509Certificate id)
         throws SMimeException, InvalidKeyException {
      if (state == null) {
         throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
      }
      return state.decryptSymmetricKey(keyInfo, id);
   }


   /**
    * Decrypt this message and return an input stream to the decrypted content stream.
    * 
    * @return an decrypted input stream.
    * @exception IOException
    *               if an error occured.
    */
   public InputStream getContentInputStream() throws IOException {
      InputStream inputStream = null;

      // Without a data handler the state must exist; the decrypted stream comes straight from it.
      if (dataHandler == null) {
         // get the decrypt component to deliver the input stream
         inputStream = state.getContentStream();
      }
      else {
         if (message == null) {
            throw new NullPointerException("No message to read!");
         }

         // if the dataHandler and the message exist, the content object was
         // constructed from an existing MimeBodyPart or a MimeMessage.
         //
         // So get the input stream from the internal MimeMessage object.
         PipedOutputStream posTmp = null;
         // The writer thread fills the pipe while the caller reads it, so reading and writing do
         // not share one thread.
         MessageWriterThread mwt = null;
         try {
            posTmp = new PipedOutputStream();
            inputStream = new PipedInputStream(posTmp);

            // send the message data
            mwt = new MessageWriterThread(message, posTmp);
            mwt.start();
         }
         finally {
            // Only an error the thread has already recorded at this moment is reported.
            if (mwt != null) {
               Throwable mwte = mwt.getError();
               if (mwte != null) {
                  throw new IOException(
                        new StringBuffer("Error reading content: ").append(mwte.toString())
                              .toString());
               }
            }
         }
      }

      return inputStream;
   }


   /**
    * Get the data handler of this MIME part.
    * 
    * @return the data handler object that contains the data of this MIME part.
    * @exception MessagingException
    *               if an error occurs while decryption or if another error occurs.
    */
   public DataHandler getDataHandler() throws MessagingException {
      if (dataHandler == null) {
         if (state != null) {
            // get the decrypted content from the state
            InputStream is = state.getContentStream();

            // Without a content stream, null is returned and no handler is cached.
            if (is != null) {
               is = new BufferedInputStream(is);

               if (SMimeParameters.isCanonicalize()) {
                  // if we have a canonicalization requirement we must canonicalize
                  // the decrypted stream.
                  try {
                     is = SMimeUtil.canonicalize(is);
                  }
                  catch (IOException ex) {
                     throw new MessagingException(ex.toString());
                  }
               }
               // create new dataHandler object and return it
               message = new MimeMessage(null, is);
               // The message and handler are cached, so decryption runs only on the first call.
               dataHandler = message.getDataHandler();
               SMimeParameters.setDataHandlerCommandMap(dataHandler);
            }
         }
      }

      return dataHandler;
   }


   /**
    * Returns the AlgorithmID of the content encryption algorithm.
    * 
    * @return the AlgorithmID.
    */
   public AlgorithmID getEncryptionAlgorithm() {
      AlgorithmID algorithm = null;
      if (state != null) {
         // Null when there is no state or the state has no content info.
         EncryptedContentInfoStream encryptedContentInfo = state
               .getEncryptedContentInfoStream();
         if (encryptedContentInfo != null) {
            algorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
         }
      }
      return algorithm;
   }


   /**
    * Retrieves the originator information field available in the CMS object.
    * 
    * @return the originator information field element.
    */
   public OriginatorInfo getOriginatorInfo() {
      OriginatorInfo ret = null;
      if (state != null) {
         ret = state.getOriginatorInfo();
      }
      return ret;
   }


   /**
    * Returns the index of the recipient information object constructed for the supplied recipient certificate. If
    * there is no matching recipient information object to the supplied certificate, -1 is returned.
    * 
    * @param id
    *           recipient certificate.
    * @return index of the recipient information object constructed for the supplied recipient certificate, or -1 if
    *         no matching recipient information can be found.
    */
   public int getRecipientInfoIndex(X509Certificate id) {
      int index = -1;
      if (state != null) {
         index = state.getRecipientInfoIndex(id);
      }
      return index;
   }


   /**
    * Returns the <code>RecipientInfos</code> attached to the enveloped message.
    * 
    * @return the recipient information list.
    */
   public RecipientInfo[] getRecipientInfos() {
      RecipientInfo[] recipientInfos = null;
      if (state != null) {
         recipientInfos = state.getRecipientInfos();
      }
      else {
         // Without a state an empty array is returned, never null; with one, whatever the state
         // returns.
         recipientInfos = new RecipientInfo[0];
      }

      return recipientInfos;
   }


   /**
    * Get the smime-type parameter value of this CMS object.
    * 
    * @return The S/MIME type represented by the actual object
    */
   public String getSMimeType() {
      return "enveloped-data";
   }


   /**
    * Sets the content encryption algorithm and the key size to be used.
    * 
    * @param contentEncAlg
    *           the AlgorithmID of the content encryption algorithm.
    * @param keySize
    *           the required key size.
    * @exception NoSuchAlgorithmException
    *               if the specified algorithm is not supported by the security provider.
    * @see iaik.asn1.structures.AlgorithmID
    */
   public void setEncryptionAlgorithm(AlgorithmID contentEncAlg, int keySize)
         throws NoSuchAlgorithmException {
      if (state == null) {
         state = createState();
      }
      state.setEncryptionAlgorithm(contentEncAlg, keySize, null);
      // Clearing the source makes writeTo encrypt anew with the new algorithm.
      dataSource = null;

   }


   /**
    * Use the supplied secret key to encrypt message.
    * 
    * @param contentEncAlg
    *           the AlgorithmID of the content encryption algorithm.
    * @param secretKey
    *           the secret key.
    * @exception NoSuchAlgorithmException
    *               if the specified algorithm is not supported by the security provider.
    * @see javax.crypto.SecretKey
    * @see iaik.asn1.structures.AlgorithmID
    */
   public void setEncryptionAlgorithm(AlgorithmID contentEncAlg, SecretKey secretKey)
         throws NoSuchAlgorithmException {
      if (state == null) {
         state = createState();
      }
      state.setEncryptionAlgorithm(contentEncAlg, secretKey, null);
      dataSource = null;

   }


   /**
    * Set the MIME headers of this MIME part. The <code>Content-Disposition</code> will be attachment. The
    * <code>Content-Transfer-Encoding</code> will be <code>base64</code>.
    * 
    * @param part
    *           the <code>MimePart</code> that will be formated.
    */
   public void setHeaders(Part part) {
      try {
         part.setDisposition("attachment");
         part.setFileName("smime.p7m");

         part.setHeader("Content-Transfer-Encoding", "base64");
      }
      catch (MessagingException ex) {
         throw new InternalErrorException(ex);
      }
   }


   /**
    * Sets up the originator information field available in the CMS object.
    * 
    * @param originatorInfo
    *           the originator information field element.
    */
   public void setOriginatorInfo(OriginatorInfo originatorInfo) { // set the optional originator info field
      // Unlike the recipient and algorithm setters, this leaves dataSource set, so a parsed object
      // still writes its received bytes unchanged.
      if (state == null) {
         state = createState();
      }
      state.setOriginatorInfo(originatorInfo);
   }


   /**
    * Sets the recipient information objects from the supplied list.
    * 
    * @param recipientInfos
    *           the recipient information list.
    * @see iaik.cms.RecipientInfo
    */
   public void setRecipients(RecipientInfo[] recipientInfos) {
      if (state == null) {
         state = createState();
      }
      state.setRecipients(recipientInfos);
      dataSource = null;
   }


   /**
    * Sets the right smime-type parameter for the Content-Type MIME field depending on the dynamic type of this object.
    */
   public void setSMimeType() {
      // Called from the constructors; the value follows the dynamic type through getSMimeType.
      contentType.setParameter("smime-type", getSMimeType());
   }


   /**
    * Use the supplied key to construct the decryption cipher.
    * 
    * @param key
    *           the key to be used for the content decryption cipher.
    * @exception NoSuchAlgorithmException
    *               if the according ciper cannot be created.
    * @exception InvalidKeyException
    *               if the key and the algorithm of the key does not match.
    */
   public void setupCipher(Key key) throws SMimeException, NoSuchAlgorithmException,
         InvalidKeyException {
      if (state == null) {
         throw new SMimeException("Cannot setup cipher; no EnvelopedData included");
      }
      // InvalidKeyException passes through unchanged, so a wrong key can be told apart. Every
      // other failure, NoSuchAlgorithmException included, becomes an SMimeException carrying only
      // its text.
      try {
         state.setupCipher(key);
      }
      catch (InvalidKeyException ex) {
         throw ex;
      }
      catch (Exception ex) {
         throw new SMimeException(
               new StringBuffer("Cipher setup error: ").append(ex.toString()).toString());
      }
   }


   /**
    * Write the encrypted MIME part into the supplied output stream.
    * 
    * @param os
    *           the output stream to which we want to write the data.
    * @exception MessagingException
    *               if an error occurred while encryption.
    * @exception IOException
    *               if an error occurred while writing to the output stream.
    */
   public void writeTo(OutputStream os) throws IOException, MessagingException {
      InputStream is = null;
      // With a source, the received bytes are copied unchanged and nothing is encrypted.
      if (dataSource != null) {
         is = dataSource.getInputStream();
         if (is != null) {
            try {
               Utils.copyStream(is, os, new byte[8192]);
               return;
            }
            finally {
               // Closed even if the copy fails.
               if (is != null) {
                  try {
                     is.close();
                  }
                  catch (IOException ex) {
                  }
               }
            }
         }
      }

      // Otherwise the content must be available as a message to encrypt.
      if ((dataHandler == null) || (message == null)) {
         throw new NullPointerException(
               new StringBuffer(
                     "Cannot send message! No content data available!").toString());
      }

      if (state == null) {
         throw new NullPointerException(
               new StringBuffer(
                     "Cannot encrypt message! Missing encryption information (algorithm, recipientInfo...)")
                     .toString());
      }

      try {
         // Prepared before the writer thread starts, so a setup failure leaves no thread behind.
         state.prepareEncryption();
      }
      catch (NoSuchAlgorithmException ex) {
         throw new MessagingException(
               new StringBuffer(
                     "Cannot encrypt message; cipher setup error: ").append(
                     ex.toString()).toString());
      }

      PipedOutputStream posTmp = new PipedOutputStream();
      is = new PipedInputStream(posTmp);
      // The writer thread fills the pipe while this thread encrypts from it. Doing both on one
      // thread could block forever once the pipe buffer is full.
      MessageWriterThread mwt = new MessageWriterThread(message, posTmp);

      // send the message data
      mwt.start();
      try {
         state.setInputStream(is);
         state.writeTo(os, blockSize);
      }
      catch (Exception ex) {
         throw new MessagingException(ex.toString());
      }
      finally {
         // Closing the read end lets a writer thread still blocked on the pipe end.
         if (is != null) {
            try {
               is.close();
            }
            catch (IOException ioe) {
            }
         }
         if (mwt != null) {
            Throwable mwte = mwt.getError();
            // A thread error thrown here replaces any exception from the try block.
            if (mwte != null) {
               throw new MessagingException(mwte.toString());
            }
         }
      }
   }
}
