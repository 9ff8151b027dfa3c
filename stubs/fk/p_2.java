/*
 * Stand-in for Kotlin's two-argument function type under the shrinker's name.
 */
package fk;

import kotlin.jvm.functions.Function2;

public interface p_2<P1, P2, R> extends Function2<P1, P2, R> {
    @Override
    R invoke(P1 first, P2 second);
}
