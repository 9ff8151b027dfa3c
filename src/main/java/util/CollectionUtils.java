/*
 * Small factories for read-only sets.
 */
package util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> Set<T> setOf(T first, T second) {
        // The LinkedHashSet keeps insertion order and drops duplicates, so two equal arguments
        // give a one-element set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(first, second)));
    }

    public static <T> Set<T> singletonSet(T element) {
        return Collections.singleton(element);
    }
}
