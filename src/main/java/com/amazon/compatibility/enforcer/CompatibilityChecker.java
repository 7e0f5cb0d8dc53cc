/*
 * Decides whether the host app's declared package dependencies are installed at the versions it
 * needs. Dependencies come from application meta-data keys prefixed "required_amazon_package:",
 * and each key holds a minimum version code. A dependency counts only if it has no fingerprint
 * mapping at all, or if the app shows use of it through a mapped permission or meta-data key.
 * check() stops at the first failing dependency and reports a single status, while
 * getIncompatiblePackageVersions() walks the same list and collects every failure. Both query the
 * PackageManager again on each call and cache nothing.
 */
package com.amazon.compatibility.enforcer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CompatibilityChecker {
    private static final String TAG = CompatibilityChecker.class.getSimpleName();
    /**
     * Maps a dependency package name to permissions that mark the dependency as used when the app
     * requests them; requesting either one is enough.
     */
    private static final Map<String, List<String>> PERMISSION_FINGERPRINTS = new HashMap<String, List<String>>() {{
        put("com.amazon.device.messaging", Arrays.asList("com.google.android.c2dm.permission.RECEIVE",
                                                         "com.amazon.device.messaging.permission.RECEIVE"));
        put("com.amazon.device.messaging.sdk.library", Arrays.asList("com.google.android.c2dm.permission.RECEIVE",
                                                                     "com.amazon.device.messaging.permission.RECEIVE"));
    }};
    /**
     * Maps a dependency package name to an application meta-data key that marks the dependency as
     * used when present.
     */
    private static final Map<String, String> METADATA_FINGERPRINTS = new HashMap<String, String>() {{
        put("com.amazon.geo.mapsv2.services", "com.google.android.maps.v2.API_KEY");
    }};

    private final String mPackageName;
    private final Bundle mAppMetaData;
    private final PackageManager mPackageManager;

    public CompatibilityChecker(Context context) {
        this(context.getPackageName(), getApplicationMetaData(context), context.getPackageManager());
    }

    CompatibilityChecker(String packageName, Bundle metaData,
                         PackageManager packageManager) {
        mPackageName = packageName;
        // Null meta-data is replaced with an empty bundle, so keySet and containsKey never need a
        // null check later.
        mAppMetaData = metaData == null ? Bundle.EMPTY : metaData;
        mPackageManager = packageManager;
    }

    private static Bundle getApplicationMetaData(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            return packageManager.getApplicationInfo(context.getPackageName(),
                                                     PackageManager.GET_META_DATA).metaData;
        }
        catch (final PackageManager.NameNotFoundException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Dependencies are visited in HashMap order, so when several fail it is not defined which one
     * decides the status. For example, a requirement of v5 with v3 installed gives
     * ServiceUpdateRequired, while v5 installed passes, since only a strictly greater requirement
     * fails.
     */
    public CompatibilityStatus check() {
        for (final Entry<String, Integer> requiredPackage : getMinimumRequiredPackageVersions().entrySet()) {
            final String requiredPackageName = requiredPackage.getKey();
            final int requiredVersionCode = requiredPackage.getValue();
            try {
                final int actualVersionCode = getPackageVersion(requiredPackageName);
                if (requiredVersionCode > actualVersionCode) {
                    Log.w(TAG, String.format("Needed %s v%d or later, but found v%d", requiredPackageName,
                                             requiredVersionCode, actualVersionCode));
                    return CompatibilityStatus.ServiceUpdateRequired;
                }
            }
            catch (final NameNotFoundException e) {
                Log.w(TAG, String.format("Missing Dependency: %s v%d", requiredPackageName, requiredVersionCode));
                return CompatibilityStatus.ServiceMissing;
            }
        }
        return CompatibilityStatus.Compatible;
    }

    /**
     * Unlike check(), this collects every failing dependency, mapped to its required version code
     * rather than the installed one. Missing and outdated packages are treated alike, and an empty
     * map means everything is compatible.
     */
    Map<String, Integer> getIncompatiblePackageVersions() {
        final Map<String, Integer> incompatiblePackages = new HashMap<String, Integer>();
        for (final Entry<String, Integer> requiredPackage : getMinimumRequiredPackageVersions().entrySet()) {
            final String requiredPackageName = requiredPackage.getKey();
            final int requiredVersionCode = requiredPackage.getValue();
            int actualVersionCode;
            try {
                actualVersionCode = getPackageVersion(requiredPackageName);
                if (requiredVersionCode > actualVersionCode) {
                    incompatiblePackages.put(requiredPackageName, requiredVersionCode);
                }
            }
            catch (final NameNotFoundException e) {
                incompatiblePackages.put(requiredPackageName, requiredVersionCode);
            }
        }
        return incompatiblePackages;
    }

    private Map<String, Integer> getMinimumRequiredPackageVersions() {
        final Map<String, Integer> packageDependencies = new HashMap<String, Integer>();
        final List<String> requestedPermissions = getRequestedPermissions();
        for (final String key : mAppMetaData.keySet()) {
            if (key.startsWith("required_amazon_package:")) {
                // The package name is the rest of the key after the prefix, so
                // "required_amazon_package:com.example.svc" yields "com.example.svc".
                final String packageName = key.substring("required_amazon_package:".length());
                // getInt yields 0 for a value stored as another type, and any installed version
                // code of 0 or more then satisfies it.
                final Integer versionCode = mAppMetaData.getInt(key);
                boolean isPackageUsed = isPackageUsed(packageName, requestedPermissions);
                if(isPackageUsed) {
                    packageDependencies.put(packageName, versionCode);
                }
                // Every prefixed key is logged, but a dependency that is not used is left out of
                // the returned map.
                Log.i(TAG, String.format("Dependency: %s v%d %s", packageName, versionCode,
                                         isPackageUsed ? "- REQUIRED" : ""));
            }
        }
        return packageDependencies;
    }

    private boolean isPackageUsed(String packageName, List<String> requestedPermissions) {
        final List<String> permissionFingerprint = PERMISSION_FINGERPRINTS.get(packageName);
        final String metadataFingerprint = METADATA_FINGERPRINTS.get(packageName);

        // A package with no fingerprint in either map is always treated as used. Otherwise it
        // counts as used if the app requests any mapped permission or declares the mapped
        // meta-data key.
        return (permissionFingerprint == null && metadataFingerprint == null)
               || containsAny(requestedPermissions, permissionFingerprint)
               || mAppMetaData.containsKey(metadataFingerprint);
    }

    private int getPackageVersion(String packageName) throws NameNotFoundException {
        // An uninstalled package throws NameNotFoundException, which both callers treat as a
        // missing dependency.
        return mPackageManager.getPackageInfo(packageName, 0).versionCode;
    }

    private List<String> getRequestedPermissions() {
        try {
            // Reads the host app's own requested permissions. A lookup failure here means the app
            // cannot find itself, so it is raised as an IllegalStateException rather than reported
            // as a missing dependency.
            final PackageInfo packageInfo = mPackageManager.getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
            return packageInfo.requestedPermissions == null ? Collections.<String>emptyList()
                                                           : Arrays.asList(packageInfo.requestedPermissions);
        }
        catch (final NameNotFoundException e) {
            throw new IllegalStateException(String.format("Unable to get package information for %s", mPackageName), e);
        }
    }

    private boolean containsAny(List<String> haystack, List<String> needles) {
        // A null needle list, meaning the package has no permission fingerprint, counts as no
        // match.
        return (needles != null) && !Collections.disjoint(haystack, needles);
    }
}
