// Stand-in for the outside package iaik.pkcs.pkcs12: bag attributes (the friendly name is the keystore alias).
package iaik.pkcs.pkcs12;

public abstract class Attributes {

    private final String friendlyName;

    protected Attributes(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
