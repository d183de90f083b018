package de.melverel.diagnostics.transfer.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;

/**
 * Opens the system dialog that asks the user to make the package from the extra the default SMS
 * app. It finishes at once and sets no result for the caller.
 */
public class SetDefaultMessageAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Get default SMS application from intent */
        String defaultSmsApp = getIntent().getStringExtra("defaultSmsApplication");
        /* Ask the user to make this package the default SMS app */
        Intent changeDefault = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        changeDefault.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
        startActivity(changeDefault);
        finish();
    }
}
