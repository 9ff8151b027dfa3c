/*
 * Stand-in for the Kotlin standard library's "to" under the shrinker's name.
 */
package fj;

import kotlin.TuplesKt;

public final class u1_2 {
    private u1_2() {
    }

    public static <A, B> y0_2<A, B> a(A first, B second) {
        return new y0_2<>(TuplesKt.to(first, second));
    }
}
