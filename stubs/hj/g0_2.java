/*
 * Stand-in for the Kotlin standard library's one-element listOf under the shrinker's name.
 */
package hj;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class g0_2 {
    private g0_2() {
    }

    public static <T> List<T> l(T element) {
        return CollectionsKt.listOf(element);
    }
}
