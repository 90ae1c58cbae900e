/*
 * Draws a view, or an activity's decor view, into an ARGB bitmap and writes it as a PNG under
 * target/screens, creating that folder when needed.
 */
package com.lanretro.aquasmart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draws a screen into target/screens/NAME.png (the calling test sets native graphics mode).
 */
public class Screenshot {

    public static void save(Activity activity, String name) {
        save(activity.getWindow().getDecorView(), name);
    }

    /** For a dialog: Screenshot.save(dialog.getWindow().getDecorView(), name). */
    public static void save(View view, String name) {
        // A view that has not been laid out has zero width or height, and createBitmap rejects
        // zero dimensions, so each side is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Wraps I/O failures in an unchecked exception so calling tests need not declare them.
            throw new RuntimeException(e);
        }
    }
}
