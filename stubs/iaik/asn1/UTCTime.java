// Stand-in for the outside package iaik.asn1: ASN.1 UTCTime.
package iaik.asn1;

import java.util.Date;

public class UTCTime extends ASN1Time {

    public UTCTime(Date date) {
        super(ASN.UTCTime, date);
    }
}
