// Stand-in for the outside package iaik.asn1: ASN.1 SET (optionally sorted as DER SET OF).
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SET extends ConstructedType {

    private boolean sorted;

    public SET() {
        asnType = ASN.SET;
    }

    /** If true, the components are written in the ascending order of their encodings. */
    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    void writeContent(OutputStream out) throws IOException {
        if (!sorted) {
            super.writeContent(out);
            return;
        }
        List<byte[]> encs = new ArrayList<>();
        for (ASN1Object c : components) {
            encs.add(DerCoder.encode(c));
        }
        encs.sort(SET::compare);
        for (byte[] e : encs) {
            out.write(e);
        }
    }

    private static int compare(byte[] a, byte[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        return a.length - b.length;
    }
}
