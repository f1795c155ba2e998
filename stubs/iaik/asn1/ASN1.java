// Stand-in for the outside package iaik.asn1: one ASN.1 object read from a stream.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1 {

    private final ASN1Object obj;

    public ASN1(InputStream in) throws CodingException, IOException {
        obj = DerCoder.decode(in);
    }

    public byte[] toByteArray() {
        return DerCoder.encode(obj);
    }
}
