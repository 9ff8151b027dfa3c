/*
 * Stand-in for kotlin.Pair under the shrinker's name: a() is the first value, b() the second.
 */
package fj;

import kotlin.Pair;

public final class y0_2<A, B> {
    private final Pair<A, B> pair;

    y0_2(Pair<A, B> pair) {
        this.pair = pair;
    }

    public A a() {
        return pair.getFirst();
    }

    public B b() {
        return pair.getSecond();
    }
}
