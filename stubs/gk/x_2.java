/*
 * Stand-in for the Kotlin compiler's default-constructor marker type under the shrinker's name.
 */
package gk;

public final class x_2 {
    private x_2() {
    }
}
