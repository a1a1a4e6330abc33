/*
 * Renders MainActivity on a tall xxhdpi phone with native graphics and gives network replies and
 * pictures about five seconds to arrive. It then draws the decor view into a bitmap, saves it as a
 * PNG and prints every text view that is actually on screen. It asserts nothing.
 */
package co.quarozo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command's host: launches MainActivity on a tall phone screen, saves target/screen.png and prints the texts on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1280dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.until(() -> false, 5000); // Lets the store's replies and pictures arrive.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream creates no
        // directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // Unlike Screen.texts, this skips views that are clipped away, since they report no
        // visible rectangle.
        for (TextView text : Screen.views(window)) if (text.getGlobalVisibleRect(new Rect())) System.out.println("screen: " + text.getText());
    }
}
