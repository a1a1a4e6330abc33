/*
 * Each test starts MainActivity offline in its UI testing mode, so banners, departments, services
 * and ambassadors come from bundled assets or from a catalog put into preferences before launch.
 * Taps go through Screen, which idles the main looper after each one. Where a tap leads is read
 * from the last URL loaded into the visible WebView, with StoreRepository.BASE as the prefix.
 * Banner rotation is driven by advancing the looper clock, not by waiting in real time.
 */
package co.quarozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bundled banners, the Departments tab, services and ambassadors, from the data and art that ship in assets, in the app's offline UI testing mode. */
@RunWith(RobolectricTestRunner.class)
public class BundledTest {
    /**
     * Prefix of every expected store URL, so the assertions follow whatever base the repository
     * uses.
     */
    static final String STORE = StoreRepository.BASE;
    MainActivity activity;
    View root;

    /** Starts in the app's UI testing mode (a debuggable build and the intent extra): no network, bundled data only. */
    void launch(String cachedCatalog) {
        // Set on the shared application object before the activity is built, so the flag is
        // already in place when setup() runs.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Writes the Arabic catalog cache with commit(), which writes synchronously, so the
        // activity can read it at startup; null leaves the cache as it is.
        if (cachedCatalog != null) RuntimeEnvironment.getApplication().getSharedPreferences("store", 0).edit().putString("catalog.ar", cachedCatalog).commit();
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be read at once.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fz.uiTesting", true)).setup().get();
        root = StartTest.root(activity);
    }
    /**
     * The active banner's dot reads ━━ and the others read •, so the order of this list gives the
     * position of the banner on screen among the three.
     */
    List<String> dots() { return Screen.texts(root).stream().filter(text -> text.equals("━━") || text.equals("•")).collect(Collectors.toList()); }
    /**
     * Returns whichever of the three bundled banner pictures is on screen; get() fails the test if
     * none is found.
     */
    ImageView banner() { return Stream.of("عروض الأسبوع", "صوت أنقى", "ساعات لكل يوم").map(title -> Screen.picture(root, title)).filter(Objects::nonNull).findFirst().get(); }
    /**
     * The last URL loaded into the topmost visible WebView, which is how these tests see where a
     * tap led.
     */
    String loaded() { return shadowOf(Screen.page(root)).getLastLoadedUrl(); }

    @Test public void bundledBannersShowRotateJumpAndOpen() {
        launch(null);
        // Three bundled banners, with the first one active.
        assertEquals(List.of("━━", "•", "•"), dots());
        assertEquals("عروض الأسبوع", banner().getContentDescription()); assertTrue(banner().getDrawable() != null);
        // Advancing the looper clock by five seconds lets one scheduled rotation run, which moves
        // the active dot from the first banner to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("•", "━━", "•"), dots()); assertEquals("صوت أنقى", banner().getContentDescription());
        // The dot and the picture both carry the banner title as content description, so the match
        // that is not an ImageView is the third banner's dot.
        ArrayList<View> dot = new ArrayList<>(); root.findViewsWithText(dot, "ساعات لكل يوم", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        dot.stream().filter(view -> !(view instanceof ImageView)).findFirst().get().performClick();
        assertEquals(List.of("•", "•", "━━"), dots());
        ((View) banner().getParent()).performClick();
        // Tapping the third banner's container opens its watches category page.
        assertEquals(STORE + "/ar/shop/category/watches-818", loaded());
    }

    @Test public void departmentsExpandCollapseFilterAndOpen() {
        launch(null);
        // Opens the Departments tab; groups start collapsed and show only their child counts.
        Screen.click(root, "الأقسام");
        assertTrue(Screen.texts(root).containsAll(List.of("الطاقة والصوت", "3 قسمًا فرعيًا", "الكفرات والحماية", "الهواتف والأجهزة اللوحية", "الساعات الذكية")));
        assertFalse(Screen.shows(root, "الشواحن والكيابل"));
        // ⌄ expands the first group, and ⌃ collapses it again.
        Screen.click(root, "⌄");
        assertTrue(Screen.texts(root).containsAll(List.of("الشواحن والكيابل", "الشواحن اللاسلكية", "السماعات ومكبرات الصوت")));
        Screen.click(root, "⌃");
        assertFalse(Screen.shows(root, "الشواحن والكيابل"));
        // The filter applies as the text changes: a term that matches only the watch departments
        // hides the other groups, and a term that matches nothing shows the empty message.
        EditText filter = root.findViewWithTag("department_search");
        filter.setText("ساعات");
        assertTrue(Screen.texts(root).containsAll(List.of("الساعات الذكية", "أحزمة الساعات"))); assertFalse(Screen.shows(root, "الطاقة والصوت"));
        filter.setText("zzz");
        assertTrue(Screen.shows(root, "لا توجد أقسام مطابقة"));
        // Clearing the filter brings back every group before View All opens the first group's
        // category page.
        filter.setText("");
        Screen.click(root, "عرض الكل");
        assertEquals(STORE + "/ar/shop/category/power-sound-792", loaded());
        // Back leaves the web page and returns to the Departments tab, where the group has to be
        // expanded again before a child can be opened.
        activity.onBackPressed();
        Screen.click(root, "⌄"); Screen.click(root, "الشواحن اللاسلكية");
        assertEquals(STORE + "/ar/shop/category/wireless-chargers-811", loaded());
    }

    @Test public void descendsFollowsGrandchildrenAndStopsAtCyclesAndUnknownParents() throws Exception {
        launch(null);
        // Reflection replaces the category list inside the activity's store object before the tab
        // is first shown, so the tab is built from this tree.
        Field store = MainActivity.class.getDeclaredField("nativeStore"); store.setAccessible(true);
        Field categories = NativeStore.class.getDeclaredField("categories"); categories.setAccessible(true);
        // org.json accepts the unquoted keys and single quotes; the tree holds a chain 1→2→3, a
        // two-node cycle between 4 and 5, and a child of the missing id 99.
        categories.set(store.get(activity), new JSONArray("[{id:1,parent_id:0,name:'Top'},{id:2,parent_id:1,name:'Child'},{id:3,parent_id:2,name:'Grandchild'},"
                + "{id:4,parent_id:5,name:'Loop A'},{id:5,parent_id:4,name:'Loop B'},{id:6,parent_id:99,name:'Orphan'}]"));
        Screen.click(root, "الأقسام"); Screen.click(root, "⌄");
        // Top shows 2 because its grandchild is counted along with its child; entries whose
        // ancestry loops or reaches an unknown parent appear nowhere.
        assertTrue(Screen.texts(root).containsAll(List.of("Top", "2 قسمًا فرعيًا", "Child", "Grandchild")));
        assertFalse(Screen.shows(root, "Loop A") || Screen.shows(root, "Orphan"));
    }

    @Test public void servicesAmbassadorsAndReturnsPolicy() {
        // Puts a one-product catalog in the cache before launch.
        launch("{\"products\":[{\"id\":1,\"name\":\"Anker PowerCore 10000\",\"price\":12.5,\"website_path\":\"/shop/anker-powercore-10000\"}]}");
        Screen.click(root, "فروعنا · العناوين والمواعيد");
        assertEquals(STORE + "/ar/our-branches", loaded());
        activity.onBackPressed();
        Screen.click(root, "قيّم التطبيق على Google Play");
        // The rate entry starts a view intent for the app's store listing.
        assertEquals("https://play.google.com/store/apps/details?id=co.quarozo.app", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here on, Robolectric refuses intents that no installed activity resolves, so the
        // second tap fails and the app answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screen.click(root, "قيّم التطبيق على Google Play");
        assertEquals("لا يوجد تطبيق مناسب", ShadowToast.getTextOfLatestToast());
        // This entry opens a dialog titled with the same word.
        Screen.click(root, "التنبيهات");
        assertEquals("التنبيهات", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The ambassador's entry opens a store search for its term.
        Screen.click(root, "سالم");
        assertEquals(STORE + "/ar/shop?search=anker", loaded());
        activity.onBackPressed();
        // The returns policy link opens its store page.
        Screen.click(root, "سياسة الاسترجاع");
        assertEquals(STORE + "/ar/return-policy", loaded());
    }
}
