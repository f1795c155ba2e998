// Stand-in for the outside package iaik.utils: byte block helpers.
package iaik.utils;

import java.security.MessageDigest;

public class CryptoUtils {

    /** Compares two blocks in constant time; two nulls are equal. */
    public static boolean equalsBlock(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    /** Writes intLen ints of in, from inOff, big-endian into out at outOff. */
    public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intLen) {
        for (int i = 0; i < intLen; i++) {
            int v = in[inOff + i];
            out[outOff++] = (byte) (v >>> 24);
            out[outOff++] = (byte) (v >>> 16);
            out[outOff++] = (byte) (v >>> 8);
            out[outOff++] = (byte) v;
        }
    }
}
