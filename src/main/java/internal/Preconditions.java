/*
 * Null checks built on Objects.requireNonNull that return the checked value.
 */
package internal;

import java.util.Objects;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, Object message) {
        // String.valueOf turns a null message into the text "null".
        return Objects.requireNonNull(value, String.valueOf(message));
    }

    public static <T> T requireNonNull(T value) {
        return Objects.requireNonNull(value);
    }
}
