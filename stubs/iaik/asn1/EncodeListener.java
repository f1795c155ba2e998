// Stand-in for the outside package iaik.asn1: callback while a constructed type is being encoded.
package iaik.asn1;

public interface EncodeListener {

    /**
     * Called by the encoder when the component after which the listener was registered has been
     * written. Components added to <code>obj</code> here are written next.
     */
    void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
