/*
 * Stand-in for the Kotlin standard library's null and equality checks under the shrinker's name;
 * each call hands on to kotlin-stdlib.
 */
package gk;

import kotlin.jvm.internal.Intrinsics;

public final class m0_2 {
    private m0_2() {
    }

    /** checkNotNullParameter */
    public static void p(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** checkNotNullExpressionValue */
    public static void o(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** areEqual */
    public static boolean g(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
