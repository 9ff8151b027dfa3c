/*
 * Stand-in for the Kotlin standard library's emptyMap under the shrinker's name.
 */
package hj;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class n1_2 {
    private n1_2() {
    }

    public static <K, V> Map<K, V> z() {
        return MapsKt.emptyMap();
    }
}
