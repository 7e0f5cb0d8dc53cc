/*
 * Tests CompatibilityChecker against Robolectric's package manager. Each test edits the app's own
 * metadata and requested permissions, installs fake packages with chosen version codes, and then
 * builds a fresh checker. The checker reports an overall CompatibilityStatus or a map of unmet
 * package names to required versions. Requirements are metadata keys of the form
 * "required_amazon_package:<package>".
 */
package com.amazon.compatibility.enforcer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityCheckerTest {
    private static final String MESSAGING = "com.amazon.device.messaging";
    private static final String MAPS = "com.amazon.geo.mapsv2.services";

    private Context context;
    private ShadowPackageManager packageManager;
    private PackageInfo app;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        packageManager = shadowOf(context.getPackageManager());
        // This is the live record the checker later reads, so changes to metaData and
        // requestedPermissions made in the tests take effect without reinstalling the app.
        app = packageManager.getInternalMutablePackageInfo(context.getPackageName());
        // Starts each test with an empty Bundle so later putInt calls need no null check.
        app.applicationInfo.metaData = new Bundle();
    }

    private void install(String packageName, int versionCode) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // The test at the end of checkComparesInstalledVersionWithRequiredOne installs the same
        // name a second time and expects the checker to see the newer version code.
        packageManager.installPackage(info);
    }

    private CompatibilityStatus check() {
        // A new checker is built per call, so each assertion reflects the package state at that
        // moment.
        return new CompatibilityChecker(context).check();
    }

    private Set<String> incompatiblePackages() {
        return new CompatibilityChecker(context).getIncompatiblePackageVersions().keySet();
    }

    @Test
    public void checkComparesInstalledVersionWithRequiredOne() {
        // With no metadata there are no requirements, so the result must be Compatible.
        app.applicationInfo.metaData = null;
        assertEquals(CompatibilityStatus.Compatible, check());
        app.applicationInfo.metaData = new Bundle();
        // The required version is 5. With nothing installed the result is ServiceMissing. Version
        // 4 gives ServiceUpdateRequired because 4 < 5. Version 5 gives Compatible, so an equal
        // version satisfies the requirement.
        app.applicationInfo.metaData.putInt("required_amazon_package:com.example.dep", 5);
        assertEquals(CompatibilityStatus.ServiceMissing, check());
        install("com.example.dep", 4);
        assertEquals(CompatibilityStatus.ServiceUpdateRequired, check());
        install("com.example.dep", 5);
        assertEquals(CompatibilityStatus.Compatible, check());
    }

    @Test
    public void listsEveryMissingOrOutdatedPackageWithItsRequiredVersion() {
        app.applicationInfo.metaData.putInt("required_amazon_package:com.example.missing", 7);
        app.applicationInfo.metaData.putInt("required_amazon_package:com.example.old", 3);
        app.applicationInfo.metaData.putInt("required_amazon_package:com.example.current", 2);
        install("com.example.old", 2);
        install("com.example.current", 2);
        // Only unmet entries appear, each mapped to its required version. "missing" is absent, so
        // it maps to 7. "old" has 2 installed against 3 required, so it maps to 3. "current" has 2
        // installed against 2 required, so it is left out.
        final Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("com.example.missing", 7);
        expected.put("com.example.old", 3);
        assertEquals(expected, new CompatibilityChecker(context).getIncompatiblePackageVersions());
    }

    @Test
    public void fingerprintedPackageCountsOnlyWhenTheAppUsesIt() {
        app.applicationInfo.metaData.putInt("required_amazon_package:" + MESSAGING, 1);
        app.applicationInfo.metaData.putInt("required_amazon_package:" + MAPS, 1);
        // Both packages are required but neither is installed, yet the result is Compatible
        // because the app shows no sign of using them.
        assertEquals(CompatibilityStatus.Compatible, check());

        // Requesting a permission under the messaging namespace makes only the messaging
        // requirement count.
        app.requestedPermissions = new String[] {"com.amazon.device.messaging.permission.RECEIVE"};
        assertEquals(Collections.singleton(MESSAGING), incompatiblePackages());
        // Clearing the permission leaves the maps API key as the only usage signal, so only MAPS
        // is reported.
        app.requestedPermissions = null;
        app.applicationInfo.metaData.putString("com.google.android.maps.v2.API_KEY", "key");
        assertEquals(Collections.singleton(MAPS), incompatiblePackages());
    }

    @Test
    public void valueThatIsNotAnIntRequiresAnyInstalledVersion() {
        // A string value, even one holding digits, is not read as a minimum version, so installed
        // version 1 is enough.
        app.applicationInfo.metaData.putString("required_amazon_package:com.example.dep", "9");
        install("com.example.dep", 1);
        assertEquals(CompatibilityStatus.Compatible, check());
    }
}
