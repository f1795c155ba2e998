// Stand-in for the outside package iaik.security.ec.common: the ANSI X9.63 KDF.
package iaik.security.ec.common;

import iaik.asn1.structures.AlgorithmID;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class X963KDFParameterSpec extends KDFParameterSpec {

    private final byte[] sharedInfo;

    public X963KDFParameterSpec(AlgorithmID hash, int keyLength, byte[] sharedInfo) {
        super(hash, keyLength);
        this.sharedInfo = sharedInfo;
    }

    /** Hash(Z || counter || SharedInfo) for counter = 1, 2, ... (32-bit big-endian), cut to the key length. */
    @Override
    public byte[] deriveKey(byte[] z) throws NoSuchAlgorithmException {
        MessageDigest md = digest();
        byte[] key = new byte[keyLength / 8];
        for (int counter = 1, off = 0; off < key.length; counter++) {
            md.update(z);
            md.update(ByteBuffer.allocate(4).putInt(counter).array());
            if (sharedInfo != null) {
                md.update(sharedInfo);
            }
            byte[] block = md.digest();
            System.arraycopy(block, 0, key, off, Math.min(block.length, key.length - off));
            off += block.length;
        }
        return key;
    }
}
