/*
 * Stand-in for the Kotlin standard library's Iterator.asSequence under the shrinker's name.
 */
package rk;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class x_2 {
    private x_2() {
    }

    public static <T> Sequence<T> j(Iterator<? extends T> iterator) {
        return SequencesKt.asSequence(iterator);
    }
}
