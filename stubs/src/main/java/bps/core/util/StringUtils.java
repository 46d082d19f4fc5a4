package bps.core.util;

/**
 * Stand-in for the host platform: string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for the empty string; blanks count as text.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
