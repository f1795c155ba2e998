package iaik.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Filter to convert lone CR and lone LF into CRLF.
 * 
 */
public class CanonicalizeOutputStream
      extends FilterOutputStream {

   /**
    * Constructor.
    * 
    * @param out
    *           the output stream to be used.
    */
   public CanonicalizeOutputStream(OutputStream out) {
      super(out);
   }


   /**
    * Last byte passed on. It is set to '\n' after an expanded CR, so the next LF gets no CR in
    * front.
    */
   private int lastByte;
   /**
    * Set after a CR became CRLF, so an LF right after it in the input is dropped. "\r\n" stays
    * "\r\n", while "a\rb" and "a\nb" both become "a\r\nb".
    */
   private boolean skipLf = false;


   /**
    * Write a byte into the underlying output stream.
    * 
    * @param b
    *           the byte to be written into the output stream.
    * @exception IOException
    *               if an error occurs while writing to the output stream.
    */
   public void write(int b) throws IOException {
      if (b == '\n') { // LF?
         if (skipLf) { // LF after CR??
            skipLf = false; // stop skipping
         }
         else if (lastByte != '\r') {
            out.write('\r');
            out.write(b);
            lastByte = b;
         }
      }
      else {
         skipLf = false;
         out.write(b);
         if (b == '\r') { // copy CR and add the LF after it
            out.write('\n');
            lastByte = '\n';
            skipLf = true;
         }
         else {
            lastByte = b;
         }
      }
   }


   /**
    * Writes a sub array of bytes.
    * 
    * @param b
    *           the buffer from which the bytes are written.
    * @param off
    *           the start offset.
    * @param len
    *           the number of bytes to be written.
    * @exception IOException
    *               if an error occur.
    */
   public void write(byte b[], int off, int len) throws IOException {
      if (len > 0) { // only for non-zero-length array
         int seglen = 0; // segment length of non-special data
         byte ch;
         if (b[off] != '\n') { // only an LF opening this write is skipped
            skipLf = false;
         }

         for (int k = 0; k < len; k++) {
            ch = b[off + k];
            if (ch == '\n') { // LF?
               // An LF opening this array right after a CR that ended the previous write has
               // already been written; the segment start moves past it.
               if (k == 0 && lastByte == '\n' && skipLf) {
                  seglen++; // ignore this LF char
                  skipLf = false; // stop skipping
               }
               else { // write it out
                  skipLf = false;
                  if (k > 0) { // save last byte
                     lastByte = b[off + k - 1];
                  }
                  if (lastByte != '\r') {
                     // Flush the pending segment before the inserted CR; the LF itself opens the
                     // next segment.
                     out.write(b, off + seglen, k - seglen);
                     // end of segment
                     // insert missing \r
                     out.write('\r');
                     seglen = k; // include current char
                  }
               }
            }
            else if (ch == '\r') { // copy CR; add a missing LF after it
               int extra = 0;
               skipLf = false;
               out.write(b, off + seglen, k - seglen); // write segment before CR
               out.write('\r'); // write CR
               lastByte = '\n';
               // A following LF is left in the next segment; any other byte gets an LF written
               // now.
               if ((k + 1) < len) {
                  if (b[off + k + 1] == '\n') {
                     skipLf = false;
                  }
                  else {
                     skipLf = false;
                     out.write('\n'); // write missing \n
                     // Together with k++ below, k stays on the byte after the CR.
                     k--; // the following byte is examined next
                     extra = 1;
                  }
               }
               else {
                  // eosegment; skip next byte if LF
                  out.write('\n'); // write missing \n
                  // CR at the end of the array: its LF is written now, and an LF opening the next
                  // write is skipped.
                  skipLf = true;
               }
               k++;
               seglen = k + extra;
            }
         }
         out.write(b, off + seglen, len - seglen);
         // After a trailing CR, lastByte stays '\n'.
         if (!skipLf) {
            lastByte = b[off + len - 1];
         }
      }
   }
}
