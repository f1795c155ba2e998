// Stand-in for the outside package iaik.asn1: ASN.1 SEQUENCE.
package iaik.asn1;

public class SEQUENCE extends ConstructedType {

    public SEQUENCE() {
        this(false);
    }

    /** @param indefiniteLength whether to encode with indefinite length (streaming) */
    public SEQUENCE(boolean indefiniteLength) {
        asnType = ASN.SEQUENCE;
        this.indefiniteLength = indefiniteLength;
    }
}
