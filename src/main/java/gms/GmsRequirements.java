/*
 * Builds two package requirement specs once, in static initialization. Each spec comes from a
 * PackageSpecBuilder given a package name, a minimum version code and sets of primary and
 * secondary keys taken from GmsUtils key entries. The first spec accepts two keys in each set,
 * while the second accepts only the main primary and secondary key.
 */
package gms;

import androidx.annotation.Keep;

import com.google.errorprone.annotations.RestrictedInheritance;

import java.util.HashMap;

import sdk.KeepForSdk;

import util.CollectionUtils;

/**
 * A utility class for handling requirements of the GMS service.
 */
@RestrictedInheritance(allowedOnPath = ".*javatests/com/google/android/gmscore/integ/client/common/robolectric/.*", explanation = "Sub classing of GMS Core's APIs are restricted to testing fakes.", link = "go/gmscore-restrictedinheritance")
@Keep
@KeepForSdk
public class GmsRequirements {

    public static final HashMap cache = new HashMap();

    public static final ServiceSpec gmsCoreSpec;

    public static final ServiceSpec vendingSpec;

    static {
        PackageSpecBuilder gmsCoreBuilder = new PackageSpecBuilder();
        gmsCoreBuilder.setPackageName("com.google.android.gms");
        gmsCoreBuilder.setMinVersionCode(204200000L);
        // The main primary and secondary entries are read into locals here and used again for the
        // second spec below.
        KeyEntry primaryKey = GmsUtils.primaryKey;
        gmsCoreBuilder.setPrimaryKeys(CollectionUtils.setOf(primaryKey.getValue(), GmsUtils.primaryKeyExtra.getValue()));
        KeyEntry secondaryKey = GmsUtils.secondaryKey;
        gmsCoreBuilder.setSecondaryKeys(CollectionUtils.setOf(secondaryKey.getValue(), GmsUtils.secondaryKeyExtra.getValue()));
        gmsCoreSpec = gmsCoreBuilder.build();
        PackageSpecBuilder vendingBuilder = new PackageSpecBuilder();
        vendingBuilder.setPackageName("com.android.vending");
        vendingBuilder.setMinVersionCode(82240000L);
        // These are single-element sets, so the extra keys used by the first spec are not accepted
        // for this package.
        vendingBuilder.setPrimaryKeys(CollectionUtils.singletonSet(primaryKey.getValue()));
        vendingBuilder.setSecondaryKeys(CollectionUtils.singletonSet(secondaryKey.getValue()));
        vendingSpec = vendingBuilder.build();
    }
}
