package iaik.cms;

/**
 * A set of attributes (implemented by {@link CMSAttributes} on top of iaik.asn1.structures.Attributes).
 */
public interface AttributeSet {

    int size();
}
