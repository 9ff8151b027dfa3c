/*
 * Stand-in for the Kotlin standard library's string comparisons under the shrinker's names. In
 * the default-argument forms, bit 2 of mask means ignoreCase takes its default, false.
 */
package uk;

import kotlin.text.StringsKt;

public final class k0_2 {
    private k0_2() {
    }

    /** equals(other, ignoreCase) */
    public static boolean c2(String text, String other, boolean ignoreCase) {
        return StringsKt.equals(text, other, ignoreCase);
    }

    /** startsWith(prefix, ignoreCase) with defaults */
    public static boolean J2(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.startsWith(text, prefix, (mask & 2) == 0 && ignoreCase);
    }

    /** endsWith(suffix, ignoreCase) with defaults */
    public static boolean b2(String text, String suffix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.endsWith(text, suffix, (mask & 2) == 0 && ignoreCase);
    }
}
