/*
 * A mutable builder for ServiceSpec. Each setter stores one field, and build passes all four
 * fields unchanged to the constructor.
 */
package gms;

import java.util.Set;

public final class PackageSpecBuilder {
    private String packageName;
    /**
     * Stays 0 unless it is set.
     */
    private long minVersionCode;
    private Set<String> primaryKeys;
    private Set<String> secondaryKeys;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMinVersionCode(long minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public void setPrimaryKeys(Set<String> primaryKeys) {
        this.primaryKeys = primaryKeys;
    }

    public void setSecondaryKeys(Set<String> secondaryKeys) {
        this.secondaryKeys = secondaryKeys;
    }

    /**
     * Both key sets must be set before this call, because wrapping a null set throws. The spec
     * wraps the caller's sets as read-only views, so changing those sets after build also changes
     * the spec.
     */
    public ServiceSpec build() {
        return new ServiceSpec(packageName, minVersionCode, primaryKeys, secondaryKeys);
    }
}
