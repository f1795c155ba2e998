// Stand-in for the outside package iaik.asn1: SEQUENCE, SET and CON_SPEC base.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ConstructedType extends ASN1Object {

    protected List<ASN1Object> components = new ArrayList<>();
    // registered encode listeners: {listener, id, component index}
    private List<Object[]> listeners;

    public void addComponent(ASN1Object component) {
        components.add(component);
    }

    public ASN1Object getComponentAt(int index) {
        return components.get(index);
    }

    public int countComponents() {
        return components.size();
    }

    public Object getValue() {
        return components.toArray(new ASN1Object[0]);
    }

    /**
     * Registers a listener that the encoder calls (with <code>id</code>) once the component at
     * <code>componentIndex</code> has been written; it may add further components, which are then
     * written. Each registration fires once.
     */
    public void addEncodeListener(EncodeListener listener, int id, int componentIndex) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(new Object[] { listener, id, componentIndex });
    }

    void writeEncoding(OutputStream out, int tagClass, int tag) throws IOException {
        if (indefiniteLength) {
            DerCoder.writeHeader(out, tagClass | 0x20, tag, -1);
            writeContent(out);
            out.write(0);
            out.write(0);
        } else {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            writeContent(buf);
            DerCoder.writeHeader(out, tagClass | 0x20, tag, buf.size());
            buf.writeTo(out);
        }
    }

    void writeContent(OutputStream out) throws IOException {
        fireListeners(-1);
        for (int i = 0; i < components.size(); i++) {
            components.get(i).writeEncoding(out);
            fireListeners(i);
        }
    }

    private void fireListeners(int index) throws IOException {
        if (listeners == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            Object[] l = listeners.get(i);
            if ((Integer) l[2] == index) {
                listeners.remove(i--);
                try {
                    ((EncodeListener) l[0]).encodeCalled(this, (Integer) l[1]);
                } catch (CodingException ex) {
                    throw new IOException(ex.getMessage());
                }
            }
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(asnType.toString()).append(" {");
        for (ASN1Object c : components) {
            sb.append("\n  ").append(String.valueOf(c).replace("\n", "\n  "));
        }
        return sb.append("\n}").toString();
    }
}
