// Stand-in for the outside package iaik.utils: input stream holding DER/BER encoded data.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ASN1InputStream extends FilterInputStream {

    public ASN1InputStream(InputStream in) {
        super(in);
    }
}
