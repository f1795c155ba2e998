// Stand-in for the outside package iaik.utils: clears sensitive data.
package iaik.utils;

import java.util.Arrays;

public class CriticalObject {

    /** Overwrites the array with zeros (null is ignored). */
    public static void destroy(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}
