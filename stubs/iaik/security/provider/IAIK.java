// Stand-in for the outside package iaik.security.provider: the "IAIK" provider entry, no services (crypto comes from the JDK).
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {

    public IAIK() {
        super("IAIK", "6.0", "IAIK stand-in; the crypto comes from the JDK providers");
    }
}
