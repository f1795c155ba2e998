// Stand-in for the outside package iaik.security.ec.common: security strength of a group and a matching DRBG.
package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.DrbgParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public final class SecurityStrength {

    private SecurityStrength() {
    }

    /** Strength in bits for a group of the given order (NIST SP 800-57 part 1, table 2). */
    public static int getSecurityStrength(BigInteger order) {
        int bits = order.bitLength();
        return bits >= 512 ? 256 : bits >= 384 ? 192 : bits >= 256 ? 128 : bits >= 224 ? 112 : 80;
    }

    /** A DRBG instantiated with the given strength. */
    public static SecureRandom getSecureRandom(int strength) {
        try {
            return SecureRandom.getInstance("DRBG",
                DrbgParameters.instantiation(Math.min(strength, 256), DrbgParameters.Capability.NONE, null));
        } catch (GeneralSecurityException e) {
            return new SecureRandom();
        }
    }
}
