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
        png(a.getWindow().getDecorView(), new File(dir, "activity.png"));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            png(d.getWindow().getDecorView(), new File(dir, "dialog.png"));
        }
        System.out.println("Title: " + a.getSupportActionBar().getTitle() + "; PNGs in " + dir.getAbsolutePath());
    }

    private static void png(View v, File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
