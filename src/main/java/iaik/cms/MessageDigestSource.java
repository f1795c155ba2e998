package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * The content a SignerInfo signs: supplies the content digest per digest algorithm. Implemented
 * by {@link SignedDataStream}.
 */
interface MessageDigestSource {

    byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException;
}
