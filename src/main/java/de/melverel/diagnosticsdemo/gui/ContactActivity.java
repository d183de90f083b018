package de.melverel.diagnosticsdemo.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import de.melverel.diagnosticsdemo.R;

import timber.log.Timber;

/**
 * Contact from the web UI: hands the user's feedback to a mail or messaging app of the user's
 * choice.
 */
public class ContactActivity extends Activity {

    public static void sendFeedback(Activity activity, String feedback) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, feedback);
        try {
            activity.startActivity(Intent.createChooser(i, null));
        } catch (ActivityNotFoundException e) {
            Timber.e("sendFeedback - " + e);
        }
    }
}
