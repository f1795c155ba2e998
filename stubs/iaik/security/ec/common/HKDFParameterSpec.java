// Stand-in for the outside package iaik.security.ec.common: HKDF (RFC 5869).
package iaik.security.ec.common;

import iaik.asn1.structures.AlgorithmID;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HKDFParameterSpec extends KDFParameterSpec {

    private final byte[] info;

    private final byte[] salt;

    public HKDFParameterSpec(AlgorithmID hash, int keyLength, byte[] info, byte[] salt) {
        super(hash, keyLength);
        this.info = info;
        this.salt = salt;
    }

    /** PRK = HMAC(salt, Z); T(i) = HMAC(PRK, T(i-1) || info || i); the key is T(1) || T(2) ... cut to length. */
    @Override
    public byte[] deriveKey(byte[] z) throws NoSuchAlgorithmException {
        MessageDigest md = digest();
        String digestName = md.getProvider().getService("MessageDigest", md.getAlgorithm()).getAlgorithm();
        Mac mac = Mac.getInstance("Hmac" + digestName.replace("-", ""));
        try {
            // no salt: HashLen zero bytes
            mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[mac.getMacLength()] : salt, mac.getAlgorithm()));
            mac.init(new SecretKeySpec(mac.doFinal(z), mac.getAlgorithm()));
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
        byte[] key = new byte[keyLength / 8];
        byte[] t = new byte[0];
        for (int i = 1, off = 0; off < key.length; i++) {
            mac.update(t);
            if (info != null) {
                mac.update(info);
            }
            mac.update((byte) i);
            t = mac.doFinal();
            System.arraycopy(t, 0, key, off, Math.min(t.length, key.length - off));
            off += t.length;
        }
        return key;
    }
}
