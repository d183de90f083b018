// Stand-in for RxPermissions (rx1 API, com.tbruyelle.rxpermissions), which no registry here
// serves: it shows no dialog; a request answers whether the system holds every permission now.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import rx.Observable;

public class RxPermissions {

    private final Context mCtx;

    private RxPermissions(Context ctx) {
        mCtx = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
    }

    public static RxPermissions getInstance(Context ctx) {
        return new RxPermissions(ctx);
    }

    /** Emits once, on subscription: true when every permission is granted. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    return Observable.just(false);
                }
            }
            return Observable.just(true);
        });
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mCtx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
