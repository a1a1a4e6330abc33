/*
 * Runs a storefront app that shows a native store screen for the first three tabs and switches to
 * one lazily created WebView per tab for browsing, the Bag and the Account. The field web always
 * points at the selected tab's page in pages. A single popup WebView can cover that page after a
 * user-initiated window request. Navigation goes through load and openStore, which add the current
 * language segment and route through StoreRepository.safeURL; the WebViewClient keeps main-frame
 * navigation on the store hosts, hands contact links to other apps and blocks RetailOnlyPolicy
 * URLs. A repeating poll reads a status object that an injected asset script publishes, and uses
 * it to update the Bag badge. Switching language saves the choice, reloads store pages with the
 * new prefix and recreates the activity, carrying pages, browsing flags and pending loads through
 * the saved-state Bundle.
 */
package co.quarozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
    private static final String BASE = StoreRepository.BASE;
    private WebView web; // Page of the selected tab. Never a popup.
    private FrameLayout browserArea;
    private FrameLayout nativeArea;
    private NativeStore nativeStore;
    private WebView popup; // Window opened by a user-initiated page request.
    private LinearLayout popupPanel; private TextView popupOrigin; private TextView cartNotice;
    private ProgressBar progress; private TextView error, title, origin, backControl, accountControl, languageControl;
    private Typeface regular, bold;
    private LinearLayout root, tabs;
    private final ArrayList<TextView> tabButtons = new ArrayList<>();
    /**
     * selectedTab runs from 0 to 4 and indexes browsing, tabButtons and the pages map;
     * cartQuantity appears on the Bag label only when above zero.
     */
    private int selectedTab = 0, cartQuantity = 0;
    private final Map<Integer, WebView> pages = new HashMap<>();
    private final Map<WebView, String> switched = new HashMap<>(); // Language loads still pending when recreate saves the pages.
    /**
     * One flag per tab: true means that tab shows its WebView instead of the native store.
     * isBrowsing treats tabs 3 and 4 as browsing whatever their flag says.
     */
    private final boolean[] browsing = new boolean[5];
    /**
     * destroyed is set first in onDestroy so that poll callbacks already queued return without
     * touching views.
     */
    private boolean arabic = true, destroyed = false; private String lastStoreUrl;
    /**
     * These are light-theme defaults; onCreate swaps them for dark values before any view is
     * built, because views copy these colors when they are created.
     */
    private int ink = 0xff0b3042, canvas = 0xfff5f7fc, surface = 0xffffffff;
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    private final String[] paths = {"/", "/shop", "/shop/wishlist", "/shop/cart", "/my"};

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            ink = 0xffeff7fa; canvas = 0xff09151c; surface = 0xff19272e;
        }
        regular = getResources().getFont(R.font.tajawal_regular);
        bold = getResources().getFont(R.font.tajawal_bold);
        arabic = getPreferences(MODE_PRIVATE).getBoolean("arabic", true);
        // The tab comes back from saved state, so only a fresh start opens Home.
        selectedTab = state == null ? 0 : state.getInt("tab", 0);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(canvas);
        // Pads the root by system bars and the keyboard so the header and tab bar stay clear of
        // them. API 30+ uses typed insets, older versions use system window insets. Returning the
        // insets unconsumed lets children see them as well.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        header.setPadding(dp(12), 0, dp(12), 0);
        // The arrow glyph is picked to match the header's layout direction.
        backControl = headerButton(arabic ? "›" : "‹", "Back / رجوع", this::goBack);
        header.addView(backControl, new LinearLayout.LayoutParams(dp(44), dp(52)));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.quarozo_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Nimbus Mobile / نيمبس موبايل");
        header.addView(logo, new LinearLayout.LayoutParams(dp(58), dp(48)));
        title = new TextView(this);
        title.setTypeface(regular);
        title.setTextSize(12);
        title.setTextColor(ink);
        title.setPadding(dp(10), 0, dp(10), 0);
        title.setMaxLines(2);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        accountControl = headerButton("⋯", "Account options / خيارات الحساب", this::accountMenu);
        header.addView(accountControl, new LinearLayout.LayoutParams(dp(44), dp(52)));
        languageControl = headerButton(arabic ? "EN" : "ع", "Change language / تغيير اللغة", this::changeLanguage);
        header.addView(languageControl, new LinearLayout.LayoutParams(dp(44), dp(52)));
        root.addView(header);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
        error = new TextView(this);
        error.setTypeface(regular);
        error.setPadding(dp(16), dp(12), dp(16), dp(12));
        error.setVisibility(View.GONE);
        error.setOnClickListener(v -> { error.setVisibility(View.GONE); activeWeb().reload(); });
        root.addView(error);
        origin = new TextView(this);
        origin.setTypeface(regular);
        origin.setTextSize(12);
        origin.setPadding(dp(12), dp(8), dp(12), dp(8));
        origin.setVisibility(View.GONE);
        root.addView(origin);
        browserArea = new FrameLayout(this);
        root.addView(browserArea, new LinearLayout.LayoutParams(-1, 0, 1));
        // createPage inserts each page at child index 0 of browserArea, and nativeArea is added
        // after it, so the native store draws above the pages until it is hidden.
        web = createPage(selectedTab); // Only visible when the user enters the website.
        nativeArea = new FrameLayout(this);
        browserArea.addView(nativeArea, new FrameLayout.LayoutParams(-1, -1));
        nativeStore = new NativeStore(this, nativeArea, arabic);
        // Native store state is restored here, before start() is called further down.
        if (state != null) nativeStore.restoreState(state);
        // Tapping the notice hides it and jumps to the Bag tab (index 3).
        cartNotice = headerButton("", "Cart confirmation / تأكيد السلة", () -> { cartNotice.setVisibility(View.GONE); selectNativeTab(3); });
        cartNotice.setTextColor(0xff0b3042); cartNotice.setBackgroundColor(Color.rgb(223, 246, 255)); cartNotice.setVisibility(View.GONE);
        root.addView(cartNotice, new LinearLayout.LayoutParams(-1, dp(52)));
        tabs = new LinearLayout(this); tabs.setBackgroundColor(surface); tabs.setElevation(dp(8)); root.addView(tabs);
        renderTabs();
        setContentView(root);
        // Pages are restored after setContentView. createPage(i) recreates only the tabs that had
        // saved state, and at most 5 browsing flags are copied. A language switch's pending load
        // then follows its restored page.
        if (state != null) {
            boolean[] savedBrowsing = state.getBooleanArray("browsing");
            // The copy is clamped to five entries, so a longer saved array cannot overflow
            // browsing.
            if (savedBrowsing != null) System.arraycopy(savedBrowsing, 0, browsing, 0, Math.min(savedBrowsing.length, 5));
            // restoreState runs before loadUrl, so a pending language URL is added on top of the
            // restored history rather than replaced by it.
            for (int i = 0; i < 5; i++) { Bundle saved = state.getBundle("page." + i); if (saved != null) createPage(i).restoreState(saved); String next = state.getString("load." + i); if (next != null) createPage(i).loadUrl(next); }
        }
        nativeStore.start();
        // Selecting the tab after restoration means visibility is worked out from the restored
        // browsing flags.
        selectNativeTab(selectedTab);
        // On API 33+ back gestures reach goBack through this callback; older versions reach it
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        // The poll reschedules itself every 1500 ms until onDestroy removes it.
        statusHandler.post(statusPoll);
    }

    /**
     * Builds a clickable, focusable bold label in the ink color. Tab buttons and the cart notice
     * reuse it and then override size, padding or colors.
     */
    private TextView headerButton(String label, String description, Runnable action) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextSize(16);
        button.setTypeface(bold);
        button.setTextColor(ink);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Returns the cached page for a tab index. Otherwise it creates one, configures it and adds it
     * hidden beneath every other child of browserArea, so each index gets at most one WebView.
     */
    private WebView createPage(int index) {
        WebView existing = pages.get(index);
        if (existing != null) return existing;
        WebView page = new WebView(this);
        pages.put(index, page);
        configureWebView(page);
        browserArea.addView(page, 0, new FrameLayout.LayoutParams(-1, -1));
        page.setVisibility(View.GONE);
        return page;
    }

    /**
     * For example, tab 1 with browsing[1] false shows the native store, while tab 4 always counts
     * as browsing because it has no native screen.
     */
    boolean isBrowsing() { return browsing[selectedTab] || selectedTab >= 3; }

    void selectNativeTab(int index) {
        // Tab switches are ignored while a popup is open; the tab bar is hidden then.
        if (popup != null) return;
        selectedTab = index; web = createPage(index);
        // Only the selected tab's page stays visible; the others keep their history but are GONE.
        for (WebView page : pages.values()) page.setVisibility(page == web ? View.VISIBLE : View.GONE);
        // The first visit to the Bag or Account marks it as browsing and loads its entry path
        // once. For example, index 4 loads "/my/home" with the language prefix, and later visits
        // keep whatever page was left open.
        if (index >= 3 && !browsing[index]) { browsing[index] = true; load(index == 3 ? "/shop/cart" : "/my/home"); }
        nativeArea.setVisibility(isBrowsing() ? View.GONE : View.VISIBLE);
        if (!isBrowsing()) nativeStore.show(index, arabic);
        error.setVisibility(View.GONE);
        // The bar is shown only while browsing and the page has not reached 100.
        progress.setVisibility(isBrowsing() && web.getProgress() < 100 ? View.VISIBLE : View.GONE);
        updateOrigin(web, web.getUrl()); refreshTabStyle(); updateHeader();
        // Coming back to the Bag reloads the page when it is the cart itself, so quantities
        // changed on other tabs appear. "/en/shop/cart/" matches, while "/en/shop/cart/checkout"
        // does not.
        if (index == 3 && web.getUrl() != null && Uri.parse(web.getUrl()).getPath().matches("^/(ar/|en/)?shop/cart/?$")) web.reload();
    }

    /**
     * The back control appears only while browsing, and the account control only on tab 4. The
     * title shows the tab's name while browsing and a tagline on the native screen.
     */
    private void updateHeader() {
        backControl.setVisibility(isBrowsing() ? View.VISIBLE : View.GONE);
        accountControl.setVisibility(selectedTab == 4 ? View.VISIBLE : View.GONE);
        title.setText(isBrowsing() ? (selectedTab == 3 ? (arabic ? "السلة" : "Bag") : selectedTab == 4 ? (arabic ? "حسابي" : "Account") : (arabic ? "المتجر" : "Store")) : (arabic ? "تقنية تناسب يومك" : "Made for your everyday"));
    }

    /**
     * Does nothing while a popup is open. Blocked URLs show the notice, and a path that resolves
     * exactly to BASE is ignored, so home links keep the native screen. Otherwise the current tab
     * becomes a browsing tab and load adds the language prefix.
     */
    void openStore(String path) { if (popup != null) return; if (RetailOnlyPolicy.blocks(Uri.parse(StoreRepository.safeURL(path)))) { showRetailOnlyNotice(); return; } if (StoreRepository.safeURL(path).equals(BASE)) return; browsing[selectedTab] = true; nativeArea.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); load(path); updateHeader(); }

    private void changeLanguage() {
        // Refuses while a popup is open or while the selected tab shows a page off the store,
        // because only store URLs can be rewritten to the other language.
        if (popup != null || (isBrowsing() && web.getUrl() != null && !isStore(Uri.parse(web.getUrl())))) {
            Toast.makeText(this, arabic ? "ارجع إلى المتجر لتغيير اللغة" : "Return to the store to change language", Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is flipped and stored before recreate, because onCreate reads the language from
        // preferences.
        arabic = !arabic;
        getPreferences(MODE_PRIVATE).edit().putBoolean("arabic", arabic).apply();
        for (WebView page : pages.values()) {
            String loaded = page.getUrl();
            if (loaded != null && isStore(Uri.parse(loaded))) {
                Uri value = Uri.parse(loaded);
                // Strips a leading language segment only when it is a whole segment. For example,
                // "/en/shop" with query "x=1" becomes BASE + "/ar/shop?x=1", while "/english"
                // stays whole (the lookahead needs "/" or the end) and becomes "/ar/english".
                String path = value.getEncodedPath().replaceFirst("^/(ar|en)(?=/|$)", "");
                // The new URL is kept in switched, so when recreate saves state it is stored as
                // "load.i" and the new activity issues it again. Query and fragment stay encoded.
                switched.put(page, BASE + (arabic ? "/ar" : "/en") + path + (value.getEncodedQuery() == null ? "" : "?" + value.getEncodedQuery()) + (value.getEncodedFragment() == null ? "" : "#" + value.getEncodedFragment())); page.loadUrl(switched.get(page));
            }
        }
        nativeStore.show(selectedTab, arabic);
        // recreate rebuilds every view, so the header, tabs and layout direction take on the new
        // language.
        recreate();
    }
    /**
     * Removing the pending hide before posting it again means repeated adds restart the 8-second
     * timer instead of stacking timers.
     */
    void cartAdded(int quantity) { cartQuantity = quantity; cartNotice.setText(arabic ? "✓ أُضيف إلى السلة · عرض السلة" : "✓ Added to your bag · View bag"); cartNotice.setVisibility(View.VISIBLE); refreshTabStyle(); statusHandler.removeCallbacks(hideCartNotice); statusHandler.postDelayed(hideCartNotice, 8000); }
    private final Runnable hideCartNotice = () -> { if (cartNotice != null) cartNotice.setVisibility(View.GONE); };
    void rateApp() { external(Uri.parse("https://play.google.com/store/apps/details?id=co.quarozo.app")); }
    void notificationOptions() { new AlertDialog.Builder(this).setTitle(arabic ? "التنبيهات" : "Notifications").setMessage(arabic ? "التنبيهات غير متاحة في هذه النسخة بعد. يمكنك متابعة طلباتك من حسابي." : "Alerts are not available in this version yet. You can follow your orders in Account.").setPositiveButton(arabic ? "حسنًا" : "OK", null).show(); }
    /**
     * The first six labels map by index to paths; index 6 rates the app and index 7 changes
     * language, since labels has eight entries and paths six.
     */
    private void accountMenu() { String[] labels = arabic ? new String[]{"طلباتي", "تواصل معنا", "الخصوصية", "سياسة الاسترجاع", "أمان الحساب وحذفه", "فروعنا", "قيّم التطبيق", "اللغة"} : new String[]{"My orders", "Contact us", "Privacy", "Returns", "Account security & deletion", "Our branches", "Rate the app", "Language"}; String[] paths = {"/my/orders", "/contactus", "/app-privacy", "/return-policy", "/my/security", "/our-branches"}; new AlertDialog.Builder(this).setItems(labels, (d, i) -> { if (i < paths.length) openStore(paths[i]); else if (i == 6) rateApp(); else changeLanguage(); }).show(); }

    /**
     * Tab pages and the popup share these settings and clients. Each callback checks which view
     * fired, so background tabs never drive the shared progress bar or error line.
     */
    private void configureWebView(WebView target) {
        WebSettings settings = target.getSettings();
        settings.setJavaScriptEnabled(true);            // Required by the storefront.
        settings.setDomStorageEnabled(true);
        // Pages cannot read file or content URLs, and HTTP subresources are refused on HTTPS
        // pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows must be on for onCreateWindow to fire; with automatic opening off,
        // scripts need a user gesture to open a window.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptCookie(true);

        target.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                if (view == activeWeb()) { progress.setProgress(value); progress.setVisibility(value == 100 ? View.GONE : View.VISIBLE); }
            }

            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) {
                // A window is granted only for a gestured request from the selected tab's page
                // when no popup is open; returning false cancels it.
                if (!user || popup != null || view != web || isFinishing()) return false;
                openPopup();
                // The new WebView is handed back through the message's transport, and sending the
                // message lets WebView load the requested page into the popup.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
                transport.setWebView(popup);
                msg.sendToTarget();
                return true;
            }

            @Override public void onCloseWindow(WebView view) { if (view == popup) closePopup(); }
        });

        target.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations go ahead without these checks.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                if (RetailOnlyPolicy.blocks(uri)) { showRetailOnlyNotice(); return true; }
                String scheme = uri.getScheme();
                // Store URLs load in place.
                if (isStore(uri)) { if (view == web) lastStoreUrl = uri.toString(); return false; }
                // Contact links leave the app only when the user tapped them.
                if (request.hasGesture() && isContact(uri)) { external(uri); return true; }
                if (!"https".equalsIgnoreCase(scheme) && view == activeWeb()) Toast.makeText(MainActivity.this, arabic ? "هذا الرابط غير مدعوم" : "This link is not supported", Toast.LENGTH_LONG).show();
                // Any other https URL loads inside the WebView. Non-https schemes are cancelled,
                // with a toast only when the view is the one on screen.
                return !"https".equalsIgnoreCase(scheme);
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Subresources are checked too, and blocked ones get the policy's substitute
                // response.
                if (RetailOnlyPolicy.blocks(uri)) return RetailOnlyPolicy.unavailableResponse();
                return super.shouldInterceptRequest(view, request);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                updateOrigin(view, url);
                if (view == activeWeb()) { error.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); }
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Cookies are written to storage after every page finishes.
                CookieManager.getInstance().flush();
                updateOrigin(view, url);
                if (isStore(Uri.parse(url))) {
                    if (view == web) lastStoreUrl = url;
                    // After each store page finishes, the asset script is read in 4096-byte
                    // chunks, decoded as UTF-8 and run in the page. If reading fails, the
                    // injection is skipped silently.
                    try (InputStream input = getAssets().open("storefront.js")) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096]; int count;
                        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                        view.evaluateJavascript(new String(output.toByteArray(), StandardCharsets.UTF_8), null);
                    } catch (Exception ignored) {}
                }
            }

            // Only main-frame failures on the visible view show the banner.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError failure) { if (request.isForMainFrame() && view == activeWeb()) showError(); }
            // HTTP statuses of 400 and above count as failures.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame() && response.getStatusCode() >= 400 && view == activeWeb()) showError(); }
            // Certificate errors always cancel the load; the banner appears only for the visible
            // view.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); if (view == activeWeb()) showError(); }
        });
    }

    /**
     * Every callback that drives the shared UI compares against this value.
     */
    private WebView activeWeb() { return popup == null ? web : popup; }

    /**
     * Builds a panel with an origin strip and a close button, plus a popup configured like the tab
     * pages. The tab page is made INVISIBLE (its layout is kept), the tab bar and origin line are
     * hidden, and the panel overlays browserArea. popup must be set before onCreateWindow passes
     * it to the transport.
     */
    private void openPopup() {
        nativeArea.setVisibility(View.GONE);
        popupPanel = new LinearLayout(this);
        popupPanel.setOrientation(LinearLayout.VERTICAL);
        popupPanel.setBackgroundColor(Color.WHITE);
        LinearLayout strip = new LinearLayout(this);
        popupOrigin = new TextView(this);
        popupOrigin.setTypeface(regular);
        popupOrigin.setTextSize(13);
        popupOrigin.setText(arabic ? "نافذة جديدة" : "New window");
        popupOrigin.setTextDirection(View.TEXT_DIRECTION_LTR);
        popupOrigin.setPadding(dp(12), dp(8), dp(8), dp(8));
        strip.addView(popupOrigin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(this);
        close.setTypeface(regular);
        close.setAllCaps(false);
        close.setText(arabic ? "إغلاق" : "Close");
        close.setContentDescription("Close window / إغلاق النافذة");
        close.setOnClickListener(v -> closePopup());
        strip.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        popupPanel.addView(strip);
        popup = new WebView(this);
        configureWebView(popup);
        popupPanel.addView(popup, new LinearLayout.LayoutParams(-1, 0, 1));
        web.setVisibility(View.INVISIBLE);
        tabs.setVisibility(View.GONE); origin.setVisibility(View.GONE);
        browserArea.addView(popupPanel, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Clears the field before tearing down, so callbacks fired during teardown see no popup. The
     * child is detached before destroy. It returns at once when no popup is open, which onDestroy
     * relies on.
     */
    private void closePopup() {
        if (popup == null) return;
        WebView child = popup; popup = null;
        browserArea.removeView(popupPanel);
        popupPanel.removeView(child); child.stopLoading(); child.destroy();
        popupPanel = null; popupOrigin = null;
        web.setVisibility(View.VISIBLE); tabs.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE); progress.setVisibility(View.GONE);
        nativeArea.setVisibility(isBrowsing() ? View.GONE : View.VISIBLE);
        updateOrigin(web, web.getUrl());
        CookieManager.getInstance().flush();
    }

    private void updateOrigin(WebView sender, String rawUrl) {
        Uri uri = rawUrl == null ? Uri.EMPTY : Uri.parse(rawUrl);
        String host = uri.getHost();
        String value = "https".equalsIgnoreCase(uri.getScheme()) && host != null
                ? "https://" + host + (uri.getPort() == -1 || uri.getPort() == 443 ? "" : ":" + uri.getPort())
                : (arabic ? "نافذة جديدة" : "New window");
        if (sender == popup && popupOrigin != null) { popupOrigin.setText(value); return; }
        if (sender == web && popup == null) {
            origin.setText(value); origin.setTextDirection(View.TEXT_DIRECTION_LTR);
            origin.setVisibility(isBrowsing() && !isStore(uri) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the five tab buttons in the language's direction. It runs once per onCreate, because
     * a language change recreates the activity.
     */
    private void renderTabs() {
        tabs.removeAllViews(); tabButtons.clear();
        tabs.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        String[] labels = arabic ? new String[]{"الرئيسية", "الأقسام", "المفضلة", "السلة", "حسابي"} : new String[]{"Home", "Explore", "Wishlist", "Bag", "Account"};
        for (int i = 0; i < labels.length; i++) {
            int index = i; String label = labels[i];
            TextView button = headerButton(label, label, () -> selectNativeTab(index));
            button.setTextSize(11); button.setPadding(dp(2), dp(6), dp(2), dp(4)); button.setCompoundDrawablePadding(dp(3));
            tabs.addView(button, new LinearLayout.LayoutParams(0, dp(64), 1));
            tabButtons.add(button);
        }
    }

    /**
     * Colors, typeface and icons are rebuilt on each call. The Bag label gets the count, so 3
     * gives "Bag (3)".
     */
    private void refreshTabStyle() {
        String[] iconNames = {"home", "explore", "wishlist", "bag", "account"};
        for (int i = 0; i < tabButtons.size(); i++) {
            TextView button = tabButtons.get(i); boolean selected = i == selectedTab; int color = selected ? ink : Color.rgb(117, 132, 140);
            button.setTextColor(color);
            button.setTypeface(selected ? bold : regular);
            button.setSelected(selected);
            StoreIcon icon = new StoreIcon(iconNames[i], color);
            icon.setBounds(0, 0, dp(23), dp(23));
            button.setCompoundDrawables(null, icon, null, null);
            if (i == 3) button.setText((arabic ? "السلة" : "Bag") + (cartQuantity > 0 ? " (" + cartQuantity + ")" : ""));
        }
    }

    /**
     * Blocked while a popup is open. Strips any leading language segment and adds the current one,
     * so with Arabic on, "/en/shop" becomes "/ar/shop" before safeURL.
     */
    private void load(String path) {
        if (popup != null) { Toast.makeText(this, arabic ? "أغلق النافذة للعودة إلى المتجر" : "Close this window to return to the store", Toast.LENGTH_LONG).show(); return; }
        error.setVisibility(View.GONE);
        web.loadUrl(StoreRepository.safeURL("/" + (arabic ? "ar" : "en") + path.replaceFirst("^/(ar|en)(?=/|$)", "")));
    }

    private static boolean isStore(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("www.storefront.example".equalsIgnoreCase(uri.getHost()) || "storefront.example".equalsIgnoreCase(uri.getHost()));
    }

    /**
     * tel and mailto always match; https matches only three messaging and map hosts.
     */
    private static boolean isContact(Uri uri) {
        if ("tel".equalsIgnoreCase(uri.getScheme()) || "mailto".equalsIgnoreCase(uri.getScheme())) return true;
        if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        return "wa.me".equalsIgnoreCase(host) || "maps.google.com".equalsIgnoreCase(host) || "maps.app.goo.gl".equalsIgnoreCase(host);
    }

    /**
     * When no app handles the intent, a toast is shown instead.
     */
    private void external(Uri uri) { try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException e) { Toast.makeText(this, arabic ? "لا يوجد تطبيق مناسب" : "No compatible app found", Toast.LENGTH_LONG).show(); } }

    private void showRetailOnlyNotice() {
        Toast.makeText(this, arabic ? "التقسيط غير متاح في تطبيق Android حاليًا" : "Installments are unavailable in this Android version", Toast.LENGTH_LONG).show();
    }

    private void showError() {
        progress.setVisibility(View.GONE);
        error.setText(arabic ? "تعذّر الاتصال. اضغط لإعادة المحاولة." : "Connection failed. Tap to retry.");
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 44 becomes 121.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Steps back through the popup's history and then closes it, then through the page's history.
     * Tabs 0 to 2 then leave browsing for the native screen, and any other tab goes to Home. Only
     * Home finishes, so Account with no history goes to Home.
     */
    private void goBack() {
        if (popup != null) { if (popup.canGoBack()) popup.goBack(); else closePopup(); return; }
        if (isBrowsing() && web.canGoBack()) { web.goBack(); return; }
        if (selectedTab < 3 && browsing[selectedTab]) { browsing[selectedTab] = false; selectNativeTab(selectedTab); return; }
        if (selectedTab != 0) selectNativeTab(0); else finish();
    }

    // Polls the status published by the storefront script to keep the Bag badge current.
    private final Runnable statusPoll = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            // Asks only while the selected page is a store page; the reschedule below runs in
            // every case.
            if (web != null && isBrowsing() && web.getUrl() != null && isStore(Uri.parse(web.getUrl()))) {
                // The stringify result reaches the callback JSON-encoded again, so JSONTokener
                // unwraps the outer string. Anything else, such as null when the page has no
                // status, is ignored.
                web.evaluateJavascript("JSON.stringify(window.__fzNativeStatus || null)", value -> {
                    // Checked again because the page may have moved or the activity may have been
                    // destroyed before the result arrived.
                    if (destroyed || web.getUrl() == null || !isStore(Uri.parse(web.getUrl()))) return;
                    try {
                        Object decoded = new JSONTokener(value).nextValue();
                        if (!(decoded instanceof String)) return;
                        JSONObject status = new JSONObject((String) decoded);
                        // The status's own url must also be a store URL.
                        if (!isStore(Uri.parse(status.optString("url")))) return;
                        if (!status.isNull("count")) {
                            int count = status.optInt("count", 0);
                            // Only counts from 0 to 9999 are taken; a non-numeric count reads as
                            // 0.
                            if (count >= 0 && count < 10000) { cartQuantity = count; refreshTabStyle(); }
                        }
                        if (status.optBoolean("added")) {
                            // The flag is cleared in the page first, so the next poll does not
                            // report the same add twice.
                            web.evaluateJavascript("if(window.__fzNativeStatus)window.__fzNativeStatus.added=false", null);
                            cartAdded(cartQuantity);
                        }
                    } catch (Exception ignored) {}
                });
            }
            statusHandler.postDelayed(this, 1500);
        }
    };
    @Override public void onBackPressed() { goBack(); }

    @Override protected void onSaveInstanceState(Bundle state) {
        nativeStore.saveState(state);
        // Each page's history goes under "page.i" and its pending language URL under "load.i",
        // which is null when there is none.
        for (Map.Entry<Integer, WebView> entry : pages.entrySet()) { Bundle page = new Bundle(); entry.getValue().saveState(page); state.putBundle("page." + entry.getKey(), page); state.putString("load." + entry.getKey(), switched.get(entry.getValue())); }
        state.putInt("tab", selectedTab); state.putBooleanArray("browsing", browsing); state.putBoolean("arabic", arabic); super.onSaveInstanceState(state);
    }
    /**
     * Both WebViews pause and cookies are flushed before the activity leaves the foreground.
     */
    @Override protected void onPause() { web.onPause(); if (popup != null) popup.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); if (popup != null) popup.onResume(); }
    /**
     * The flag is set first so queued poll callbacks bail out. Removing every handler message also
     * drops the cart-notice timer. Each page is detached and then destroyed.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        statusHandler.removeCallbacksAndMessages(null);
        if (nativeStore != null) nativeStore.close();
        closePopup();
        for (WebView page : pages.values()) { browserArea.removeView(page); page.destroy(); }
        pages.clear(); super.onDestroy();
    }
}
