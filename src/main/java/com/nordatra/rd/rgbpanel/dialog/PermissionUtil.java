/*
 * Reports whether every listed runtime permission is granted. Devices below API level 23 and a
 * null context are treated as having all of them.
 */
package com.nordatra.rd.rgbpanel.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionUtil {
    public static final PermissionHelper helper = new PermissionHelper(null);

    public static final class PermissionHelper {
        private PermissionHelper() {
        }

        public PermissionHelper(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean hasPermissions(Context context, String... allPermissionNeeded) {
            Intrinsics.checkNotNullParameter(allPermissionNeeded, "allPermissionNeeded");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null) {
                return true;
            }
            // Stops at the first permission that is not granted. An empty list returns true.
            for (String permission : allPermissionNeeded) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }
}
