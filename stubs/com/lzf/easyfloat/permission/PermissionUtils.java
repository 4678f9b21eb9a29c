// Replacement for the EasyFloat library (not served): the overlay ("draw over other apps") permission.
package com.lzf.easyfloat.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lzf.easyfloat.interfaces.OnPermissionResult;
import com.lzf.easyfloat.utils.LifecycleCallbacks;

public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static boolean checkPermission(Context context) {
        // Only Settings.canDrawOverlays is asked here, while EasyFloat's own check also runs
        // vendor-specific ROM checks.
        return Settings.canDrawOverlays(context);
    }

    /** Opens the package's overlay settings; reports the permission when the activity resumes. */
    public static void requestPermission(final Activity activity, final OnPermissionResult result) {
        activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed != activity) return;
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                result.permissionResult(checkPermission(activity));
            }
        });
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
