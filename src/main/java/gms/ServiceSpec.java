package gms;

import java.util.Collections;
import java.util.Set;

/**
 * What a service package must be: its name, its minimum version code and the signing keys it is
 * accepted by.
 */
public final class ServiceSpec {
    private final String packageName;
    private final long minVersionCode;
    private final Set<String> primaryKeys;
    private final Set<String> secondaryKeys;

    ServiceSpec(String packageName, long minVersionCode, Set<String> primaryKeys, Set<String> secondaryKeys) {
        this.packageName = packageName;
        this.minVersionCode = minVersionCode;
        this.primaryKeys = Collections.unmodifiableSet(primaryKeys);
        this.secondaryKeys = Collections.unmodifiableSet(secondaryKeys);
    }

    public String getPackageName() {
        return packageName;
    }

    public long getMinVersionCode() {
        return minVersionCode;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public Set<String> getSecondaryKeys() {
        return secondaryKeys;
    }
}
