// Stand-in for the outside package iaik.asn1: UTCTime and GeneralizedTime coding.
package iaik.asn1;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** A time value; written in UTC with seconds and a trailing 'Z'. */
class ASN1Time extends ASN1Object {

    private final Date value;

    ASN1Time(ASN type, Date value) {
        asnType = type;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    byte[] encodeContent() {
        boolean utc = asnType.getTag() == 23;
        return format(utc ? "yyMMddHHmmss" : "yyyyMMddHHmmss").format(value).concat("Z")
            .getBytes(StandardCharsets.US_ASCII);
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Parses yyMMddHHmm[ss](Z|+-hhmm) resp. yyyyMMddHHmm[ss[.fff]](Z|+-hhmm). */
    static Date parse(ASN type, byte[] content) throws CodingException {
        String s = new String(content, StandardCharsets.US_ASCII);
        String zone = "+0000";
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1);
        } else if (s.length() > 5 && (s.charAt(s.length() - 5) == '+' || s.charAt(s.length() - 5) == '-')) {
            zone = s.substring(s.length() - 5);
            s = s.substring(0, s.length() - 5);
        }
        String fraction = "000";
        int dot = s.indexOf('.');
        if (dot > 0) {
            fraction = (s.substring(dot + 1) + "000").substring(0, 3);
            s = s.substring(0, dot);
        }
        int dateLen = type.getTag() == 23 ? 6 : 8;
        if (s.length() == dateLen + 4) {
            s += "00";
        }
        String pattern = (dateLen == 6 ? "yyMMdd" : "yyyyMMdd") + "HHmmssSSSZ";
        try {
            SimpleDateFormat f = format(pattern);
            if (dateLen == 6) {
                // RFC 5280: years 50-99 are 19xx
                f.set2DigitYearStart(format("yyyy").parse("1950"));
            }
            f.setLenient(false);
            return f.parse(s + fraction + zone);
        } catch (ParseException ex) {
            throw new CodingException("Invalid time: " + new String(content, StandardCharsets.US_ASCII));
        }
    }
}
