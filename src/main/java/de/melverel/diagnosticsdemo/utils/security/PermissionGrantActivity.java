/*
 * Walks the user through the permissions the app needs, in a fixed order, and then closes itself.
 * It first opens the system screen for drawing over other apps if that is not yet allowed. Next it
 * opens the screen for changing system settings. Each screen returns through onActivityResult,
 * which moves on to the next step. Last, it requests the storage and settings permissions at
 * runtime through RxPermissions and finishes once that request answers, whether or not the
 * permissions were granted.
 */
package de.melverel.diagnosticsdemo.utils.security;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;

import rx.functions.Action1;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionGrantActivity extends Activity {

    /**
     * The two request codes tell onActivityResult which settings screen has just returned.
     */
    private static final int REQ_MANAGE_OVERLAY = 1021337;

    private static final int REQ_MANAGE_SETTINGS = 1031337;

    /**
     * Permissions passed together to the runtime request in checkOtherPermissions.
     */
    private static final ArrayList<String> reqPerms = new ArrayList<>(2);

    static {
        reqPerms.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        reqPerms.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        reqPerms.add(Manifest.permission.WRITE_SETTINGS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        // overlay request
        if (needsOverlayRequest(context)) return;

        // Each needs method returns true once it has opened a settings screen, so onCreate stops
        // and the flow continues in onActivityResult.
        if (needsWriteSettingsRequest(context)) return;

        // try to get other permissions
        checkOtherPermissions(context);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getApplicationContext();

        // After the overlay screen, the write-settings step follows whatever the user chose there;
        // when that step is not needed, control falls through to the runtime request at the end.
        if (requestCode == REQ_MANAGE_OVERLAY) {

            if (needsWriteSettingsRequest(context)) {
                return;
            }

        } else if (requestCode == REQ_MANAGE_SETTINGS) {

            // The runtime request follows the write-settings screen regardless of its outcome, and
            // return avoids requesting twice.
            checkOtherPermissions(context);
            return;
        }

        // try to get other permissions again, this is paranoic
        checkOtherPermissions(context);
    }

    // ----------------------------------

    private void checkOtherPermissions(Context context) {
        // try to get other permissions
        RxPermissions.getInstance(context).request(reqPerms.toArray(new String[reqPerms.size()]))
            .subscribe(new Action1<Boolean>() {
                // Called with the combined grant result; the activity finishes even when
                // permissions were denied.
                @Override
                public void call(Boolean granted) {
                    // Always true pre-Marshmallow
                    PermissionGrantActivity.this.finish();
                }
            });

    }

    private boolean needsOverlayRequest(Context context) {
        // overlay request
        if (!Settings.canDrawOverlays(context)) {
            // The package URI opens the overlay screen directly for this app rather than the full
            // app list.
            Intent i = new Intent();
            i.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            i.setData(getPackageUri(context));

            try {
                // If no activity handles the intent, the flow skips to the runtime request; true
                // is still returned, so the caller stops either way.
                startActivityForResult(i, REQ_MANAGE_OVERLAY);

            } catch (Exception exc) {
                // try to get other permissions
                checkOtherPermissions(context);
            }
            return true;
        }
        return false;
    }

    private boolean needsWriteSettingsRequest(Context context) {
        // The settings permission is checked through RxPermissions, and its screen is opened only
        // when that check reports it as missing.
        if (!RxPermissions.getInstance(context).isGranted(Manifest.permission.WRITE_SETTINGS)) {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            i.setData(getPackageUri(context));

            try {
                startActivityForResult(i, REQ_MANAGE_SETTINGS);

            } catch (Exception exc) {
                // try to get other permissions
                checkOtherPermissions(context);
            }
            return true;
        }
        return false;
    }

    private Uri getPackageUri(Context context) {
        // Builds a URI of the form "package:<name>" from this app's package name, which the
        // settings actions use to target this app.
        return Uri.parse(String.format("package:%s", context.getPackageName()));
    }
}
