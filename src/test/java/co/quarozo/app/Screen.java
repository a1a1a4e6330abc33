/*
 * Static helpers let the tests query and operate the activity's view tree through its texts,
 * content descriptions and tags. Every lookup walks only visible views. Each action idles the main
 * looper afterwards so that posted work finishes before the next assertion, and until adds
 * wall-clock waiting for replies that come from background threads.
 */
package co.quarozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Reads and drives what the activity shows, as a person would: by the texts on screen. */
final class Screen {
    /** Runs the main looper until the condition holds, letting replies from other threads arrive. */
    static boolean until(BooleanSupplier condition, long millis) {
        // The loop idles before each check and sleeps 20 ms between checks; as a do-while it
        // checks at least once even for a zero wait, and an interrupt ends it as a failure.
        long end = System.currentTimeMillis() + millis;
        do { shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return true; try { Thread.sleep(20); } catch (InterruptedException e) { return false; } } while (System.currentTimeMillis() < end);
        return false;
    }
    /** The shown texts, on screen or scrolled away. */
    static List<String> texts(View view) { List<String> out = new ArrayList<>(); for (TextView text : views(view)) out.add(text.getText().toString()); return out; }
    /**
     * Depth-first in child order, so texts higher in the tree come first in the lists.
     */
    static List<TextView> views(View view) { List<TextView> out = new ArrayList<>(); collect(view, out); return out; }
    /**
     * Matches the whole text exactly and returns the first such view.
     */
    static TextView find(View root, String text) { for (TextView view : views(root)) if (view.getText().toString().equals(text)) return view; return null; }
    static boolean shows(View root, String text) { return find(root, text) != null; }
    /** Taps the text, or the nearest clickable view that holds it. */
    static void click(View root, String text) {
        // Fails with the visible texts listed, to show what was there instead.
        View view = find(root, text); if (view == null) throw new AssertionError("Not on screen: " + text + " in " + texts(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        // Idling lets work posted by the click handler run before the caller asserts.
        view.performClick(); shadowOf(Looper.getMainLooper()).idle();
    }
    /** The picture described so, or null. */
    static ImageView picture(View root, String description) { ArrayList<View> found = new ArrayList<>(); root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); return (ImageView) found.stream().filter(view -> view instanceof ImageView).findFirst().orElse(null); }
    /** The web page on screen, a tab's or a popup's. */
    static WebView page(View view) {
        // Views that are not visible are skipped together with their subtrees.
        if (view.getVisibility() != View.VISIBLE) return null; if (view instanceof WebView) return (WebView) view;
        // Children are searched last to first, so the child drawn on top is found first, which
        // puts a popup ahead of the tab page beneath it.
        if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) { WebView page = page(((ViewGroup) view).getChildAt(i)); if (page != null) return page; }
        return null;
    }
    /**
     * A minimal request for calling WebViewClient methods directly: always GET, no headers, never
     * a redirect.
     */
    static WebResourceRequest request(String url, boolean gesture, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return mainFrame; } public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; } public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    private static void collect(View view, List<TextView> views) {
        // An invisible or gone view hides its whole subtree, but views scrolled out of sight still
        // count.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; an EditText with text is included because it is a TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) views.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }
}
