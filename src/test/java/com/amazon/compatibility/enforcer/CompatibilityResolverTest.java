/*
 * Tests that CompatibilityResolver turns a failing status into an activity PendingIntent for the
 * enforcer package. The intent carries the status and the calling app's package name. When there
 * is nothing to resolve, no intent is returned.
 */
package com.amazon.compatibility.enforcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityResolverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildsActivityIntentForTheResolver() {
        final PendingIntent pendingIntent = new CompatibilityResolver(context)
                .getErrorPendingIntent(CompatibilityStatus.ServiceUpdateRequired, 42);
        final ShadowPendingIntent shadow = shadowOf(pendingIntent);
        assertTrue(shadow.isActivityIntent());
        assertEquals(42, shadow.getRequestCode());
        // The flags are masked because other flags may be set alongside FLAG_CANCEL_CURRENT, and
        // only that bit is asserted.
        assertEquals(PendingIntent.FLAG_CANCEL_CURRENT, shadow.getFlags() & PendingIntent.FLAG_CANCEL_CURRENT);
        final Intent intent = shadow.getSavedIntent();
        assertEquals("com.amazon.application.compatibility.enforcer.INSTALL_REQUIRED_DEPENDENCIES", intent.getAction());
        assertEquals("com.amazon.application.compatibility.enforcer", intent.getPackage());
        // The status travels as a serializable extra, so the receiving activity gets the enum
        // constant back.
        assertEquals(CompatibilityStatus.ServiceUpdateRequired, intent.getSerializableExtra("compatibility_status"));
        assertEquals(context.getPackageName(), intent.getStringExtra("package_name"));
    }

    @Test
    public void noIntentWhenThereIsNothingToResolve() {
        final CompatibilityResolver resolver = new CompatibilityResolver(context);
        // Both a null status and Compatible yield null, so callers must check for null before
        // using the result.
        assertNull(resolver.getErrorPendingIntent(null, 1));
        assertNull(resolver.getErrorPendingIntent(CompatibilityStatus.Compatible, 1));
    }
}
