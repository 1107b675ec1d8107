/*
 * Opens MainActivity under Robolectric and checks what the first screen shows: the connect control
 * with its description, the disconnected status, a non-empty profile list and the import button. A
 * second test draws the connect view natively at xxhdpi and measures how wide the white logo comes
 * out.
 */
package ru.telretia.webveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsConnectButtonProfilesAndStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.connectView.isShown());
        assertEquals("Подключиться", activity.connectView.getContentDescription());
        assertEquals("Отключено", activity.statusView.getText().toString());
        assertTrue(activity.profileList.getChildCount() > 0);
        assertTrue(activity.importButton.isShown());
    }

    /** At density 3 the logo, brightened to white, spans at most its 64 units of the ring's 190. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    public void logoKeepsItsSizeOnADenseScreen() {
        ConnectionView view = Robolectric.buildActivity(MainActivity.class).setup().get().connectView;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int white = 0;
        // Only the middle row is scanned, and only pixels that are exactly white count. At density
        // 3 the 64-unit logo is 192 px wide, so 150 white pixels passes, while 200 fails because
        // the logo grew with the ring.
        for (int x = 0; x < bitmap.getWidth(); x++) if (bitmap.getPixel(x, bitmap.getHeight() / 2) == Color.WHITE) white++;
        assertTrue(white + " px of " + bitmap.getWidth(), white > 0 && white <= 64 * 3);
    }
}
