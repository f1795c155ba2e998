package iaik.cms;

/**
 * A set of attributes (implemented by {@link b} on top of iaik.asn1.structures.Attributes).
 */
public interface AttributeSet {

    int size();
}
