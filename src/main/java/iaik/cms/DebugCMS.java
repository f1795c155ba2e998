package iaik.cms;

/**
 * Global debug switch of the CMS classes (off).
 */
public class DebugCMS {

    private static boolean debugMode = false;

    private DebugCMS() {
    }

    public static boolean getDebugMode() {
        return debugMode;
    }
}
