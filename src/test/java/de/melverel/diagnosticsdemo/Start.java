/*
 * Starts UnifiedMainActivity under Robolectric with native graphics, prints the resulting view
 * tree to standard output, and draws the decor view into a PNG. print walks the tree depth-first,
 * indenting two spaces per level. The output comes only after idling the main looper, so posted
 * layout and load work is reflected.
 */
package de.melverel.diagnosticsdemo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: App and the launcher activity are created as Android
 * does, then the screen's views are printed and drawn into target/screen.png. Run it with
 * `mvn test -Dtest=Start` (the test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // setupActivity drives the whole lifecycle up to resumed; the idle then runs work posted
        // during it.
        UnifiedMainActivity activity = Robolectric.setupActivity(UnifiedMainActivity.class);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // A view that was never laid out reports width or height 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there for
        // the write to succeed.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void print(View view, String indent) {
        String text = "";
        if (view instanceof TextView) {
            // Text views show their text and WebViews show the last URL loaded into them; other
            // views show neither.
            text = " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof WebView) {
            text = " " + Shadows.shadowOf((WebView) view).getLastLoadedUrl();
        }
        // Views without an id report NO_ID (−1), so only positive ids are turned into resource
        // entry names.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Both INVISIBLE and GONE are printed as hidden.
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
