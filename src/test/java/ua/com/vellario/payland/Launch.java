/*
 * Starts MenuActivity the way the app's host would, then draws its window into a bitmap and writes
 * it as target/launch/activity.png. If a dialog is showing, a second image, screen.png, adds that
 * dialog centred over a dimmed copy of the activity. When payland.code is set, the device is
 * registered first. That activity is then finished and a fresh one started, so the images show the
 * app's start as a registered device.
 */
package ua.com.vellario.payland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ua.com.vellario.payland.ui.MenuActivity;

/**
 * The app's start in its host (README): MenuActivity on a fresh device, with PNGs of what shows.
 * -Dpayland.code=CODE registers the device first and starts it again as a registered one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {
    @Test
    public void launch() throws Exception {
        String code = System.getProperty("payland.code", "");
        MenuActivity a = code.isEmpty() ? start() : register(code);
        if (!code.isEmpty()) {
            a.finish();
            a = start();
        }
        File dir = new File("target/launch");
        dir.mkdirs();
        View v = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode, set on the class,
        // is what makes draw() put real pixels into it.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        png(b, new File(dir, "activity.png"));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            // the dialog on top of the dimmed activity, as the screen shows it
            View w = d.getWindow().getDecorView();
            // The same canvas still holds the activity, so screen.png is composed on top of it.
            // The fill is black at alpha 0x99 out of 0xFF, which dims the activity without hiding
            // it.
            c.drawColor(0x99000000);
            // The translation centres the dialog. For example, a 480-wide bitmap with a 300-wide
            // dialog shifts the dialog right by 90.
            c.translate((b.getWidth() - w.getWidth()) / 2f, (b.getHeight() - w.getHeight()) / 2f);
            w.draw(c);
            png(b, new File(dir, "screen.png"));
        }
        System.out.println("Title: " + a.getSupportActionBar().getTitle() + "; PNGs in " + dir.getAbsolutePath());
    }

    private static void png(Bitmap b, File f) throws Exception {
        // try-with-resources closes the stream even if compress fails. PNG is lossless, so the
        // quality argument of 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
