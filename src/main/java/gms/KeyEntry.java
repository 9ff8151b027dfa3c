package gms;

/**
 * One signing certificate's SHA-1 fingerprint, in lowercase hex.
 */
public final class KeyEntry {
    private final String value;

    KeyEntry(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
