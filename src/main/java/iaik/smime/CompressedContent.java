package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DebugCMS;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * This class is a wrapper to the &quot;compressed-data&quot; CMS object.
 * 
 */
public class CompressedContent
      extends SMimeContent {

   private static boolean debug = false;

   static {
      // Debug output needs both the local default and DebugCMS debug mode; the local default is
      // false.
      debug = DebugCMS.getDebugMode() && debug;
   }


   /**
    * Null until setCompressionAlgorithm or the DataSource constructor runs. Reading content
    * without a data handler requires it.
    */
   private SMimeCompressedData compressionState;


   /**
    * Create new secure message content of the specified type.
    */
   public CompressedContent() {
      // Default type for new content; the DataSource constructor replaces it when the source has a
      // parsable type.
      contentType = new ContentType("application", SMimeParameters.subType, null);
      contentType.setParameter("smime-type", "compressed-data");
      contentType.setParameter("name", "smime.p7z");
   }


   /**
    * Create new secure message content of the specified type.
    * 
    * @param content
    *           the crypto content object that will be used to create a <code>SMimeContent</code> object.
    * @exception MessagingException
    *               if an error occurs.
    */
   public CompressedContent(CryptoContent content) throws MessagingException {
      this();
      setContent(content, content.getContentType());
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
   public CompressedContent(DataSource dataSource) throws IOException {
      this();

      try {
         // Any parsing failure becomes an IOException carrying only its text.
         compressionState = new SMimeCompressedData(dataSource.getInputStream());
      }
      catch (Exception ex) {
         throw new IOException(
               new StringBuffer("Error parsing compressed content: ").append(ex.toString())
                     .toString());
      }

      // Keeping the source lets writeTo copy the original bytes instead of compressing again.
      this.dataSource = dataSource;

      // take over the content type of the supplied data source
      try {
         contentType = new ContentType(dataSource.getContentType());
      }
      catch (Exception ex) {
      }
   }


   /**
    * Returns the compression algorithm. If this is a newly compressed object, the supplied algorithm will be returned.
    * If this message has been unwrapped from a CMS message, the algorithm read from the CMS content is returned.
    * 
    * @return the compression algorithm.
    */
   public AlgorithmID getCompressionAlgorithm() {
      AlgorithmID compressionAlgorithm = null;
      if (compressionState != null) {
         compressionAlgorithm = compressionState.getCompressionAlgorithm();
      }
      return compressionAlgorithm;
   }


   /**
    * Uncompress this message and return an input stream to the uncompressed <code>MimePart</code>.
    * 
    * @return an uncompressed input stream.
    * @exception IOException
    *               if an error occured while getting the inflater input stream.
    * @see java.io.InputStream
    */
   public InputStream getContentInputStream() throws IOException {
      InputStream inputStream;
      MessageWriterThread mwt = null;

      // A parsed object returns the decompressed stream. Once a message exists, it is serialized
      // into a pipe by a writer thread.
      if (dataHandler == null) {
         try {
            inputStream = compressionState.getInputStream();
         }
         catch (NoSuchAlgorithmException nsae) {
            throw new IOException(
                  new StringBuffer(
                        "Cannot setup compression engine for content stream decompression: ")
                        .append(nsae.toString()).toString());
         }
      }
      else {
         if (message == null) {
            throw new NullPointerException("No message to read!");
         }

         PipedOutputStream posTmp = null;
         try {
            posTmp = new PipedOutputStream();
            inputStream = new PipedInputStream(posTmp);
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
    *               if an error occurs while decompression or if another error occurs.
    */
   public DataHandler getDataHandler() throws MessagingException {
      if (dataHandler == null) {
         if (compressionState != null) {
            try {
               InputStream is = new BufferedInputStream(compressionState.getInputStream());

               if (is != null) {
                  // Canonicalization happens before the stream is parsed as a MIME message, when
                  // required globally.
                  if (SMimeParameters.isCanonicalize()) {
                     try {
                        is = SMimeUtil.canonicalize(is);
                     }
                     catch (IOException ex) {
                        throw new MessagingException(ex.toString());
                     }
                  }

                  // The message and handler are cached, so decompression runs only on the first
                  // call.
                  message = new MimeMessage(null, is);
                  dataHandler = message.getDataHandler();
                  SMimeParameters.setDataHandlerCommandMap(dataHandler);
               }
            }
            catch (NoSuchAlgorithmException nsae) {
               throw new MessagingException(new StringBuffer(
                     "Cannot setup compression engine for content stream decompression: ")
                     .append(nsae.toString()).toString());
            }
            catch (IOException ex) {
               throw new MessagingException(ex.toString());
            }
         }
      }

      return dataHandler;
   }


   /**
    * Get the smime-type parameter value of this CMS object.
    * 
    * @return The S/MIME type represented by the actual object
    */
   public String getSMimeType() {
      return "compressed-data";
   }


   /**
    * Set the compression algorithm. The algorithm is only taken over if no compression state exists yet.
    * 
    * @param compressionAlgorithm
    *           the <code>AlgorithmID</code> of the compression algorithm.
    * @exception NoSuchAlgorithmException
    *               if the algorithm is not supported.
    * @see iaik.asn1.structures.AlgorithmID
    */
   public void setCompressionAlgorithm(AlgorithmID compressionAlgorithm)
         throws NoSuchAlgorithmException {
      // An existing state, e.g. from parsing, keeps its algorithm and the argument is ignored.
      if (compressionState == null) {
         compressionState = new SMimeCompressedData();
         compressionState.setCompressionAlgorithm(compressionAlgorithm);
      }
      // Cleared in every case, so writeTo compresses the message anew instead of copying the
      // source.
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
         part.setFileName("smime.p7z");

         part.setHeader("Content-Transfer-Encoding", "base64");
      }
      catch (MessagingException ex) {
         throw new InternalErrorException(ex);
      }
   }


   /**
    * Write the compressed MIME part into the supplied output stream.
    * 
    * @param os
    *           the output stream to which we want to write the data.
    * @exception MessagingException
    *               if an error occurred while compression.
    * @exception IOException
    *               if an error occurred while writing to the output stream.
    */
   public void writeTo(OutputStream os) throws IOException, MessagingException {
      InputStream is = null;
      // With a source, the bytes are copied unchanged and the method returns. The finally closes
      // the stream even if the copy fails.
      if (dataSource != null) {
         is = dataSource.getInputStream();

         if (is != null) {
            try {
               Utils.copyStream(is, os, new byte[8192]);
               return;
            }
            finally {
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

      // Otherwise the content must be available as a message to compress.
      if ((dataHandler == null) || (message == null)) {
         throw new NullPointerException(
               new StringBuffer(
                     "Cannot send message! No content data available!").toString());
      }

      if (compressionState == null) {
         throw new NullPointerException(
               "Cannot compress message! No compression algorithm set!");
      }

      // provide the input stream of the message to the compressed output stream
      PipedOutputStream posTmp = new PipedOutputStream();
      is = new PipedInputStream(posTmp);
      // The writer thread fills the pipe while this thread reads it. Doing both on one thread
      // could block forever once the pipe buffer is full.
      MessageWriterThread mwt = new MessageWriterThread(message, posTmp);

      // send the message data
      mwt.start();
      try {
         compressionState.setInputStream(is);
         compressionState.writeTo(os, blockSize);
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
            // A thread error thrown here replaces any exception from the try block.
            Throwable mwte = mwt.getError();
            if (mwte != null) {
               throw new MessagingException(mwte.toString());
            }
         }
      }
   }
}
