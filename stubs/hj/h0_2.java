/*
 * Stand-in for the Kotlin standard library's listOf(vararg) under the shrinker's name.
 */
package hj;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class h0_2 {
    private h0_2() {
    }

    @SafeVarargs
    public static <T> List<T> Q(T... elements) {
        return CollectionsKt.listOf(elements);
    }
}
