/*
 * Each test starts a fresh MainActivity through a controller kept for recreation. It then opens
 * store pages and calls their WebViewClient and WebChromeClient callbacks by hand, because
 * Robolectric's WebView loads nothing and fires no callbacks itself. Results come from the shadow
 * WebView's last loaded URL, its evaluated JavaScript and its reload and back counts, and from the
 * view tree, where root child 1 is the progress bar and child 3 the origin bar for pages outside
 * the store. Besides tabs, menus, popups, back, language and recreation, the tests check the link
 * and status rules and the RetailOnlyPolicy matcher.
 */
package co.quarozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Store pages, the tabs, menus and popups that show them, back, language, recreation, and the rules that guard them. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    static final String STORE = StoreRepository.BASE;
    /**
     * Kept so a test can recreate the activity and fetch the new instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    View root;

    @Before public void launch() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); root = StartTest.root(activity); }
    WebView page() { return Screen.page(root); }
    /**
     * These return the clients the activity installed on the page, reached through the shadow so
     * their callbacks can be called directly.
     */
    WebViewClient client(WebView page) { return shadowOf(page).getWebViewClient(); }
    WebChromeClient chrome(WebView page) { return shadowOf(page).getWebChromeClient(); }
    WebView openPopup(WebView page) {
        // The transport in the message is what the chrome client must fill with its new WebView;
        // the call passes a user gesture and expects the chrome client to accept.
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(); message.obj = page.new WebViewTransport();
        assertTrue(chrome(page).onCreateWindow(page, false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }
    /**
     * Root child 3 is the origin bar, which shows only for pages outside the store.
     */
    boolean originShows() { return ((ViewGroup) root).getChildAt(3).getVisibility() == View.VISIBLE; }
    @SuppressWarnings("unchecked") void answerPoll(JSONObject status) {
        // Advances 1500 ms so the status poll fires, then checks that the poll evaluated the
        // status read before answering it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // evaluateJavascript returns its result JSON-encoded, and JSON.stringify already yields a
        // string, so the reply is the status text quoted once more.
        assertEquals("JSON.stringify(window.__fzNativeStatus || null)", shadowOf(page()).getLastEvaluatedJavascript());
        ((ValueCallback<String>) shadowOf(page()).getLastEvaluatedJavascriptCallback()).onReceiveValue(JSONObject.quote(status.toString()));
    }

    @Test public void nativeLinkOpensStorePageButBlockedAndEmptyLinksStay() {
        // A native department link loads its category page in a WebView.
        Screen.click(root, "الصوتيات والفيديو");
        WebView page = page();
        assertEquals(STORE + "/ar/shop/category/power-sound-792", shadowOf(page).getLastLoadedUrl());
        // Called by hand; the page start shows back and the store title, and the origin bar stays
        // hidden on the store's own host.
        client(page).onPageStarted(page, page.getUrl(), null);
        assertTrue(Screen.texts(root).containsAll(List.of("›", "المتجر"))); assertFalse(originShows());
        // An installments path is refused with a toast, and nothing new is loaded.
        activity.openStore("/shop/installments");
        assertEquals("التقسيط غير متاح في تطبيق Android حاليًا", ShadowToast.getTextOfLatestToast());
        assertEquals(STORE + "/ar/shop/category/power-sound-792", shadowOf(page).getLastLoadedUrl());
        activity.onBackPressed();
        // Empty and scheme-relative paths open nothing: home stays on screen and the last URL is
        // unchanged.
        activity.openStore(""); activity.openStore("//elsewhere.example/shop");
        assertTrue(Screen.shows(root, "تقنية تناسب يومك"));
        assertEquals(STORE + "/ar/shop/category/power-sound-792", shadowOf(page).getLastLoadedUrl());
    }

    @Test public void bagAndAccountLoadOnFirstVisitAndBagReloadsOnReturn() {
        Screen.click(root, "السلة");
        WebView bag = page();
        assertEquals(STORE + "/ar/shop/cart", shadowOf(bag).getLastLoadedUrl());
        // Bag appears twice, as the tab label and as the page title, and back is shown.
        assertEquals(2, Collections.frequency(Screen.texts(root), "السلة")); assertTrue(Screen.shows(root, "›"));
        Screen.click(root, "حسابي");
        assertEquals(STORE + "/ar/my/home", shadowOf(page()).getLastLoadedUrl());
        assertTrue(Screen.texts(root).containsAll(List.of("⋯", "›")));
        // Coming back to Bag reloads it once without loading a new URL.
        int reloads = shadowOf(bag).getReloadInvocations();
        Screen.click(root, "السلة");
        assertEquals(reloads + 1, shadowOf(bag).getReloadInvocations());
        assertEquals(STORE + "/ar/shop/cart", shadowOf(bag).getLastLoadedUrl());
    }

    @Test public void accountMenuOpensItsPagesAndRatesTheApp() {
        Screen.click(root, "حسابي");
        String[] paths = {"/my/orders", "/contactus", "/app-privacy", "/return-policy", "/my/security", "/our-branches"};
        // Menu items 0 to 5 open these paths in order under the Arabic prefix; the menu is
        // reopened for each item because picking an item dismisses the dialog.
        for (int i = 0; i < paths.length; i++) {
            Screen.click(root, "⋯");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(STORE + "/ar" + paths[i], shadowOf(page()).getLastLoadedUrl());
        }
        Screen.click(root, "⋯");
        // The menu has eight entries, and item 6 rates the app.
        assertEquals(8, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertEquals("https://play.google.com/store/apps/details?id=co.quarozo.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void languageSwapsPagePrefixKeepsQueryAndIsKept() {
        activity.openStore("/shop?x=1#top");
        WebView page = page();
        // On a page outside the store, the language switch is refused with a toast.
        page.loadUrl("https://other.example/");
        Screen.click(root, "EN");
        assertEquals("ارجع إلى المتجر لتغيير اللغة", ShadowToast.getTextOfLatestToast());
        // Loading and pushing a store URL makes the shadow report it as the current page, so the
        // switch goes ahead this time.
        page.loadUrl(STORE + "/ar/shop?x=1#top"); shadowOf(page).pushEntryToHistory(STORE + "/ar/shop?x=1#top");
        Screen.click(root, "EN");
        // Only the language segment changes: /ar/ becomes /en/, while the path, query and fragment
        // stay.
        assertEquals(STORE + "/en/shop?x=1#top", shadowOf(page).getLastLoadedUrl());
        // The rebuilt tab opens the new-language page, not the old one that it saved.
        assertEquals(STORE + "/en/shop?x=1#top", shadowOf(Screen.page(StartTest.root(controller.get()))).getLastLoadedUrl());
        // The choice is stored as arabic = false in the activity's private preferences, so a new
        // activity starts in English, with left-to-right layout and ع as the switch.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("arabic", true));
        View english = StartTest.root(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(Screen.texts(english).containsAll(List.of("ع", "Home", "Explore", "Wishlist", "Bag", "Account")));
        assertEquals(View.LAYOUT_DIRECTION_LTR, ((ViewGroup) english).getChildAt(0).getLayoutDirection());
    }

    @Test public void linkPolicyInPages() throws Exception {
        activity.openStore("/shop");
        WebView page = page(); WebViewClient client = client(page);
        // Store URLs that name installments are consumed with a toast.
        assertTrue(client.shouldOverrideUrlLoading(page, Screen.request(STORE + "/ar/shop/installment-plans", true, true)));
        assertEquals("التقسيط غير متاح في تطبيق Android حاليًا", ShadowToast.getTextOfLatestToast());
        // Ordinary store pages return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(page, Screen.request(STORE + "/ar/shop/iphone-case", true, true)));
        // An outside https link with a gesture is handed to another app through an intent.
        assertTrue(client.shouldOverrideUrlLoading(page, Screen.request("https://wa.me/96890000000", true, true)));
        assertEquals("https://wa.me/96890000000", shadowOf(activity).getNextStartedActivity().getDataString());
        // Without a gesture, a tel link is refused with a toast and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(page, Screen.request("tel:+96890000000", false, true)));
        assertEquals("هذا الرابط غير مدعوم", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // intent: links are consumed.
        assertTrue(client.shouldOverrideUrlLoading(page, Screen.request("intent://scan/#Intent;end", true, true)));
        // Other https pages load in the WebView, and once the page starts, its origin is shown.
        assertFalse(client.shouldOverrideUrlLoading(page, Screen.request("https://pay.example/checkout", true, true)));
        page.loadUrl("https://pay.example/checkout"); client.onPageStarted(page, "https://pay.example/checkout", null);
        assertTrue(Screen.shows(root, "https://pay.example"));
        // This script request is answered with a 403 and an explanatory body instead of going to
        // the network; other scripts get null, so the WebView fetches them normally.
        WebResourceResponse blocked = client.shouldInterceptRequest(page, Screen.request(STORE + "/web/bnpl.js", false, false));
        assertEquals(403, blocked.getStatusCode());
        try (InputStream body = blocked.getData()) { assertTrue(new String(body.readAllBytes(), StandardCharsets.UTF_8).contains("Installments are unavailable")); }
        assertNull(client.shouldInterceptRequest(page, Screen.request(STORE + "/web/app.js", false, false)));
    }

    @Test public void pageFeedbackShowsProgressAndErrorsThatRetry() {
        activity.openStore("/shop");
        // Root child 1 is the progress bar, shown while the page loads and gone at 100.
        WebView page = page(); WebViewClient client = client(page); View progress = ((ViewGroup) root).getChildAt(1);
        chrome(page).onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome(page).onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());
        String failed = "تعذّر الاتصال. اضغط لإعادة المحاولة.";
        // A failed subresource is ignored; only a main-frame failure shows the tap-to-retry
        // message.
        client.onReceivedError(page, Screen.request(STORE + "/web/app.js", false, false), null);
        assertFalse(Screen.shows(root, failed));
        client.onReceivedError(page, Screen.request(STORE + "/ar/shop", false, true), null);
        // Tapping the message reloads the page once and hides the message.
        Screen.click(root, failed);
        assertEquals(1, shadowOf(page).getReloadInvocations()); assertFalse(Screen.shows(root, failed));
        // A main-frame HTTP error shows the same message.
        client.onReceivedHttpError(page, Screen.request(STORE + "/ar/shop", false, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertTrue(Screen.shows(root, failed));
        // Hidden again so the certificate check below starts with no message on screen.
        Screen.click(root, failed);
        boolean[] cancelled = {false};
        // A certificate error is cancelled rather than allowed to proceed, and the message shows.
        client.onReceivedSslError(page, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]); assertTrue(Screen.shows(root, failed));
    }

    @Test public void storefrontScriptIsInjectedAndPollUpdatesBag() throws Exception {
        activity.openStore("/shop");
        WebView page = page();
        // onPageFinished injects the bundled storefront.js asset unchanged.
        client(page).onPageFinished(page, page.getUrl());
        try (InputStream script = activity.getAssets().open("storefront.js")) { assertEquals(new String(script.readAllBytes(), StandardCharsets.UTF_8), shadowOf(page).getLastEvaluatedJavascript()); }
        // A poll reply with added set to true updates the bag count and shows the notice.
        answerPoll(new JSONObject().put("url", STORE + "/ar/shop").put("count", 3).put("added", true));
        assertTrue(Screen.texts(root).containsAll(List.of("السلة (3)", "✓ أُضيف إلى السلة · عرض السلة")));
        // The page's added flag is then cleared, so the same addition is not announced again.
        assertEquals("if(window.__fzNativeStatus)window.__fzNativeStatus.added=false", shadowOf(page).getLastEvaluatedJavascript());
        Screen.click(root, "✓ أُضيف إلى السلة · عرض السلة");
        assertEquals(STORE + "/ar/shop/cart", shadowOf(page()).getLastLoadedUrl());
    }

    @Test public void statusPollIgnoresOutOfRangeCountsAndOutsideUrls() throws Exception {
        activity.openStore("/shop");
        // 9999 is accepted; counts of 10000, −1 and null, and replies for pages outside the store,
        // change nothing, so the count stays 9999 and no notice appears.
        answerPoll(new JSONObject().put("url", STORE + "/ar/shop").put("count", 9999));
        assertTrue(Screen.shows(root, "السلة (9999)"));
        answerPoll(new JSONObject().put("url", STORE + "/ar/shop").put("count", 10000));
        answerPoll(new JSONObject().put("url", STORE + "/ar/shop").put("count", -1));
        answerPoll(new JSONObject().put("url", "https://other.example/").put("count", 5).put("added", true));
        answerPoll(new JSONObject().put("url", STORE + "/ar/shop").put("count", JSONObject.NULL));
        assertTrue(Screen.shows(root, "السلة (9999)")); assertFalse(Screen.shows(root, "✓ أُضيف إلى السلة · عرض السلة"));
    }

    @Test public void userPopupOpensOneLevelAndClosesOnRequest() {
        activity.openStore("/shop");
        WebView page = page();
        Message refused = new Handler(Looper.getMainLooper()).obtainMessage(); refused.obj = page.new WebViewTransport();
        // Without a user gesture the popup is refused.
        assertFalse(chrome(page).onCreateWindow(page, false, false, refused));
        WebView popup = openPopup(page);
        // The popup replaces the tab bar with its own title and a close button.
        assertTrue(Screen.texts(root).containsAll(List.of("نافذة جديدة", "إغلاق"))); assertFalse(Screen.shows(root, "الرئيسية"));
        // Popups go one level deep: a second one is refused while one is open.
        assertFalse(chrome(page).onCreateWindow(page, false, true, refused));
        client(popup).onPageStarted(popup, "https://pay.example/auth", null);
        assertTrue(Screen.shows(root, "https://pay.example"));
        // The language switch is refused inside a popup.
        Screen.click(root, "EN");
        assertEquals("ارجع إلى المتجر لتغيير اللغة", ShadowToast.getTextOfLatestToast());
        // Closing from the page restores the tab bar and the tab's page.
        chrome(popup).onCloseWindow(popup);
        assertFalse(Screen.shows(root, "إغلاق")); assertTrue(Screen.shows(root, "الرئيسية")); assertEquals(page, page());
    }

    @Test public void backWalksPopupTabHistoryNativeViewHomeThenLeaves() {
        activity.openStore("/shop");
        WebView page = page(); WebView popup = openPopup(page);
        // Back goes through the popup's history first, then closes the popup, then goes through
        // the tab's history, and then returns to the native view.
        shadowOf(popup).setCanGoBack(true); activity.onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        shadowOf(popup).setCanGoBack(false); activity.onBackPressed();
        assertFalse(Screen.shows(root, "إغلاق"));
        shadowOf(page).setCanGoBack(true); activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false); activity.onBackPressed();
        assertTrue(Screen.shows(root, "تقنية تناسب يومك"));
        // On another tab, back goes home without finishing; on home, back finishes the activity.
        Screen.click(root, "المفضلة"); activity.onBackPressed();
        assertTrue(Screen.shows(root, "ابحث عن منتج أو ماركة") || Screen.shows(root, "تسوّق حسب القسم"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void recreationKeepsTabBrowsingPagesAndSearch() {
        EditText search = root.findViewWithTag("home_search");
        // State set before recreation: a search, a store page with history in Departments, and Bag
        // as the selected tab.
        search.setText("JBL"); search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Screen.click(root, "الأقسام"); activity.openStore("/shop"); shadowOf(page()).pushEntryToHistory(STORE + "/ar/shop");
        Screen.click(root, "السلة");
        // recreate() builds a new instance, so activity and root are fetched again.
        controller.recreate(); activity = controller.get(); root = StartTest.root(activity);
        assertEquals(2, Collections.frequency(Screen.texts(root), "السلة"));
        Screen.click(root, "الأقسام");
        assertTrue(Screen.shows(root, "المتجر"));
        // The Departments page comes back with its history entry.
        assertEquals(STORE + "/ar/shop", page().copyBackForwardList().getCurrentItem().getUrl());
        Screen.click(root, "الرئيسية");
        assertEquals("JBL", ((TextView) root.findViewWithTag("home_search")).getText().toString());
    }

    @Test public void retailPolicyMatchesEncodedUppercaseAndArabicTerms() {
        // Matching works on the decoded path (%49 is I) and ignores case; it also covers an Arabic
        // term and reads query values, while a normal product path is not blocked.
        assertTrue(RetailOnlyPolicy.blocks(Uri.parse(STORE + "/ar/shop/%49NSTALMENT")));
        assertTrue(RetailOnlyPolicy.blocks(Uri.parse(STORE + "/en/BUY%20NOW-Pay-later")));
        assertTrue(RetailOnlyPolicy.blocks(Uri.parse(STORE + "/ar/" + Uri.encode("تقسيط"))));
        assertTrue(RetailOnlyPolicy.blocks(Uri.parse(STORE + "/shop?pay=QPay")));
        assertFalse(RetailOnlyPolicy.blocks(Uri.parse(STORE + "/ar/shop/anker-powercore-10000")));
    }

    @Test public void storeMeansTheBareOrWwwHostOnTheDefaultPortWithoutUserInfo() {
        activity.openStore("/shop");
        WebView page = page(); WebViewClient client = client(page);
        // Counted as outside the store: another subdomain, a non-default port, user info in the
        // address, and plain http.
        for (String outside : new String[]{"https://shop.storefront.example/", "https://www.storefront.example:8443/", "https://user@www.storefront.example/", "http://www.storefront.example/"}) {
            client.onPageStarted(page, outside, null);
            assertTrue(outside, originShows());
        }
        // Counted as the store: the bare host, and the www host in any letter case with the
        // explicit default port 443.
        for (String store : new String[]{"https://storefront.example/ar/shop", "https://WWW.storefront.example:443/ar"}) {
            client.onPageStarted(page, store, null);
            assertFalse(store, originShows());
        }
    }
}
