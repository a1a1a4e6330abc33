/*
 * Checks what a fresh MainActivity shows under the default Arabic locale: the header, the native
 * home and the five tabs. It also checks the right-to-left layout, the light and night background
 * colours, and that the root pads itself by the system-bar insets.
 */
package co.quarozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launch screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The view the activity set as its content; the other test classes use it as the root of every
     * lookup.
     */
    static View root(MainActivity activity) { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    @Test public void launchShowsHeaderNativeHomeAndFiveTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = root(activity);
        List<String> texts = Screen.texts(root);
        assertTrue(texts.containsAll(List.of("تقنية تناسب يومك", "EN", "الرئيسية", "الأقسام", "المفضلة", "السلة", "حسابي")));
        assertTrue(!Screen.shows(root, "›")); // Back shows only over a web page.
        assertNotNull(root.findViewWithTag("home_search"));
        // The light background colour; the night test expects a different one.
        assertEquals(0xfff5f7fc, ((ColorDrawable) root.getBackground()).getColor());
        // Arabic resolves right to left: the header's direction, and Home drawn in the tab bar's right half.
        assertEquals(View.LAYOUT_DIRECTION_RTL, ((View) Screen.find(root, "EN").getParent()).getLayoutDirection());
        View home = Screen.find(root, "الرئيسية");
        // In right-to-left order the first tab starts in the right half of the bar.
        assertTrue(home.getLeft() >= ((View) home.getParent()).getWidth() / 2);
        // Each side of the dispatched insets must become the same padding, so the content clears
        // the status and navigation bars.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        assertEquals(List.of(1, 24, 3, 48), List.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }

    /**
     * The night qualifier selects night resources for this test only.
     */
    @Config(qualifiers = "night")
    @Test public void nightModeUsesNightColours() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xff09151c, ((ColorDrawable) root(activity).getBackground()).getColor());
    }
}
