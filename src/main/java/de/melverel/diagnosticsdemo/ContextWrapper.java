package de.melverel.diagnosticsdemo;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Base context of the activity with its resources set to one language.
 */
public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale newLocale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(newLocale);
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }
}
