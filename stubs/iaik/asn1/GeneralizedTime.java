// Stand-in for the outside package iaik.asn1: ASN.1 GeneralizedTime.
package iaik.asn1;

import java.util.Date;

public class GeneralizedTime extends ASN1Time {

    public GeneralizedTime(Date date) {
        super(ASN.GeneralizedTime, date);
    }
}
