// Stand-in for the outside package iaik.security.ec.common: an EC or Montgomery (X25519/X448) key.
package iaik.security.ec.common;

public interface ECKey {

    ECParameterSpec getParams();

    /** The size of the curve's field in bits. */
    int getKeyLength();
}
