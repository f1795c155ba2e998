package iaik.cms.ecc;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

/**
 * EC Public key. This is an encoded point on the given EC curve.
 */
final class ECPublicKey extends PublicKeyInfo {

  /**
   * Holds the encoded point. It is transient, so Java serialization leaves it out.
   */
  private transient OCTET_STRING encodedKey;

  ECPublicKey(final ASN1Object encoding) throws InvalidKeyException {
    super(encoding);
  }

  ECPublicKey(final iaik.security.ec.common.ECPublicKey publicKey) {
    ECPoint w = publicKey.getW();
    if (w == null) {
      throw new NullPointerException("Public key (ECPoint) must not be null.");
    }
    encodedKey = publicKey.getParams().getCurve().toASN1Object(w);
    // The constant is cloned so setting the parameter leaves the shared ecPublicKey constant
    // unchanged.
    public_key_algorithm = (AlgorithmID) AlgorithmID.ecPublicKey.clone();
    // algorithm parameters are left absent
    public_key_algorithm.setParameter((ASN1Object) null);
    // This must run last, after encodedKey and the algorithm are set.
    createPublicKeyInfo();
  }

  ECPublicKey(final iaik.security.ecc.math.ecgroup.ECPoint w) {
    encodedKey = new OCTET_STRING(w.getEncoded());
    public_key_algorithm = (AlgorithmID) AlgorithmID.ecPublicKey.clone();
    public_key_algorithm.setParameter((ASN1Object) null);
    createPublicKeyInfo();
  }

  /**
   * Decodes the public key.
   *
   * @param encoding The encoded public key without the enclosing structure.
   * @throws InvalidKeyException if the algorithm is not ecPublicKey.
   */
  @Override
  public void decode(final byte[] encoding) throws InvalidKeyException {
    if (encoding == null) {
      throw new NullPointerException("Cannot decode null public key!");
    }
    if (!AlgorithmID.ecPublicKey.equals(public_key_algorithm)) {
      throw new InvalidKeyException("No ECDH key!");
    }
    encodedKey = new OCTET_STRING(encoding);
  }

  /**
   * This method returns the encoded key without the enclosing structure, like OCTET STRING type.
   */
  @Override
  public byte[] encode() {
    // encodedKey stays null until the point constructor or decode sets it.
    return (byte[]) encodedKey.getValue();
  }

  @Override
  public String getAlgorithm() {
    return "EC";
  }

  public byte[] getEncodedKey() {
    return (byte[]) encodedKey.getValue();
  }
}
