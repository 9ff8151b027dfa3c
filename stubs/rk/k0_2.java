/*
 * Stand-in for the Kotlin standard library's Sequence.toList under the shrinker's name.
 */
package rk;

import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class k0_2 {
    private k0_2() {
    }

    public static <T> List<T> I3(Sequence<? extends T> sequence) {
        return SequencesKt.toList(sequence);
    }
}
