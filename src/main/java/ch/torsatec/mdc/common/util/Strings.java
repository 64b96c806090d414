/*
 * Compares strings that may be null, ordering null before every non-null string and otherwise
 * deferring to String's own comparison. The eq helper builds on that comparison.
 */
package ch.torsatec.mdc.common.util;

/**
 * Small utilities for strings
 * 
 */
public final class Strings {

    /**
     * Case-sensitive equality: two nulls are equal, while null and "" are not, because null sorts
     * before every non-null string.
     */
    public static boolean eq(String s1, String s2) {
        return compare(s1, s2, true) == 0;
    }
    
    /**
     * This compare-method sorts null before any other string
     * 
     * @param s1 first string, may be null
     * @param s2 second string, may be null
     * @param aCaseSensitive false to ignore the case
     * @return see {@link String#compareTo(String)}
     */
    public static int compare(String s1, String s2, boolean aCaseSensitive) {
        // objects are the same
        if (s1 == s2) {
            // The same reference covers two nulls as well, so compare(null, null, ...) is 0.
            return 0;
        }

        // if "s1" is null and "s2" not, s1 comes first
        if (s1 == null) {
            return -1;
        }
        // Reached only when s1 is non-null, so a non-null s1 sorts after a null s2.
        if (s2 == null) {
            return 1;
        }

        if (aCaseSensitive) {
            return s1.compareTo(s2);
        } else {
            return s1.compareToIgnoreCase(s2);
        }
    }


    private Strings() {
        // to avoid instantiation
    }

}
