// Stand-in for the outside package iaik.asn1.structures: PolicyInformation ::= SEQUENCE { policyIdentifier, policyQualifiers OPTIONAL }.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class PolicyInformation {

    private ObjectID policyIdentifier;
    // the policyQualifiers SEQUENCE as decoded, or null
    private ASN1Object policyQualifiers;

    public PolicyInformation(ObjectID policyIdentifier) {
        this.policyIdentifier = policyIdentifier;
    }

    public PolicyInformation(ASN1Object obj) throws CodingException {
        try {
            policyIdentifier = (ObjectID) obj.getComponentAt(0);
            policyQualifiers = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
        } catch (RuntimeException ex) {
            throw new CodingException("Invalid PolicyInformation: " + ex);
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(policyIdentifier);
        if (policyQualifiers != null) {
            seq.addComponent(policyQualifiers);
        }
        return seq;
    }
}
