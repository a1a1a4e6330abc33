/*
 * Runs MainActivity against the stub store server, which is reached through the HTTPS proxy
 * settings, and waits with Screen.until for replies that arrive on other threads. The offline
 * helper points the proxy port elsewhere for one action and then restores it, which is how
 * failures, cached catalogs and images on disk are exercised. Shelves, search, wishlist, cards and
 * cart are read back through screen texts and the store preferences under catalog.ar, catalog.en,
 * banners and searches. The last tests call StoreRepository's static rules and a repository
 * instance directly.
 */
package co.quarozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home catalog, server banners, search, wishlist, product cards, Add to Bag and remote images against the stub store server, and StoreRepository's rules. */
@RunWith(RobolectricTestRunner.class)
public class StoreServerTest {
    /**
     * CHARGER is a product name from the stub catalog; the tests wait for it as the sign that the
     * catalog arrived.
     */
    static final String STORE = StoreRepository.BASE, CHARGER = "شاحن أنكر Anker Nano Charger بقوة 20 واط";
    /**
     * The notice shown after a successful Add to Bag; tapping it opens the cart.
     */
    static final String NOTICE = "✓ أُضيف إلى السلة · عرض السلة";
    MainActivity activity;
    View root;

    /**
     * Builds a new activity on each call; preferences and cache files persist within a test, so a
     * second launch sees what the first one saved.
     */
    View launch() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); root = StartTest.root(activity); return root; }
    /** Runs with the store out of reach: the proxy port points where nothing listens. */
    void offline(Runnable action) { String port = System.getProperty("https.proxyPort"); System.setProperty("https.proxyPort", "9"); try { action.run(); } finally { System.setProperty("https.proxyPort", port); } }
    /**
     * Launches offline and waits up to 10 s for the retry text that marks the failed catalog
     * request.
     */
    void launchOffline() { offline(() -> { launch(); Screen.until(() -> Screen.shows(root, "حاول مجددًا"), 10000); }); }
    /**
     * Waits up to 15 s until all the given texts are on screen at the same time.
     */
    boolean waitFor(String... texts) { return Screen.until(() -> Screen.texts(root).containsAll(List.of(texts)), 15000); }
    /**
     * Submits the term the way the keyboard's search key would, through the field tagged
     * home_search.
     */
    void search(String term) { EditText field = root.findViewWithTag("home_search"); field.setText(term); field.onEditorAction(EditorInfo.IME_ACTION_SEARCH); }

    @Test public void homeShowsServerCatalogAndShelvesAndCachesThem() {
        launch();
        // Every shelf title and the first product must appear from the server catalog.
        assertTrue(waitFor(CHARGER, "عروض تستحق المشاهدة", "وصل حديثًا", "مكبرات الصوت", "الأكثر مبيعًا", "كما تظهر في الموقع"));
        assertTrue(Screen.shows(root, "سماعة جي بي إل JBL Go 3 Speaker"));
        // The Arabic reply is cached under catalog.ar, and none of it lands under catalog.en.
        assertTrue(activity.getSharedPreferences("store", 0).getString("catalog.ar", "").contains(CHARGER));
        assertFalse(activity.getSharedPreferences("store", 0).getString("catalog.en", "").contains("Anker"));
    }

    @Test public void failedCatalogShowsMessageThenTryAgainLoadsAndSavedProductsStay() {
        // There is no cache yet, so the failure message shows together with the open-store and
        // refresh actions.
        launchOffline();
        assertTrue(Screen.texts(root).containsAll(List.of("تعذّر تحميل المنتجات", "افتح المتجر", "تحديث المنتجات")));
        // The retry runs with the network back, so the catalog loads and the message goes away.
        Screen.click(root, "حاول مجددًا");
        assertTrue(waitFor(CHARGER)); assertFalse(Screen.shows(root, "تعذّر تحميل المنتجات"));
        // A second offline launch finds the catalog saved by the retry and shows it with the
        // saved-products note.
        launchOffline();
        assertTrue(Screen.texts(root).containsAll(List.of("تعرض آخر المنتجات المحفوظة", CHARGER)));
        Screen.click(root, "افتح المتجر");
        assertEquals(STORE + "/ar/shop", shadowOf(Screen.page(root)).getLastLoadedUrl());
    }

    @Test public void serverBannersReplaceBundledOnesAndAreSaved() {
        launch();
        // Two dots instead of the bundled three show that the server's two banners took over.
        assertTrue(Screen.until(() -> Screen.texts(root).stream().filter(text -> text.equals("━━") || text.equals("•")).count() == 2, 15000));
        // The picture arrives later than the banner itself, so the test waits for its drawable
        // separately.
        assertTrue(Screen.until(() -> Screen.picture(root, "أحدث الهواتف").getDrawable() != null, 15000));
        assertTrue(activity.getSharedPreferences("store", 0).getString("banners", "").contains("أحدث الهواتف"));
    }

    @Test public void searchShowsDiscoverySuggestionsResultsAndMore() {
        launch(); assertTrue(waitFor(CHARGER));
        EditText field = root.findViewWithTag("home_search"); field.requestFocus();
        assertTrue(Screen.texts(root).containsAll(List.of("ماركات شائعة", "Apple", "Samsung", "Anker", "JBL")));
        // After 250 ms of looper time, the typed prefix fills the second child of the field's
        // container with six suggestion rows.
        field.setText("an"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        ViewGroup suggestions = (ViewGroup) ((ViewGroup) field.getParent()).getChildAt(1);
        assertTrue(Screen.until(() -> suggestions.getChildCount() == 6, 15000));
        // A blank term searches nothing, so no results header appears.
        search("   ");
        assertFalse(Screen.shows(root, "نتائج البحث"));
        search("JBL");
        assertTrue(waitFor("نتائج البحث", "سماعة جي بي إل JBL Go 3 Speaker")); assertFalse(Screen.shows(root, CHARGER));
        // A one-letter term yields a first page of 24 cards, counted by their hearts, and a More
        // button; More adds the remaining 4 to make 28, and the button disappears.
        search("a");
        assertTrue(waitFor("عرض المزيد")); assertEquals(24, Collections.frequency(Screen.texts(root), "♡"));
        Screen.click(root, "عرض المزيد");
        assertTrue(Screen.until(() -> Collections.frequency(Screen.texts(root), "♡") == 28, 15000)); assertFalse(Screen.shows(root, "عرض المزيد"));
        // No matches shows the empty state with a way back home.
        search("zzzz");
        assertTrue(waitFor("لا توجد منتجات"));
        Screen.click(root, "العودة للرئيسية");
        assertTrue(waitFor("عروض تستحق المشاهدة"));
        field = root.findViewWithTag("home_search"); field.requestFocus();
        // Recent searches are listed newest first and leave out the blank term.
        assertTrue(Screen.texts(root).containsAll(List.of("عمليات البحث الأخيرة", "zzzz", "a", "JBL")));
    }

    @Test public void searchHistoryKeepsSixNewestWithoutCaseInsensitiveRepeats() throws Exception {
        launch();
        // Trace: newest first, the list would hold seven terms, but the older lowercase form of
        // the last term is dropped as a case-insensitive repeat, leaving six stored under searches
        // as a JSON array in newest-first order.
        for (String term : new String[]{"jbl", "Anker", "watch", "case", "iphone", "speaker", "JBL"}) search(term);
        assertEquals(new JSONArray("[\"JBL\",\"speaker\",\"iphone\",\"case\",\"watch\",\"Anker\"]").toString(), activity.getSharedPreferences("store", 0).getString("searches", ""));
    }

    @Test public void heartTogglesWishlist() {
        launch(); assertTrue(waitFor(CHARGER));
        // Filling a heart saves its product; the Wishlist tab then lists it, and emptying the
        // heart there brings back the empty hint.
        Screen.click(root, "♡");
        assertTrue(Screen.shows(root, "♥"));
        Screen.click(root, "المفضلة");
        assertTrue(waitFor("المفضلة", CHARGER));
        Screen.click(root, "♥");
        assertTrue(Screen.shows(root, "احفظ ما يعجبك\nاضغط القلب بجانب أي منتج")); assertFalse(Screen.shows(root, CHARGER));
    }

    @Test public void productCardShowsPricesAndOpensProductRecordingItAndRecommending() {
        launch(); assertTrue(waitFor(CHARGER));
        TextView name = Screen.find(root, CHARGER);
        List<String> card = Screen.texts((View) name.getParent());
        // The discount is rounded from the two prices: (8.000 − 6.500) / 8.000 = 18.75 %, shown as
        // 19 %. Prices use Arabic-Indic digits with three decimals, a no-break space before the
        // currency and a right-to-left mark after it.
        assertTrue(card.containsAll(List.of("خصم 19%", "٨٫٠٠٠\u00a0ر.ع.\u200f", "٦٫٥٠٠\u00a0ر.ع.\u200f", "أضف للسلة")));
        // The old price is drawn struck through.
        assertTrue((Screen.find((View) name.getParent(), "٨٫٠٠٠\u00a0ر.ع.\u200f").getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Tapping the name opens the product page and records the product as recently viewed.
        name.performClick();
        assertEquals(STORE + "/ar/shop/anker-nano-charger-20w-1", shadowOf(Screen.page(root)).getLastLoadedUrl());
        activity.onBackPressed();
        // Home is tapped on every attempt so that it rebuilds until the recently viewed and
        // recommended shelves appear.
        assertTrue(Screen.until(() -> { Screen.click(root, "الرئيسية"); return Screen.texts(root).containsAll(List.of("شاهدتها مؤخرًا", "منتجات مقترحة", "شاحن لاسلكي أنكر Anker MagGo Wireless Charger")); }, 15000));
    }

    @Test public void addToBagShowsNoticeAndCountOrOpensProductPage() {
        launch(); assertTrue(waitFor(CHARGER));
        Screen.click(root, "أضف للسلة");
        assertTrue(waitFor(NOTICE, "السلة (1)"));
        Screen.click(root, "أضف للسلة");
        assertTrue(waitFor(NOTICE, "السلة (2)")); // The session cookie keeps the same cart.
        Screen.click(root, NOTICE);
        assertEquals(STORE + "/ar/shop/cart", shadowOf(Screen.page(root)).getLastLoadedUrl());
        activity.onBackPressed();
        // Products with options get a button that opens their product page instead of adding them.
        Screen.click(root, "اختر الخيارات");
        assertEquals(STORE + "/ar/shop/apple-watch-se-9", shadowOf(Screen.page(root)).getLastLoadedUrl());
        activity.onBackPressed();
        // With the store unreachable, Add to Bag falls back to opening the product page.
        offline(() -> { Screen.click(root, "أضف للسلة"); assertTrue(Screen.until(() -> (STORE + "/ar/shop/anker-nano-charger-20w-1").equals(shadowOf(Screen.page(root)).getLastLoadedUrl()), 15000)); });
    }

    @Test public void remoteImagesArriveAndAreKeptOnDisk() {
        launch(); assertTrue(waitFor(CHARGER));
        assertTrue(Screen.until(() -> Screen.picture(root, CHARGER).getDrawable() != null, 15000));
        // The cache file name is img- followed by the hex of the image URL's String.hashCode(); a
        // negative hash shows as eight hex digits in two's complement.
        assertTrue(new File(activity.getCacheDir(), "img-" + Integer.toHexString((STORE + "/web/image/product.product/101/image_512").hashCode())).length() > 0);
        // Offline, the picture still comes from that file.
        launchOffline();
        assertTrue(Screen.until(() -> Screen.picture(root, CHARGER).getDrawable() != null, 15000));
    }

    @Test public void safeUrlAndApiRedirectRules() throws Exception {
        // A path that starts with a single slash is appended to the base.
        assertEquals(STORE + "/ar/shop?x=1", StoreRepository.safeURL("/ar/shop?x=1"));
        // Null, a path without a leading slash, a scheme-relative path, a path with a backslash
        // and an absolute URL all fall back to the bare base.
        for (String unsafe : new String[]{null, "shop", "//evil.example/x", "/a\\b", "https://evil.example/"}) assertEquals(STORE, StoreRepository.safeURL(unsafe));
        String api = "/fz/mobile/v1/catalog?q=a";
        // A redirect may keep the same API path with one language prefix in front, or move to the
        // bare host.
        assertTrue(StoreRepository.allowedApiRedirect(api, new URL(STORE + "/en/fz/mobile/v1/catalog?q=b")));
        assertTrue(StoreRepository.allowedApiRedirect(api, new URL("https://storefront.example/fz/mobile/v1/catalog")));
        // Rejected: a doubled language prefix, a different API path, another host, plain http, and
        // a non-default port.
        for (String next : new String[]{STORE + "/en/en/fz/mobile/v1/catalog", STORE + "/fz/mobile/v1/home", "https://evil.example/fz/mobile/v1/catalog", "http://www.storefront.example/fz/mobile/v1/catalog", "https://www.storefront.example:8443/fz/mobile/v1/catalog"})
            assertFalse(next, StoreRepository.allowedApiRedirect(api, new URL(next)));
        // A path outside the API is never allowed to redirect.
        assertFalse(StoreRepository.allowedApiRedirect("/shop", new URL(STORE + "/shop")));
    }

    @Test public void readLimitRecentCapAndFavoriteToggle() throws Exception {
        // The limit is inclusive: ten bytes pass a limit of 10 and fail a limit of 9 with
        // IOException.
        assertEquals(10, StoreRepository.read(new ByteArrayInputStream(new byte[10]), 10).length);
        assertThrows(IOException.class, () -> StoreRepository.read(new ByteArrayInputStream(new byte[10]), 9));
        StoreRepository repo = new StoreRepository(RuntimeEnvironment.getApplication());
        // Trace: after ids 1 to 13 only the newest twelve remain, 13 down to 2; adding 5 again
        // moves it to the front without making a duplicate.
        for (int id = 1; id <= 13; id++) repo.recent(new JSONObject().put("id", id));
        repo.recent(new JSONObject().put("id", 5));
        List<Integer> ids = new ArrayList<>(); JSONArray recent = repo.savedArray("recent"); for (int i = 0; i < recent.length(); i++) ids.add(recent.getJSONObject(i).getInt("id"));
        assertEquals(List.of(5, 13, 12, 11, 10, 9, 8, 7, 6, 4, 3, 2), ids);
        // favorite toggles, so a second call with the same id removes the entry.
        repo.favorite(new JSONObject().put("id", 7));
        assertTrue(repo.contains("favorites", 7));
        repo.favorite(new JSONObject().put("id", 7));
        assertFalse(repo.contains("favorites", 7));
        repo.close();
    }
}
