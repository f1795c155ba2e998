// Stand-in for the outside package iaik.asn1: character string types.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A character string of any universal string type (UTF8, Printable, IA5, T61, BMP ...). */
class ASN1String extends ASN1Object {

    private final String value;

    ASN1String(ASN type, String value) {
        asnType = type;
        this.value = value;
    }

    ASN1String(ASN type, byte[] content) {
        asnType = type;
        this.value = new String(content, charset(type.getTag()));
    }

    public Object getValue() {
        return value;
    }

    byte[] encodeContent() {
        return value.getBytes(charset(asnType.getTag()));
    }

    private static Charset charset(int tag) {
        switch (tag) {
            case 12: return StandardCharsets.UTF_8;
            case 30: return StandardCharsets.UTF_16BE;
            case 28: return Charset.forName("UTF-32BE");
            default: return StandardCharsets.ISO_8859_1;
        }
    }
}
