// Stand-in for the outside package iaik.security.ec.common: key derivation function for ECDH.
package iaik.security.ec.common;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

public abstract class KDFParameterSpec implements AlgorithmParameterSpec {

    private final AlgorithmID hash;

    /** Length of the derived key in bits. */
    final int keyLength;

    KDFParameterSpec(AlgorithmID hash, int keyLength) {
        if (keyLength < 0) {
            throw new IllegalArgumentException("Key length must not be negative.");
        }
        this.hash = hash;
        this.keyLength = keyLength;
    }

    MessageDigest digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(hash.getImplementationName());
    }

    /** Derives keyLength / 8 bytes from the shared secret z. */
    public abstract byte[] deriveKey(byte[] z) throws NoSuchAlgorithmException;
}
