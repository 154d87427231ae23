/*
 * Starts MainActivity under Robolectric with native graphics, renders its decor view into a bitmap
 * saved as target/screen.png, and prints the chosen technology, each input box with its button
 * label, the bandwidth and the derived results. Each button's text serves as the printed name of
 * its box, so the unit that the label shows appears in the output.
 */
package com.elsator.laurent.mos_0;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: Robolectric stands in for the phone and launches MainActivity as Android does.
 * The window is drawn to target/screen.png and the boxes and results are printed. Run it with
 * mvn -B -q test -Dtest=Launch (the test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // The decor view's size after setup sets the bitmap size; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, as it does in a Maven build, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Technology: " + ((Spinner) activity.findViewById(R.id.Techno)).getSelectedItem());
        // buttons and boxes are parallel arrays: index i pairs a label with its value, so both
        // must list the views in the same order.
        int[] buttons = {R.id.Id_but, R.id.Gm_but, R.id.Vsat_but, R.id.Width_but, R.id.Length_but,
                R.id.SigmaId_but, R.id.SigmaVos_but};
        int[] boxes = {R.id.Id, R.id.Gm, R.id.Vsat, R.id.Width, R.id.Length, R.id.SigmaId, R.id.SigmaVos};
        for (int i = 0; i < boxes.length; i++) {
            System.out.println(text(activity, buttons[i]) + ": " + text(activity, boxes[i]));
        }
        System.out.println("BW: " + text(activity, R.id.BandWidth));
        // names and results are paired by index in the same way; the names are written out because
        // these views have no label button.
        String[] names = {"IdWeakLim", "Cgs", "Cgd", "Csbj", "Vth", "VthTot"};
        int[] results = {R.id.IdWeakLim, R.id.Cgs, R.id.Cgd, R.id.Csbj, R.id.Vth, R.id.VthTot};
        for (int i = 0; i < results.length; i++) {
            System.out.println(names[i] + ": " + text(activity, results[i]));
        }
        System.out.println("Screen: target/screen.png");
    }

    /**
     * Every id passed here must belong to a TextView or a subclass of it, or the cast throws.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
