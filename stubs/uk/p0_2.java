/*
 * Stand-in for the Kotlin standard library's CharSequence.trim under the shrinker's name.
 */
package uk;

import kotlin.text.StringsKt;

public final class p0_2 {
    private p0_2() {
    }

    public static CharSequence b6(CharSequence text) {
        return StringsKt.trim(text);
    }
}
