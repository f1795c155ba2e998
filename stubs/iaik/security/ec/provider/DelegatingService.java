// Stand-in for the outside package iaik.security.ec.provider: a provider service that makes its engine by a factory.
package iaik.security.ec.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.concurrent.Callable;

public final class DelegatingService extends Provider.Service {

    private final Callable<Object> engine;

    public DelegatingService(Provider provider, String type, String algorithm, Callable<Object> engine) {
        super(provider, type, algorithm, engine.getClass().getName(), null, null);
        this.engine = engine;
    }

    /**
     * The argument is ignored; the JDK's Provider.Service rejects a non-null one for these
     * engines.
     */
    @Override
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
        try {
            return engine.call();
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(e);
        }
    }
}
