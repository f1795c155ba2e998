package iaik.cms;

import java.security.Security;

/**
 * SecurityProvider that (when asked) registers the "IAIK" provider; the crypto itself comes from
 * the SecurityProvider base, i.e. the installed JCA providers.
 */
public class IaikProvider extends SecurityProvider {

    /** Creates an IaikProvider and registers the "IAIK" provider if it is not installed yet. */
    public IaikProvider() {
        this(true);
    }

    /** Registers the "IAIK" provider (at the end of the list) if asked and not installed yet. */
    public IaikProvider(boolean install) {
        if (install && Security.getProvider("IAIK") == null) {
            Security.addProvider(new iaik.security.provider.IAIK());
        }
    }

    public String getProviderName() {
        return "IAIK";
    }
}
