/*
 * Applies the application's shared fonts to text views by walking a view hierarchy recursively,
 * starting from an activity's content view or from a given root. Views tagged "header" get the
 * header font and all other text views get the common font. A font that is null leaves that view's
 * typeface unchanged.
 */
package de.melverel.diagnosticsdemo.utils.gui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnosticsdemo.app.App;

public class GUIUtils {

    public static void applyFontsToActivity(Activity act) {
        View root = act.findViewById(android.R.id.content);
        applyFonts(root);
    }

    public static void applyFontsToViewHierarchy(View root) {
        applyFonts(root);
    }

    private static void applyFonts(View v) {
        try {
            // Group children are visited depth first; each recursive call has its own try, so a
            // failure on one child does not stop its siblings.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    applyFonts(vg.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                String tag = getViewTag(v);
                // The tag is compared through its toString, so any tag object whose string is
                // "header" selects the header font.
                if (tag != null && tag.equals("header")) {
                    if (App.get().fontHeader != null)
                        ((TextView) v).setTypeface(App.get().fontHeader);
                } else {
                    if (App.get().fontCommon != null)
                        ((TextView) v).setTypeface(App.get().fontCommon);
                }

                // forceLayout marks the view for re-measurement so the new typeface's metrics are
                // applied on the next layout pass.
                v.forceLayout();
            }
        } catch (Exception e) {
            Logger.error("GUIUtils", String.format("Error occured when trying to apply font for %s view", v));
            e.printStackTrace();
        }
    }


    private static String getViewTag(View view) {
        Object objectTag = view.getTag();
        if (objectTag == null) {
            return null;
        }
        // Returns the tag's string form, or null when the view has no tag, which applyFonts then
        // treats as a non-header view.
        return objectTag.toString();
    }

}
