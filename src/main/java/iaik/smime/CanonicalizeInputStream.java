package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * This class is a container to content data contained in a MIME body part. The main reason for its existence is to
 * remove the delimiter and the canonicalization of the file content when reading multipart objects.
 * 
 */
public class CanonicalizeInputStream
      extends FilterInputStream {

   /**
    * Line ending used for every line break while canonicalizing.
    */
   private static final byte[] CRLF = { 0x0D, 0x0A };


   /**
    * Break to put before the next line; null when the last line read had no terminator, so nothing
    * is added.
    */
   private byte[] lineDelimiter;
   /** The delimiter that separates the contents of the next part. */
   private String delimiter;
   /** The delimiter that separates the contents of the multiple parts. */
   private String boundary;
   /** Indicates end of stream. */
   private boolean endReached;
   /** Indicates that the stream has been closed. */
   private boolean closed;
   /** Indicates that the first line has not been read. */
   private boolean firstLine = true;
   /** Indicates that incoming data is to be canonicalized. */
   private boolean canonicalize = true;
   /** Indicates that the data is neither delimited nor canonicalized. */
   private boolean binary = false;
   /** Temporary buffer. */
   private byte[] buffer = new byte[2048];
   /** The offset of valid data in the internal buffer. */
   private int bufferOffset;
   /** The number of bytes in the internal buffer. */
   private int bufferCount;


   /**
    * Constructor taking the input stream and the boundary value.
    * 
    * @param in
    *           the input stream to be used.
    * @param boundary
    *           the boundary string that separates this part from the next and/or previous part.
    */
   public CanonicalizeInputStream(LineInputStream in, String boundary) {
      super(in);
      // A line equal to this ends the stream, e.g. "--abc" for boundary "abc". Only an exact match
      // counts.
      this.delimiter = new StringBuffer("--").append(boundary).toString();
      lineDelimiter = CRLF;
   }


   /**
    * Appends a line in the buffer.
    * 
    * @param line
    *           the line that will be appended to the buffer.
    */
   private void appendToBuffer(byte[] line) {
      // An empty buffer restarts at offset 0, so the space already read is reused.
      if (bufferCount == 0) {
         bufferOffset = 0;
      }

      int length = line.length;

      // Growth keeps the data at the same offset. For example, a 2048-byte buffer receiving a
      // 100-byte line grows to 4296 bytes.
      if ((bufferOffset + bufferCount + length) > buffer.length) {
         byte[] newBuffer = new byte[2 * (buffer.length + length)];
         System.arraycopy(buffer, bufferOffset, newBuffer, bufferOffset, bufferCount);
         buffer = newBuffer;
      }

      int newOffset = bufferOffset + bufferCount;
      System.arraycopy(line, 0, buffer, newOffset, length);
      bufferCount += length;
   }


   /**
    * Returns the number of bytes that can be read from this input stream without blocking.
    * 
    * @return the number of bytes that can be read from this input stream without blocking.
    * @exception IOException
    *               if an error occurs.
    */
   public int available() throws IOException {
      int ret = 0;
      if (!closed) {
         if (bufferCount > 0) {
            ret = bufferCount;
         }
         else {
            // Fills only while the underlying stream reports bytes, so 0 can be returned before
            // the end.
            while ((!endReached) && (bufferCount <= 0) && (in.available() > 0)) {
               fillBuffer();
            }
            ret = bufferCount;
         }
      }
      return ret;
   }


   /**
    * Closes this input stream and releases any system resources associated with the stream.
    * <p>
    * 
    * The <code>close</code> method of <code>FilterInputStream</code> calls the close method of its underlying input
    * stream.
    * 
    * @exception IOException
    *               if an I/O error occurs.
    * @see java.io.FilterInputStream#in
    */
   public void close() throws IOException {
      closed = true;
      in.close();
      buffer = null;
   }


   /**
    * Extract the boundary value out of the Content-Type MIME header field value.
    * 
    * @param s
    *           the Content-Type MIME field value.
    * @return the extracted boundary value.
    */
   private String parseBoundary(String s) {
      // Takes everything after the first "boundary=" as written. Quotes are removed only when
      // present at both ends, and "--" is prefixed, so boundary="xyz" yields "--xyz".
      String boundaryStr = s.substring(s.toLowerCase().indexOf("boundary=") + 9).trim();
      if (boundaryStr.startsWith("\"") && boundaryStr.endsWith("\"")) {
         return new StringBuffer("--").append(boundaryStr.substring(1, boundaryStr.length() - 1))
               .toString();
      }

      return new StringBuffer("--").append(boundaryStr).toString();
   }


   /**
    * This is a dummy method. Currently mark/reset is not supported.
    * 
    * @param readlimit
    *           the number of bytes to stay valid.
    */
   public void mark(int readlimit) {
   }


   /**
    * Tests if this input stream supports the <code>mark</code> and <code>reset</code> methods. The
    * <code>markSupported</code> method of <code>CanonicalizeInputStream</code> always returns false.
    * 
    * @return <code>false</code>, since this class does not support marks.
    */
   public boolean markSupported() {
      return false;
   }


   /**
    * Reads the next byte of data from this input stream. The value byte is returned as an <code>int</code> in the
    * range <code>0</code> to <code>255</code>. If no byte is available because the end of the stream has been
    * reached, the value <code>-1</code> is returned. This method blocks until input data is available, the end of the
    * stream is detected, or an exception is thrown.
    * <p>
    * 
    * This method returns the next buffered byte in the MIME stream.
    * 
    * @return the next buffered byte of the MIME stream, or -1 if the end of the stream is reached.
    * @exception IOException
    *               if an I/O error occurs.
    */
   public int read() throws IOException {
      if (closed) {
         return -1;
      }
      int c;
      byte[] b = new byte[1];
      do {
         // read(byte[],int,int) returns -1 at the end, so the loop ends on data or on end of
         // stream.
         c = read(b, 0, 1);
      } // read at least one byte
      while (c == 0);
      return (c > 0) ? ((int) b[0] & 0xff) : c;
   }


   /**
    * Reads data from this input stream into an array of bytes. This method blocks until some input is available. The
    * number of bytes actually read is returned as an integer. This method blocks until input data is available, end
    * of the stream is detected, or an exception is thrown.
    * <p>
    * 
    * This method returns a MIME headerline or a chunk of one of the body parts reserved for the same.
    * 
    * @param b
    *           the buffer into which the data is read.
    * @param off
    *           the start offset of the data.
    * @param len
    *           the maximum number of bytes read.
    * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the end
    *         of the stream has been reached.
    * @exception IOException
    *               if an I/O error occurs.
    */
   public int read(byte b[], int off, int len) throws IOException {
      if (closed) {
         return -1;
      }
      int ret = -1;
      // fillBuffer may add no bytes, e.g. for an empty first line, hence the loop. It runs only on
      // an empty buffer, so reaching the end never discards buffered data.
      while ((bufferCount <= 0) && (!endReached)) {
         fillBuffer();
      }
      if (!endReached && (bufferCount > 0)) {
         // Copies at most len bytes; the rest stays for later calls.
         ret = (bufferCount > len) ? len : bufferCount;
         System.arraycopy(buffer, bufferOffset, b, off, ret);
         bufferCount -= ret;
         bufferOffset += ret;
      }
      return ret;
   }


   /**
    * Handle a Multipart boundary. Also canonicalize a segment of data before the boundary. The boundary is detected
    * heuristically. Ideally, we should count ahead the requisite number of parts before assuming it is a boundary. If
    * a boundary is encountered, update the inputs so that the next read from this stream returns end of stream.
    * 
    * @exception IOException
    *               if an error occurred while reading from the underlying stream.
    */
   private void fillBuffer() throws IOException {
      if (endReached) {
         return;
      }

      // The constructor accepts only a LineInputStream, so these casts hold.
      String line = ((LineInputStream) in).readLine(); // read the next line

      // End of the underlying stream or the delimiter line ends this part. The delimiter itself is
      // never returned, and the mode resets to canonicalizing.
      if (line == null || line.equals(delimiter)) {
         endReached = true;
         binary = false;
         canonicalize = true;
         return;
      }

      if ((boundary != null) && (!binary) && line.startsWith(boundary)) {
         // we have an embedded boundary even before parsing any header
         // revert back to canonicalize and hope we are ok. Else we might
         // be unreading the stream.
         canonicalize = true;
      }

      // Matching is case-insensitive and applies to any line, body lines included.
      String lowline = line.toLowerCase(); // for relaxed recognition
      if (lowline.indexOf("boundary=") != -1) {
         boundary = parseBoundary(line);
      }
      else if (lowline.indexOf("content-transfer-encoding") != -1) {
         // A transfer-encoding line containing "binary" anywhere marks the part binary until its
         // blank line.
         if (lowline.indexOf("binary") != -1) {
            binary = true;
         }
         else {
            binary = false;
            canonicalize = true; // non-binary transfer encoding; canonicalize
         }
      }

      // The previous line's break is added only when the next line arrives, so the break just
      // before the delimiter line is dropped with it.
      if (!firstLine && (lineDelimiter != null)) {
         appendToBuffer(lineDelimiter);
      }
      firstLine = false;
      appendToBuffer(((LineInputStream) in).getBuffer());

      if (canonicalize) {
         // In canonical mode any terminator becomes CRLF; a final line without one gets none.
         lineDelimiter = ((LineInputStream) in).getLineDelimiter() != null ? CRLF : null;
      }
      else {
         // Outside canonical mode the original terminator is kept byte for byte.
         lineDelimiter = ((LineInputStream) in).getLineDelimiter();
      }

      if (binary && line.length() == 0) {
         // a blank line ends the headers of a binary part; its body is passed unchanged
         binary = false;
         canonicalize = false;
      }
   }


   /**
    * Currently reset is not supported.
    * 
    * @exception IOException
    *               because reset is not supported.
    */
   public synchronized void reset() throws IOException {
      throw new IOException("mark/reset not supported");
   }


   /**
    * Skips over and discards up to <code>n</code> bytes of data from the input stream. The <code>skip</code> method
    * may end up skipping over some smaller number of bytes, possibly <code>0</code>. The actual number of bytes
    * skipped is returned.
    * <p>
    * The skip method of this class creates a byte array and reads into it once.
    * 
    * @param n
    *           the number of bytes to be skipped.
    * @return the actual number of bytes skipped.
    * @exception IOException
    *               if an I/O error occurs.
    */
   public long skip(long n) throws IOException {
      long ret = 0;
      if (!closed && (n != 0)) {
         // just a dummy implementation
         byte buf[] = new byte[2048];
         long r;
         // Reads one chunk only, so at most 2048 bytes are skipped per call; at the end 0 is
         // returned.
         while ((r = read(buf, 0, (int) Math.min(n, buf.length))) == 0) {
         }
         ret = (r == -1) ? 0 : r;
      }
      return ret;
   }
}
