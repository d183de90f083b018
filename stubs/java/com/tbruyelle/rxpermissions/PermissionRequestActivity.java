// Part of the RxPermissions stand-in (RxPermissions.java): the activity through which a request
// asks the system for the missing permissions and hands the answer back to it.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

public class PermissionRequestActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_ANSWER = "answer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    /** Sends 1 when every permission was granted, 0 otherwise (an interrupted request has no results). */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        ResultReceiver answer = getIntent().getParcelableExtra(EXTRA_ANSWER);
        answer.send(granted ? 1 : 0, null);
        finish();
    }
}
