// Stand-in for RxPermissions (rx1 API, com.tbruyelle.rxpermissions), which no registry here
// serves: a request asks the system for the permissions not yet granted, through its own
// PermissionRequestActivity, and answers whether all are granted.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class RxPermissions {

    private final Context mCtx;

    private RxPermissions(Context ctx) {
        mCtx = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
    }

    /**
     * Builds a new object on every call, whereas the library's getInstance keeps and returns one
     * shared instance.
     */
    public static RxPermissions getInstance(Context ctx) {
        return new RxPermissions(ctx);
    }

    /**
     * Emits once: true at once when every permission is granted; otherwise asks the system for
     * the missing ones and emits, after the answer, true when the user granted them all.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                return Observable.just(true);
            }
            final AsyncSubject<Boolean> answer = AsyncSubject.create();
            mCtx.startActivity(new Intent(mCtx, PermissionRequestActivity.class)
                    .putExtra(PermissionRequestActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                    .putExtra(PermissionRequestActivity.EXTRA_ANSWER, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int granted, Bundle data) {
                            answer.onNext(granted == 1);
                            answer.onCompleted();
                        }
                    })
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return answer;
        });
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mCtx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
