/*
 * Builds a PendingIntent that opens the enforcer package's install-dependencies activity for an
 * incompatible status. It passes the status and the calling app's package name as extras under the
 * two package-visible keys. A Compatible or null status yields null, so callers must check the
 * result before using it.
 */
package com.amazon.compatibility.enforcer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class CompatibilityResolver {
    private static final String COMPATIBILITY_ENFORCER_PACKAGE = "com.amazon.application.compatibility.enforcer";
    private static final String COMPATIBILITY_RESOLVER_ACTION = "com.amazon.application.compatibility.enforcer.INSTALL_REQUIRED_DEPENDENCIES";
    final static String KEY_COMPATIBILITY_STATUS = "compatibility_status";
    final static String KEY_PACKAGE_NAME = "package_name";

    private final Context mContext;

    public CompatibilityResolver(Context context) {
        mContext = context;
    }

    public PendingIntent getErrorPendingIntent(CompatibilityStatus status, int requestCode) {
        PendingIntent pendingIntent = null;
        if ((status != null) && (status != CompatibilityStatus.Compatible)) {
            final Intent intent = new Intent(COMPATIBILITY_RESOLVER_ACTION);
            // Setting the package limits delivery to that one app, even if other apps handle the
            // same action.
            intent.setPackage(COMPATIBILITY_ENFORCER_PACKAGE);
            intent.putExtra(KEY_COMPATIBILITY_STATUS, status);
            intent.putExtra(KEY_PACKAGE_NAME, mContext.getPackageName());
            // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent before creating this
            // one, so the extras always carry the latest status.
            pendingIntent = PendingIntent.getActivity(mContext, requestCode, intent,
                                                      PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pendingIntent;
    }
}
