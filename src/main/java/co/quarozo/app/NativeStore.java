/*
 * Builds a native storefront inside a container view handed in by the host activity, with three
 * tabs: home (banners, search, results and product shelves), departments (a filterable category
 * tree) and wishlist. show, refresh and load all end in render, which throws away the whole view
 * tree through reset and rebuilds it from fields such as products, categories, shelves, query and
 * category, then restores the scroll position. Repository callbacks update those fields. Each
 * callback checks closed first, and then a generation counter or the requested language, before
 * touching state. Images go through an in-memory LRU, a file cache and a three-thread pool, and
 * each result is posted back to the main looper. close stops the carousel timer, debounced
 * callbacks and image workers, and every pending callback checks the closed flag it sets.
 */
package co.quarozo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStore {
    private static final int BLUE = Color.rgb(0, 174, 240);
    private static final int ORANGE = Color.rgb(232, 140, 5);

    /**
     * Theme colours are chosen once in the constructor from the night-mode bit; they are final, so
     * this instance keeps its first palette even if the configuration changes later.
     */
    private final int INK, CANVAS, SURFACE, IMAGE;
    private final MainActivity host;
    private final FrameLayout container;
    /**
     * True only for debuggable builds started with the "fz.uiTesting" extra; it suppresses the
     * home request, the catalog and shelf loads in show and start, and every remote image fetch.
     */
    private final boolean testing;
    private final Typeface regular, bold;
    final StoreRepository repo;
    private ScrollView scroll;
    private LinearLayout content, bannerDots, suggestions;
    private ImageView bannerImage;
    private TextView bannerLabel;
    /**
     * loading is true from load until its current callback runs. failed mirrors whether that
     * callback got an error. cartUpdating blocks a second add-to-bag on any card until the first
     * request returns.
     */
    private boolean ar, closed, loading, failed, cartUpdating;
    /**
     * generation is bumped by every load and every language switch, and a load callback applies
     * only if it still matches its own id. nextOffset of -1 means there is no further page.
     * category 0 means unfiltered. shelvesPending counts shelf requests not yet answered.
     */
    private int tab, generation, nextOffset = -1, category, shelvesPending;
    /**
     * One saved vertical offset per tab index 0 to 2; tabs numbered 3 or above are never recorded.
     */
    private final int[] scrollOffsets = new int[3];
    private String query = "", currency = "OMR";
    /**
     * products starts as an empty array, and restore falls back to one too, so the length checks
     * in home and retry never meet null.
     */
    private JSONArray categories, banners, ambassadors, products = new JSONArray();
    /**
     * Keyed by the five shelf keys from loadShelves plus "recommendations"; it is cleared on a
     * language switch because its product names are language-specific.
     */
    private final Map<String, JSONArray> shelves = new HashMap<>();
    /**
     * Ids of top-level departments whose subcategories are shown; it survives re-renders and tab
     * switches.
     */
    private final Set<Integer> expanded = new HashSet<>();
    private final ExecutorService pictures = Executors.newFixedThreadPool(3);
    /**
     * Bounded by decoded pixel bytes rather than entry count, so the cache holds roughly 12 MiB of
     * bitmaps whatever their number.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    /**
     * URLs with a download in flight, so repeated requests for one URL share a single fetch; this
     * set and imageTargets are only touched under the imageTargets lock.
     */
    private final Set<String> pendingImages = new HashSet<>();
    /**
     * Views waiting for each URL, held weakly so a view discarded by reset can be collected before
     * its download finishes.
     */
    private final Map<String, ArrayList<WeakReference<ImageView>>> imageTargets = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int campaign;
    /**
     * Every 5 seconds advances the banner when the home tab shows no search and the host is not
     * browsing; it reposts itself even when it skips the advance, so the timer runs until close
     * removes it.
     */
    private final Runnable carousel = new Runnable() {
        @Override public void run() {
            if (!closed && tab == 0 && query.isEmpty() && !host.isBrowsing()) {
                campaign++;
                if (bannerImage != null) updateBanner();
            }
            if (!closed) handler.postDelayed(this, 5000);
        }
    };

    NativeStore(MainActivity host, FrameLayout container, boolean arabic) {
        boolean dark = (host.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        INK = dark ? 0xFFEFF7FA : 0xFF0B3042;
        CANVAS = dark ? 0xFF09151C : 0xFFF5F7FC;
        SURFACE = dark ? 0xFF19272E : Color.WHITE;
        IMAGE = dark ? 0xFF1A2429 : 0xFFFAFBFC;
        this.host = host; this.container = container; ar = arabic;
        repo = new StoreRepository(host);
        // The debuggable flag is checked first, so the intent extra alone cannot switch on test
        // mode in a release build.
        testing = (host.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 && host.getIntent().getBooleanExtra("fz.uiTesting", false);
        regular = host.getResources().getFont(R.font.tajawal_regular);
        bold = host.getResources().getFont(R.font.tajawal_bold);
        // Bundled assets give categories, banners and ambassadors immediately, before any network
        // response; restore may then replace products, currency and banners from saved data.
        categories = repo.asset("StoreCategories.json");
        banners = repo.asset("StoreBanners.json");
        ambassadors = repo.asset("Ambassadors.json");
        restore();
        // The constructor posts the carousel exactly once; each run schedules the next.
        handler.postDelayed(carousel, 5000);
        // Banners are replaced only by a non-empty server array, which is also saved so restore
        // starts from it next time.
        if (!testing) repo.request("/fz/mobile/v1/home", null, (object, error) -> {
            if (!closed && error == null && object.optJSONArray("banners") != null && object.optJSONArray("banners").length() > 0) {
                banners = object.optJSONArray("banners");
                repo.saveArray("banners", banners);
                if (bannerImage != null) updateBanner();
            }
        });
    }

    /**
     * Reads the per-language snapshot ("catalog.ar" or "catalog.en") that load writes for
     * unfiltered first pages. If parsing fails, products becomes empty and currency keeps its
     * previous value.
     */
    private void restore() {
        try {
            JSONObject object = new JSONObject(repo.saved.getString("catalog." + (ar ? "ar" : "en"), "{}"));
            products = object.optJSONArray("products");
            if (products == null) products = new JSONArray();
            currency = object.optString("currency", "OMR");
        } catch (Exception ignored) { products = new JSONArray(); }
        // Saved banners win over the bundled asset only when at least one was saved.
        JSONArray savedBanners = repo.savedArray("banners");
        if (savedBanners.length() > 0) banners = savedBanners;
    }

    private String t(String arabic, String english) { return ar ? arabic : english; }
    /**
     * Converts dp to pixels and rounds; at density 2.75, 48 dp becomes 132 px.
     */
    private int dp(float value) { return Math.round(value * host.getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private TextView text(String value, int size, boolean heavy) {
        TextView view = new TextView(host); view.setText(value); view.setTextSize(size); view.setTextColor(INK); view.setTypeface(heavy ? bold : regular); view.setGravity(Gravity.START); return view;
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(host); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(host); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private void gap(LinearLayout layout, int height) { layout.addView(new View(host), new LinearLayout.LayoutParams(1, dp(height))); }
    private void pad(View view, int value) { view.setPadding(dp(value), dp(value), dp(value), dp(value)); }
    /**
     * Every button is a styled TextView at least 48 dp tall that gives haptic feedback before
     * running its action; the label doubles as the content description.
     */
    private TextView button(String label, Runnable action, boolean primary) {
        TextView view = text(label, 14, true); view.setGravity(Gravity.CENTER); view.setMinHeight(dp(48)); pad(view, 12);
        view.setBackground(shape(primary ? 0xFF0B3042 : SURFACE, 15)); view.setTextColor(primary ? Color.WHITE : INK);
        view.setClickable(true); view.setFocusable(true); view.setOnClickListener(v -> { v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); action.run(); }); view.setContentDescription(label); return view;
    }
    /**
     * Appends to content, so it needs a content built by reset; the returned heading is the title
     * view.
     */
    private TextView section(String title, String subtitle) {
        TextView heading = text(title, 23, true); gap(content, 20); content.addView(heading);
        if (subtitle != null) { TextView body = text(subtitle, 13, false); body.setTextColor(0xFF647780); content.addView(body); }
        gap(content, 12); return heading;
    }

    /**
     * Replaces the whole scroll view and content. bannerImage is nulled so the carousel and the
     * home response skip updateBanner until campaigns builds a new banner.
     */
    private void reset() {
        container.removeAllViews(); scroll = new ScrollView(host); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setBackgroundColor(CANVAS);
        // The uniform pad is immediately overridden by the uneven padding that follows.
        content = column(); content.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); pad(content, 20); content.setPadding(dp(20), dp(16), dp(20), dp(28));
        scroll.addView(content); container.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); bannerImage = null;
    }

    /**
     * Saves the outgoing tab's scroll before switching, so each of the first three tabs returns to
     * where it was left.
     */
    void show(int newTab, boolean newArabic) {
        if (scroll != null && tab < 3) scrollOffsets[tab] = scroll.getScrollY();
        tab = newTab;
        if (ar != newArabic) {
            // Bumping generation makes any in-flight catalog response from the old language fail
            // its check in load. Shelves and server categories hold old-language names, so shelves
            // are cleared and the bundled categories, named in both languages, come back.
            ar = newArabic; generation++; query = ""; category = 0; loading = false; shelves.clear(); categories = repo.asset("StoreCategories.json"); restore();
        }
        // render posts a scroll to the old position, and the post below is queued after it on the
        // same view, so the saved offset for the new tab wins.
        render();
        if (newTab < 3) { int offset = scrollOffsets[newTab]; scroll.post(() -> scroll.scrollTo(0, offset)); }
        // Home triggers a fetch only when it has no products at all and none is in flight; cached
        // products suppress it.
        if (newTab == 0 && !testing && !loading && products.length() == 0) load(false);
    }

    /**
     * Records the search, category and current tab's scroll so restoreState can bring them back;
     * products themselves are not saved here.
     */
    void saveState(Bundle state) {
        state.putString("native.query", query); state.putInt("native.category", category);
        if (scroll != null && tab < 3) scrollOffsets[tab] = scroll.getScrollY();
        state.putIntArray("native.offsets", scrollOffsets);
    }

    /**
     * Copies at most three offsets, so a longer saved array cannot overflow scrollOffsets.
     */
    void restoreState(Bundle state) {
        query = state.getString("native.query", ""); category = state.getInt("native.category", 0);
        int[] offsets = state.getIntArray("native.offsets");
        if (offsets != null) System.arraycopy(offsets, 0, scrollOffsets, 0, Math.min(offsets.length, 3));
    }
    /**
     * show may already have started a load, so the loading guard prevents a second request;
     * shelves load independently.
     */
    void start() {
        show(0, ar);
        if (!testing) { if (!loading) load(false); loadShelves(); }
    }
    /**
     * On home this refetches the first page and resets paging; other tabs just rebuild from local
     * data.
     */
    void refresh() { if (tab == 0) load(false); else render(); }

    /**
     * The position is read before reset replaces the ScrollView. current is captured because a
     * later render could replace the scroll field before the post runs.
     */
    private void render() {
        if (closed) return;
        int scrollY = scroll == null ? 0 : scroll.getScrollY();
        reset();
        if (tab == 0) home(); else if (tab == 1) departments(""); else if (tab == 2) favorites();
        ScrollView current = scroll;
        current.post(() -> current.scrollTo(0, scrollY));
    }

    /**
     * The search box is rebuilt on every render and refilled from query, so a typed but
     * unsubmitted term is lost on re-render.
     */
    private void home() {
        EditText search = new EditText(host); search.setSingleLine(true); search.setTextSize(15); search.setTypeface(regular); search.setTextColor(INK);
        search.setHint(t("ابحث عن منتج أو ماركة", "Search products & brands")); search.setContentDescription(search.getHint()); search.setTag("home_search");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setBackground(shape(SURFACE, 18)); pad(search, 16); search.setText(query);
        content.addView(search, new LinearLayout.LayoutParams(-1, dp(56)));
        suggestions = column(); content.addView(suggestions);
        // Accepts both the keyboard's search action and a hardware Enter on key-up, so one press
        // does not submit twice.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                performSearch(search.getText().toString()); return true;
            }
            return false;
        });
        // Focus shows recent searches and brands; losing focus clears the suggestion area.
        search.setOnFocusChangeListener((view, focused) -> {
            if (focused) showSearchDiscovery(search.getText().toString()); else if (suggestions != null) suggestions.removeAllViews();
        });
        // Each keystroke bumps request and cancels the queued lookup, so only text left alone for
        // 250 ms is sent. Typing "ca" then "cas" quickly sends just "cas" with request 2.
        search.addTextChangedListener(new TextWatcher() {
            int request;
            Runnable pending;
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                final int current = ++request; if (pending != null) handler.removeCallbacks(pending);
                String typed = value.toString().trim();
                showSearchDiscovery(typed);
                // Under two characters, only the discovery rows are shown; showSearchDiscovery
                // clears them for any non-empty text.
                if (typed.length() < 2) return;
                // Debounced live suggestions; stale responses are dropped by request number.
                pending = () -> repo.catalog(ar, typed, 0, 0, 6, false, (object, error) -> {
                    // The response is dropped if a newer keystroke came, the box lost focus, the
                    // tab changed, or the request failed.
                    if (closed || current != request || !search.hasFocus() || tab != 0 || error != null) return;
                    JSONArray matches = object.optJSONArray("products");
                    if (matches == null) return; suggestions.removeAllViews();
                    for (int i = 0; i < matches.length(); i++) { JSONObject item = matches.optJSONObject(i); if (item != null) suggestions.addView(button(item.optString("name"), () -> openProduct(item), false)); }
                });
                handler.postDelayed(pending, 250);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // content takes focus, which keeps the freshly built search field from starting focused.
        content.setFocusableInTouchMode(true); content.requestFocus(); gap(content, 12);
        // A non-empty query or a category switches home into results mode; "Back to home" clears
        // both and reloads the unfiltered first page.
        if (!query.isEmpty() || category != 0) {
            content.addView(button(t("العودة للرئيسية", "Back to home"), () -> { query = ""; category = 0; load(false); }, false));
            section(t("نتائج البحث", "Search results"), query); grid(products);
            if (loading) spinner(); if (failed) retry();
            // "Load more" appears only when the server returned a next offset and no request is
            // running.
            if (nextOffset >= 0 && !loading) content.addView(button(t("عرض المزيد", "Load more"), () -> load(true), true)); return;
        }
        campaigns(); trust(); departmentsStrip(); if (failed) retry();
        // With no products yet, home stops after the top sections and shows either a spinner or a
        // manual refresh.
        if (products.length() == 0) { if (loading) spinner(); else content.addView(button(t("تحديث المنتجات", "Refresh products"), () -> load(false), false)); return; }
        // Offers are the items whose compare_price exceeds price; if there are none, products 8 to
        // 15 stand in.
        JSONArray offers = new JSONArray(); for (int i = 0; i < products.length(); i++) { JSONObject item = products.optJSONObject(i); if (item != null && item.optDouble("compare_price", 0) > item.optDouble("price", 0)) offers.put(item); }
        if (offers.length() == 0) offers = slice(products, 8, 8, false);
        shelf(t("عروض تستحق المشاهدة", "Offers worth seeing"), t("إكسسوارات أصلية وماركات موثوقة", "Original & branded accessories"), offers, t("عرض", "Offer"), "/weekly-offers");
        section(t("اختيارات تلهم يومك", "Made for your everyday"), t("تسوّق حسب أسلوب حياتك", "Shop visually curated collections")); LinearLayout stories = row(); horizontal(stories);
        story(stories, "story-original.jpg", "/shop?search=car", t("إكسسوارات السيارة", "Car accessories")); story(stories, "story-global.jpg", "/shop?search=powerbank", t("البطاريات المتنقلة", "Power banks"));
        // The newest slice reads from the end: with 20 products it takes indexes 19 down to 12.
        shelf(t("وصل حديثًا", "New Arrival"), t("أحدث ما وصل إلى فون زون", "Fresh at QuaroZo"), slice(products, 0, 8, true), t("جديد", "New"), null);
        String[] keys = {"chargers", "watches", "speakers", "mobiles", "covers"};
        String[] arTitles = {"الشواحن والكيابل", "الساعات الذكية", "مكبرات الصوت", "الهواتف والأجهزة اللوحية", "الكفرات والحماية"};
        String[] enTitles = {"Chargers & Cables", "Smart Watches", "Speakers", "Mobiles & Tablets", "Covers"};
        // Each category shelf uses its server search results when present; otherwise a fixed
        // fallback drawn from products is used, and the subtitle says which.
        for (int i = 0; i < 5; i++) {
            JSONArray items = shelves.get(keys[i]); boolean fallback = items == null || items.length() == 0;
            if (fallback) items = i == 0 ? offers : i == 1 ? slice(products, 0, 8, true) : i == 2 ? slice(products, 4, 8, false) : i == 3 ? slice(products, 0, 8, false) : slice(products, 8, 8, false);
            shelf(t(arTitles[i], enTitles[i]), fallback ? t("مختارات من المتجر", "Selections from the store") : t("كما تظهر في الموقع", "In the same order as the website"), items, null, null);
        }
        JSONArray recent = repo.savedArray("recent"); if (recent.length() > 0) shelf(t("شاهدتها مؤخرًا", "Recently viewed"), t("تابع من حيث توقفت", "Pick up where you left off"), recent, null, null);
        // Recommendations appear only after loadRecommendations has answered; that callback does
        // not render, so they show on the next rebuild.
        if (shelves.containsKey("recommendations")) shelf(t("منتجات مقترحة", "Recommended Products"), t("منتجات حقيقية بناءً على ما شاهدته", "Real products related to what you viewed"), shelves.get("recommendations"), t("لك", "For you"), null);
        shelf(t("الأكثر مبيعًا", "Best Sellers"), t("اختيارات عملاء فون زون", "Popular with QuaroZo customers"), slice(products, 0, 8, false), t("الأفضل", "Best seller"), null);
        services(); ambassadors(); confidence(); section(t("وصلت إلى نهاية الصفحة", "You're all caught up"), t("اكتشف جميع المنتجات والأقسام في صفحة الأقسام", "Explore the full catalog from Departments")); content.addView(button(t("تصفح كل الأقسام", "Browse all departments"), () -> host.selectNativeTab(1), true));
    }

    /**
     * Blank input is ignored. The new term goes first and a case-insensitive duplicate is dropped,
     * keeping six in total: history ["case", "Watch"] plus "watch" gives ["watch", "case"].
     */
    private void performSearch(String value) {
        String clean = value.trim(); if (clean.isEmpty()) return; query = clean; category = 0; if (scroll != null) scroll.scrollTo(0, 0);
        JSONArray history = repo.savedArray("searches"); JSONArray updated = new JSONArray().put(clean);
        for (int i = 0; i < history.length() && updated.length() < 6; i++) if (!clean.equalsIgnoreCase(history.optString(i))) updated.put(history.optString(i));
        repo.saveArray("searches", updated);
        ((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(container.getWindowToken(), 0);
        load(false);
    }

    /**
     * Only an empty value adds content (history, then four brand shortcuts); any other value just
     * clears the area for live suggestions.
     */
    private void showSearchDiscovery(String value) {
        if (suggestions == null) return; suggestions.removeAllViews();
        if (value.isEmpty()) {
            JSONArray history = repo.savedArray("searches");
            if (history.length() > 0) { suggestions.addView(text(t("عمليات البحث الأخيرة", "Recent searches"), 14, true));
                for (int i = 0; i < history.length(); i++) { String term = history.optString(i); suggestions.addView(button(term, () -> performSearch(term), false)); } }
            suggestions.addView(text(t("ماركات شائعة", "Popular brands"), 14, true)); LinearLayout rail = row(); HorizontalScrollView scrollView = new HorizontalScrollView(host); scrollView.setHorizontalScrollBarEnabled(false); scrollView.addView(rail); suggestions.addView(scrollView);
            for (String brand : new String[]{"Apple", "Samsung", "Anker", "JBL"}) rail.addView(button(brand, () -> performSearch(brand), false));
        }
    }

    /**
     * The click uses the same campaign modulo as updateBanner, so it opens the banner on screen;
     * Math.max avoids dividing by zero when there are no banners.
     */
    private void campaigns() {
        FrameLayout banner = new FrameLayout(host); banner.setBackground(shape(SURFACE, 24)); banner.setClipToOutline(true);
        bannerImage = new ImageView(host); bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER); banner.addView(bannerImage, new FrameLayout.LayoutParams(-1, -1));
        content.addView(banner, new LinearLayout.LayoutParams(-1, dp(214)));
        banner.setOnClickListener(v -> { JSONObject item = banners.optJSONObject(campaign % Math.max(1, banners.length())); if (item != null) host.openStore(field(item, "destination_path", "destinationPath")); });
        bannerLabel = text("", 12, false); bannerLabel.setVisibility(View.GONE); content.addView(bannerLabel); bannerDots = row(); bannerDots.setGravity(Gravity.CENTER); content.addView(bannerDots); updateBanner();
    }

    /**
     * The index wraps with modulo: campaign 7 with 3 banners shows banner 1. Language-specific
     * keys are tried in snake_case, then camelCase.
     */
    private void updateBanner() {
        if (bannerImage == null || banners.length() == 0) return; int index = campaign % banners.length(); JSONObject item = banners.optJSONObject(index); if (item == null) return;
        String title = field(item, ar ? "title_ar" : "title_en", ar ? "titleAr" : "titleEn"); bannerImage.setContentDescription(title); bannerLabel.setText(title);
        // The bundled image shows at once; a remote image, if any, replaces it when the cache or
        // download delivers.
        String local = field(item, ar ? "local_image_ar" : "local_image_en", ar ? "localImageAr" : "localImageEn"); if (!local.isEmpty()) assetImage(bannerImage, "StorefrontAssets/" + local);
        String remote = field(item, ar ? "image_path_ar" : "image_path_en", ar ? "imagePathAr" : "imagePathEn"); if (remote.isEmpty()) remote = field(item, "image_path", "imagePath"); if (!remote.isEmpty()) image(bannerImage, remote);
        // Dots are rebuilt each time; the current one is an orange dash, and tapping a dot jumps
        // campaign to that index.
        bannerDots.removeAllViews(); for (int i = 0; i < banners.length(); i++) { final int target = i; TextView dot = button(i == index ? "━━" : "•", () -> { campaign = target; updateBanner(); }, false); dot.setBackgroundColor(Color.TRANSPARENT); dot.setTextColor(i == index ? ORANGE : 0xFFA9B6BC); JSONObject banner = banners.optJSONObject(i); dot.setContentDescription(field(banner, ar ? "title_ar" : "title_en", ar ? "titleAr" : "titleEn")); bannerDots.addView(dot, new LinearLayout.LayoutParams(dp(44), dp(44))); }
    }
    private void trust() {
        LinearLayout strip = row(); strip.setBackground(shape(SURFACE, 18)); String[] labels = {t("توصيل سريع", "Fast delivery"), t("ضمان أصلي", "Genuine warranty"), t("دفع آمن", "Secure payment")}; String[] icons = {"delivery", "shield", "lock"};
        // Three equal-weight cells share the strip width.
        for (int i = 0; i < 3; i++) { LinearLayout item = column(); item.setGravity(Gravity.CENTER); pad(item, 10); ImageView icon = new ImageView(host); icon.setImageDrawable(new StoreIcon(icons[i], BLUE)); item.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24))); TextView caption = text(labels[i], 10, true); caption.setGravity(Gravity.CENTER); item.addView(caption); strip.addView(item, new LinearLayout.LayoutParams(0, dp(74), 1)); }
        content.addView(strip);
    }
    private void departmentsStrip() {
        section(t("تسوّق حسب القسم", "Shop by department"), t("وصول أسرع لما تبحث عنه", "A faster way to what you need")); LinearLayout rail = row(); horizontal(rail);
        String[] arNames = {"الصوتيات والفيديو", "الكفرات والحماية", "الشواحن والكيابل", "الهواتف والأجهزة اللوحية", "الساعات الذكية", "إكسسوارات السيارات", "العروض الأسبوعية"};
        String[] enNames = {"Audio & video", "Cases & protection", "Chargers & cables", "Phones & tablets", "Smart watches", "Car accessories", "Weekly offers"};
        String[] images = {"category-audio.png", "category-cases.webp", "category-chargers.webp", "category-phones.png", "category-watches.webp", "category-car.webp", "category-offers.webp"};
        String[] paths = {"/shop/category/power-sound-792", "/shop/category/covers-protection-793", "/shop?search=charger", "/shop/category/Phones-820", "/shop/category/watches-818", "/shop?search=car", "/weekly-offers"};
        // The four arrays are parallel by index; each tile opens its path in the host store.
        for (int i = 0; i < 7; i++) { String path = paths[i]; LinearLayout item = column(); item.setBackground(shape(SURFACE, 20)); pad(item, 8); ImageView icon = new ImageView(host); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); assetImage(icon, "StorefrontAssets/" + images[i]); item.addView(icon, new LinearLayout.LayoutParams(-1, dp(104))); TextView caption = text(t(arNames[i], enNames[i]), 12, true); caption.setGravity(Gravity.CENTER); item.addView(caption, new LinearLayout.LayoutParams(-1, dp(40))); item.setOnClickListener(v -> host.openStore(path)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(148), -2); params.setMarginEnd(dp(12)); rail.addView(item, params); }
        gap(content, 12); content.addView(button(t("عرض جميع الأقسام", "View all departments"), () -> host.selectNativeTab(1), false));
    }
    private void horizontal(LinearLayout rail) { HorizontalScrollView scrollView = new HorizontalScrollView(host); scrollView.setHorizontalScrollBarEnabled(false); scrollView.addView(rail); content.addView(scrollView); }
    private void story(LinearLayout rail, String asset, String path, String label) { ImageView image = new ImageView(host); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(shape(SURFACE, 20)); image.setClipToOutline(true); assetImage(image, "StorefrontAssets/" + asset); image.setContentDescription(label); image.setOnClickListener(v -> host.openStore(path)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(310), dp(142)); params.setMarginEnd(dp(12)); rail.addView(image, params); }
    /**
     * A null or empty list adds no section at all. At most eight cards are shown, and null entries
     * are skipped.
     */
    private void shelf(String title, String subtitle, JSONArray items, String badge, String seeAll) { if (items == null || items.length() == 0) return; section(title, subtitle); if (seeAll != null) content.addView(button(t("عرض الكل", "See all"), () -> host.openStore(seeAll), false)); LinearLayout rail = row(); rail.setGravity(Gravity.TOP); horizontal(rail); for (int i = 0; i < Math.min(items.length(), 8); i++) { JSONObject item = items.optJSONObject(i); if (item != null) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(188), -2); params.setMarginEnd(dp(12)); rail.addView(product(item, badge), params); } } }
    /**
     * Formats with an Omani locale in the current language. An unknown currency code makes
     * Currency.getInstance throw, and the locale's default currency is then kept.
     */
    private String money(double value) { NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(ar ? "ar" : "en", "OM")); try { format.setCurrency(Currency.getInstance(currency)); } catch (Exception ignored) {} return format.format(value); }
    private View product(JSONObject item, String badge) {
        LinearLayout card = column(); pad(card, 11); card.setBackground(shape(SURFACE, 22)); card.setElevation(dp(1));
        FrameLayout frame = new FrameLayout(host); frame.setBackground(shape(IMAGE, 16)); frame.setClipToOutline(true); ImageView image = new ImageView(host); image.setScaleType(ImageView.ScaleType.FIT_CENTER); pad(image, 12); image.setContentDescription(item.optString("name")); image(image, item.optString("image_path")); frame.addView(image, new FrameLayout.LayoutParams(-1, -1)); image.setOnClickListener(v -> openProduct(item));
        card.addView(frame, new LinearLayout.LayoutParams(-1, dp(148)));
        // The button is built with an empty action and given its own listener so the glyph can
        // flip. On the wishlist tab it re-renders so a removed item disappears.
        TextView heart = button(repo.contains("favorites", item.optInt("id")) ? "♥" : "♡", () -> {}, false); heart.setTextSize(24); heart.setTextColor(ORANGE); heart.setPadding(0, 0, 0, 0); heart.setContentDescription(t("إضافة أو إزالة من المفضلة", "Toggle wishlist")); heart.setOnClickListener(v -> { repo.favorite(item); heart.setText(repo.contains("favorites", item.optInt("id")) ? "♥" : "♡"); if (tab == 2) render(); });
        frame.addView(heart, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.TOP));
        // Discount is rounded percent off: price 8 against 10 gives 20, shown as "20% off" in
        // English. The discount text takes precedence over the passed badge.
        double price = item.optDouble("price", 0), old = item.optDouble("compare_price", 0); String corner = old > price ? (t("خصم ", "") + Math.round((old - price) / old * 100) + (ar ? "%" : "% off")) : badge;
        if (old > price || badge != null) { TextView chip = text(corner, 10, true); chip.setTextColor(Color.WHITE); pad(chip, 5); chip.setBackground(shape(ORANGE, 12)); frame.addView(chip, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP)); }
        TextView name = text(item.optString("name"), 15, false); name.setMaxLines(2); name.setMinLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setOnClickListener(v -> openProduct(item)); gap(card, 8); card.addView(name);
        // Added even when there is no discount, so cards with and without an old price have the
        // same rows.
        TextView oldPrice = text(old > price ? money(old) : "", 11, false); oldPrice.setTextColor(0xFF75848B); oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); card.addView(oldPrice);
        TextView current = text(money(price), 16, true); if (old > price) current.setTextColor(ORANGE); card.addView(current); gap(card, 8);
        // Direct add needs an explicit requires_options of false and a positive variant_id;
        // otherwise the button opens the product page instead.
        boolean direct = item.has("requires_options") && !item.optBoolean("requires_options", true) && item.optInt("variant_id", 0) > 0;
        // cartUpdating is shared by all cards, so while one add is in flight every other add tap
        // is ignored.
        TextView add = button(t(direct ? "أضف للسلة" : "اختر الخيارات", direct ? "Add to Bag" : "Choose options"), () -> {}, true); add.setTextSize(12); add.setOnClickListener(v -> { if (!direct) { openProduct(item); return; } if (cartUpdating) return; cartUpdating = true; add.setEnabled(false); add.setText(t("جارٍ الإضافة…", "Adding…"));
            repo.request("/fz/mobile/v1/cart/add", "product_id=" + item.optInt("variant_id") + "&quantity=1", (object, error) -> {
                if (closed) return; cartUpdating = false; add.setEnabled(true); add.setText(t("أضف للسلة", "Add to Bag"));
                // A failed request or a reply without cart_quantity falls back to opening the
                // product page.
                if (error != null || !object.has("cart_quantity")) openProduct(item); else host.cartAdded(object.optInt("cart_quantity"));
            }); }); card.addView(add); return card;
    }
    /**
     * Lays items two per row with equal weights. An odd count adds an empty weighted spacer so the
     * last card stays half width; 5 items give rows (0,1), (2,3), (4, spacer).
     */
    private void grid(JSONArray items) {
        // An empty list while loading adds nothing here; the caller adds the spinner.
        if (items.length() == 0 && !loading) { TextView empty = text(t("لا توجد منتجات", "No products found"), 18, true); pad(empty, 24); content.addView(empty); return; }
        for (int i = 0; i < items.length(); i += 2) { LinearLayout row = row(); row.setGravity(Gravity.TOP); for (int offset = i; offset < Math.min(i + 2, items.length()); offset++) { JSONObject item = items.optJSONObject(offset); if (item != null) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(dp(3), dp(6), dp(3), dp(6)); row.addView(product(item, null), params); } } if (i + 1 == items.length()) row.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1)); content.addView(row); }
    }

    /**
     * Records the view and starts recommendations before leaving, so both reflect this product on
     * return.
     */
    private void openProduct(JSONObject item) { repo.recent(item); loadRecommendations(item); host.openStore(item.optString("website_path", "/shop")); }

    private void favorites() {
        section(t("المفضلة", "Wishlist"), t("محفوظة على هذا الجهاز · السعر الحالي عند فتح المنتج", "Saved on this device · Current price on product page")); JSONArray items = repo.savedArray("favorites");
        if (items.length() == 0) { TextView empty = text(t("احفظ ما يعجبك\nاضغط القلب بجانب أي منتج", "Save your favorites\nTap the heart on a product"), 20, true); pad(empty, 30); content.addView(empty); return; } grid(items);
    }
    /**
     * Prefers a plain "name" and falls back to the language-specific key.
     */
    private String name(JSONObject item) { return item.optString("name", item.optString(ar ? "name_ar" : "name_en")); }
    /**
     * The search listener redraws only the results column, not the page, so the field keeps its
     * text and focus while typing.
     */
    private void departments(String filter) {
        section(t("كل الأقسام", "All departments"), t("نفس أقسام الموقع، مرتبة لتصل لما تريد بسرعة", "The website catalog, organized for faster browsing"));
        EditText search = new EditText(host); search.setSingleLine(); search.setTextSize(15); search.setTypeface(regular); search.setHint(t("ابحث داخل الأقسام", "Search departments")); search.setContentDescription(search.getHint()); search.setTag("department_search"); search.setBackground(shape(SURFACE, 16)); pad(search, 14); content.addView(search, new LinearLayout.LayoutParams(-1, dp(52))); gap(content, 12);
        content.addView(button(t("تصفح كل المنتجات", "Browse all products"), () -> host.openStore("/shop"), true));
        LinearLayout results = column(); content.addView(results); renderDepartments(results, filter);
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value, int start, int count, int after) {} public void onTextChanged(CharSequence value, int start, int before, int count) { renderDepartments(results, value.toString()); } public void afterTextChanged(Editable value) {} });
    }
    /**
     * Walks up parent_id links with a linear lookup at each step. With C under 5 and 5 under 2,
     * descends(C, 2) checks 5, then moves to 2 and returns true. The seen set ends the walk on a
     * cycle, and an unknown parent ends it too.
     */
    private boolean descends(JSONObject item, int ancestor) { int parent = item.optInt("parent_id", 0); Set<Integer> seen = new HashSet<>(); while (parent > 0 && seen.add(parent)) { if (parent == ancestor) return true; boolean moved = false; for (int i = 0; i < categories.length(); i++) { JSONObject candidate = categories.optJSONObject(i); if (candidate != null && candidate.optInt("id") == parent) { parent = candidate.optInt("parent_id", 0); moved = true; break; } } if (!moved) parent = 0; } return false; }
    /**
     * Top-level entries have parent_id 0. Children include descendants at any depth. An empty
     * filter matches everything, since every string contains "".
     */
    private void renderDepartments(LinearLayout results, String value) {
        results.removeAllViews(); String filter = value.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < categories.length(); i++) { JSONObject parent = categories.optJSONObject(i); if (parent == null || parent.optInt("parent_id", 0) != 0) continue; int id = parent.optInt("id"); ArrayList<JSONObject> children = new ArrayList<>(); boolean match = name(parent).toLowerCase(Locale.ROOT).contains(filter);
            for (int j = 0; j < categories.length(); j++) { JSONObject child = categories.optJSONObject(j); if (child != null && descends(child, id)) { children.add(child); if (name(child).toLowerCase(Locale.ROOT).contains(filter)) match = true; } }
            // The chevron toggles membership, because add returns false when the id is already
            // present, and then redraws with the same raw filter.
            if (!match) continue; LinearLayout card = column(); card.setBackground(shape(SURFACE, 20)); pad(card, 14); LinearLayout header = row(); header.addView(text(name(parent), 17, true), new LinearLayout.LayoutParams(0, -2, 1)); header.addView(button(t("عرض الكل", "View all"), () -> host.openStore(parent.optString("website_path", "/shop/category/" + id)), false)); if (!children.isEmpty()) header.addView(button(expanded.contains(id) ? "⌃" : "⌄", () -> { if (!expanded.add(id)) expanded.remove(id); renderDepartments(results, value); }, false)); card.addView(header); card.addView(text(t(children.size() + " قسمًا فرعيًا", children.size() + " subcategories"), 11, false));
            // Subcategories show when expanded or while filtering. A filter shows only matching
            // children unless the parent itself matched. Direct children use 14 sp and deeper ones
            // 12 sp.
            if (expanded.contains(id) || !filter.isEmpty()) for (JSONObject child : children) { if (filter.isEmpty() || name(child).toLowerCase(Locale.ROOT).contains(filter) || name(parent).toLowerCase(Locale.ROOT).contains(filter)) { TextView childButton = button(name(child), () -> host.openStore(child.optString("website_path", "/shop/category/" + child.optInt("id"))), false); childButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); childButton.setTextSize(child.optInt("parent_id") == id ? 14 : 12); card.addView(childButton); } }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(12), 0, 0); results.addView(card, params); }
        if (results.getChildCount() == 0) results.addView(text(t("لا توجد أقسام مطابقة", "No matching departments"), 16, false));
    }
    private void services() { section(t("خدمات فون زون", "QuaroZo services"), null); content.addView(button(t("فروعنا · العناوين والمواعيد", "Our branches · Locations & hours"), () -> host.openStore("/our-branches"), false)); gap(content, 8); content.addView(button(t("قيّم التطبيق على Google Play", "Rate the app on Google Play"), host::rateApp, false)); gap(content, 8); content.addView(button(t("التنبيهات", "Notifications"), host::notificationOptions, false)); }
    private void ambassadors() {
        section(t("سفراء فون زون", "QuaroZo Ambassadors"), t("تعرّف على سفرائنا واكتشف مجموعاتهم", "Meet our ambassadors and explore their collections")); LinearLayout rail = row(); horizontal(rail);
        for (int i = 0; i < ambassadors.length(); i++) { JSONObject item = ambassadors.optJSONObject(i); if (item == null) continue; LinearLayout card = column(); pad(card, 12); card.setBackground(shape(SURFACE, 18)); ImageView image = new ImageView(host); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image(image, field(item, "image_path", "imagePath")); card.addView(image, new LinearLayout.LayoutParams(dp(148), dp(184))); card.addView(text(field(item, ar ? "name_ar" : "name_en", ar ? "nameAr" : "nameEn"), 16, true)); card.addView(text(t("اكتشف المجموعة", "Explore collection"), 12, false)); card.setOnClickListener(v -> host.openStore(field(item, "destination_path", "destinationPath"))); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(172), -2); params.setMarginEnd(dp(12)); rail.addView(card, params); }
    }
    private void confidence() { section(t("تسوّق بثقة", "Shop with confidence"), t("دعم يمكنك الاعتماد عليه", "Support you can rely on")); content.addView(button(t("سياسة الاسترجاع", "Returns policy"), () -> host.openStore("/return-policy"), false)); }
    private void spinner() { ProgressBar progress = new ProgressBar(host); content.addView(progress, new LinearLayout.LayoutParams(-1, dp(60))); }
    /**
     * The message depends on whether cached products are still on screen.
     */
    private void retry() { TextView message = text(products.length() > 0 ? t("تعرض آخر المنتجات المحفوظة", "Showing your latest saved products") : t("تعذّر تحميل المنتجات", "Products could not be loaded"), 14, false); pad(message, 12); content.addView(message); content.addView(button(t("حاول مجددًا", "Try again"), () -> load(false), false)); content.addView(button(t("افتح المتجر", "Open store"), () -> host.openStore("/shop"), false)); }
    private void load(boolean more) {
        // Paging is refused while busy or when no next page exists. The new generation id makes
        // any earlier in-flight callback a no-op. Language, query and category are snapshotted for
        // the callback, and the immediate render shows the spinner.
        if (more && (loading || nextOffset < 0)) return; final int requestId = ++generation; final boolean requestedArabic = ar; final String requestedQuery = query; final int requestedCategory = category; loading = true; failed = false; final int offset = more ? nextOffset : 0; if (!more) nextOffset = -1; render();
        repo.catalog(requestedArabic, requestedQuery, requestedCategory, offset, 24, true, (object, error) -> {
            if (closed || generation != requestId) return; loading = false; failed = error != null;
            if (error == null) {
                // A page is appended to products, while a fresh load replaces it; a response
                // without "products" leaves the list unchanged.
                JSONArray next = object.optJSONArray("products"); if (next != null) { if (more) { for (int i = 0; i < next.length(); i++) products.put(next.opt(i)); } else products = next; }
                // A missing or null next_offset becomes -1, which hides "Load more".
                currency = object.optString("currency", "OMR"); nextOffset = object.isNull("next_offset") ? -1 : object.optInt("next_offset", -1);
                // Only adopt server categories when they carry a parent hierarchy.
                JSONArray nextCategories = object.optJSONArray("categories");
                // Server categories replace the bundled tree only if at least one entry has a
                // positive parent_id, so a flat list cannot erase the subcategory structure.
                if (nextCategories != null && nextCategories.length() > 0) { boolean hierarchy = false; for (int i = 0; i < nextCategories.length(); i++) if (nextCategories.optJSONObject(i) != null && nextCategories.optJSONObject(i).optInt("parent_id", 0) > 0) hierarchy = true; if (hierarchy) categories = nextCategories; }
                // Only unfiltered first pages are stored, under the language that was requested
                // rather than the current one.
                if (!more && requestedQuery.isEmpty() && requestedCategory == 0) repo.saved.edit().putString("catalog." + (requestedArabic ? "ar" : "en"), object.toString()).apply();
            }
            // Off the home tab, or while the host is browsing, the new data waits for the next
            // render.
            if (tab == 0 && !host.isBrowsing()) render();
        });
    }
    private void loadShelves() {
        // Five eight-item searches run at once; the counter lets the page rebuild once, after the
        // last reply.
        String[] keys = {"chargers", "watches", "speakers", "mobiles", "covers"}; String[] terms = {"charger", "watch", "speaker", "iPhone", "case"}; boolean requestedArabic = ar; shelvesPending = 5;
        for (int i = 0; i < 5; i++) { String key = keys[i]; repo.catalog(requestedArabic, terms[i], 0, 0, 8, false, (object, error) -> {
            // Failed replies still count down, so one error does not block the rebuild; replies
            // from an older language are dropped.
            if (closed || requestedArabic != ar) return; if (error == null && object.optJSONArray("products") != null) shelves.put(key, object.optJSONArray("products")); shelvesPending--;
            // Rebuilds only at the top of home with no load running, so the page does not jump
            // under the user.
            if (shelvesPending == 0 && tab == 0 && !host.isBrowsing() && !loading && scroll != null && scroll.getScrollY() == 0) render();
        }); } JSONArray recent = repo.savedArray("recent"); if (recent.length() > 0) loadRecommendations(recent.optJSONObject(0));
    }
    private void loadRecommendations(JSONObject product) {
        // Picks the first listed brand found case-insensitively in the name, so "Green Lion Cable"
        // gives "Green Lion".
        if (product == null) return; String productName = product.optString("name"); String brand = ""; for (String candidate : new String[]{"Apple", "Samsung", "Honor", "Huawei", "Xiaomi", "Porodo", "Green Lion", "Viva Madrid", "Anker", "JBL"}) if (productName.toLowerCase(Locale.ROOT).contains(candidate.toLowerCase(Locale.ROOT))) { brand = candidate; break; }
        // Otherwise the first two words are used: "Belkin Boost Charger" gives "Belkin Boost", and
        // a one-word name is used whole.
        if (brand.isEmpty()) { String[] tokens = productName.trim().split(" +"); brand = tokens.length > 1 ? tokens[0] + " " + tokens[1] : tokens[0]; } boolean requestedArabic = ar;
        repo.catalog(requestedArabic, brand, 0, 0, 12, false, (object, error) -> {
            if (closed || requestedArabic != ar || error != null) return; JSONArray found = object.optJSONArray("products"); JSONArray filtered = new JSONArray();
            // Products already in the recent list are filtered out; the result is stored without
            // rendering.
            if (found != null) for (int i = 0; i < found.length(); i++) { JSONObject item = found.optJSONObject(i); if (item != null && !repo.contains("recent", item.optInt("id"))) filtered.put(item); }
            shelves.put("recommendations", filtered);
        });
    }

    // With newest set, indexes count back from the end of the source.
    private static JSONArray slice(JSONArray source, int start, int limit, boolean newest) {
        // Source length 10, start 4, limit 8 visits i from 4 to 9, giving six items; with newest
        // set they are indexes 5 down to 0.
        JSONArray output = new JSONArray();
        for (int i = start; i < Math.min(start + limit, source.length()); i++) output.put(source.opt(newest ? source.length() - 1 - i : i));
        return output;
    }

    /**
     * A null item gives an empty string; otherwise the primary key, then the fallback, then "".
     */
    private static String field(JSONObject item, String primary, String fallback) { return item == null ? "" : item.optString(primary, item.optString(fallback, "")); }

    private void assetImage(ImageView view, String path) {
        // Bundled images live under "ios-parity/"; an open failure leaves the view as it was.
        try (InputStream stream = host.getAssets().open("ios-parity/" + path)) { view.setImageBitmap(BitmapFactory.decodeStream(stream)); } catch (Exception ignored) {}
    }

    private void image(ImageView view, String url) {
        if (testing || url.isEmpty()) return;
        // The view's tag records the latest URL asked of it, so a slower earlier download cannot
        // overwrite a newer picture.
        String safe = StoreRepository.safeURL(url); view.setTag(safe); Bitmap cached = bitmaps.get(safe); if (cached != null) { view.setImageBitmap(cached); return; }
        // Every caller registers its view, but only the first caller for a URL starts a download;
        // later ones wait for the same result.
        synchronized (imageTargets) { imageTargets.computeIfAbsent(safe, unused -> new ArrayList<>()).add(new WeakReference<>(view)); if (!pendingImages.add(safe)) return; }
        pictures.execute(() -> {
            Bitmap result = null;
            try {
                // The file cache is keyed by the URL's hash code in hex.
                File cache = new File(host.getCacheDir(), "img-" + Integer.toHexString(safe.hashCode()));
                // A cached file younger than 24 hours (86,400,000 ms) is reused; older or missing
                // files are downloaded again.
                byte[] data = cache.exists() && System.currentTimeMillis() - cache.lastModified() < 86_400_000L ? Files.readAllBytes(cache.toPath()) : null;
                if (data == null) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(safe).openConnection();
                    try {
                        // Redirects are not followed, so any non-200 reply, a redirect included,
                        // throws and leaves result null.
                        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
                        if (connection.getResponseCode() != 200) throw new IOException();
                        try (InputStream input = connection.getInputStream()) { data = StoreRepository.read(input, 5_000_000); } try (FileOutputStream output = new FileOutputStream(cache)) { output.write(data); }
                    } finally { connection.disconnect(); }
                }
                // Read the bounds first so large images are downsampled to about 800px.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Samples by the larger side divided by 800: a 2400 by 1600 image is decoded with
                // inSampleSize 3, and anything under 1600 px keeps full size.
                BitmapFactory.Options scaled = new BitmapFactory.Options(); scaled.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 800); result = BitmapFactory.decodeByteArray(data, 0, data.length, scaled);
                if (result != null) bitmaps.put(safe, result);
            } catch (Exception ignored) {}
            // Copied into an effectively final local for the lambda.
            Bitmap loaded = result;
            handler.post(() -> {
                // Targets and the pending mark are removed together, so after either success or
                // failure a later call for the URL starts a fresh attempt.
                ArrayList<WeakReference<ImageView>> targets; synchronized (imageTargets) { targets = imageTargets.remove(safe); pendingImages.remove(safe); }
                if (closed || loaded == null || targets == null) return;
                for (WeakReference<ImageView> reference : targets) { ImageView target = reference.get(); if (target != null && safe.equals(target.getTag())) target.setImageBitmap(loaded); }
            });
        });
    }
    /**
     * closed is set first so late callbacks bail out. Removing all handler messages stops the
     * carousel and queued suggestion lookups, and shutdownNow interrupts running image workers.
     */
    void close() { closed = true; handler.removeCallbacksAndMessages(null); repo.close(); pictures.shutdownNow(); synchronized (imageTargets) { imageTargets.clear(); pendingImages.clear(); } }
}
