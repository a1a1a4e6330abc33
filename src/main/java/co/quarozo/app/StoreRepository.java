/*
 * Sends every API call through safeURL on a four-thread pool, then posts its outcome to the main
 * thread through a Result callback. For POST calls, that delivery waits until each Set-Cookie
 * header from the reply is stored in the WebView cookie jar. Redirects are followed only for GET
 * calls, and only when allowedApiRedirect accepts the target; otherwise the request fails.
 * Favorites and recently viewed lists are JSON array strings in one SharedPreferences file,
 * rewritten whole on each change. Calling close stops the pool and drops deliveries already queued
 * for the main thread.
 */
package co.quarozo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the store's JSON API and keeps favorites and recently viewed products locally. */
final class StoreRepository {
    /**
     * Receives either a parsed payload with a null error, or a null payload with the exception
     * that ended the request.
     */
    interface Result { void accept(JSONObject payload, Exception error); }
    static final String BASE = "https://www.storefront.example";
    final ExecutorService network = Executors.newFixedThreadPool(4);
    final Handler main = new Handler(Looper.getMainLooper());
    final SharedPreferences saved;
    /**
     * Written from pool threads, hence volatile. It holds the simple class names of the last
     * failure and its cause, such as "IOException", and a success does not reset it.
     */
    volatile String lastFailure = "";
    final Context context;

    StoreRepository(Context context) {
        this.context = context;
        saved = context.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    /**
     * The read is capped at 2,000,000 bytes. A missing asset, an oversize file or malformed JSON
     * all yield an empty array.
     */
    JSONArray asset(String name) {
        try (InputStream stream = context.getAssets().open("ios-parity/" + name)) {
            return new JSONArray(new String(read(stream, 2_000_000), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    JSONArray savedArray(String key) {
        try { return new JSONArray(saved.getString(key, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    void saveArray(String key, JSONArray value) { saved.edit().putString(key, value.toString()).apply(); }

    /**
     * Entries are matched by optInt("id"), which yields 0 when the id is absent, so an id of 0
     * also matches such entries.
     */
    boolean contains(String key, int id) {
        JSONArray items = savedArray(key);
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i) != null && items.optJSONObject(i).optInt("id") == id) return true;
        return false;
    }

    /**
     * Acts as a toggle: every saved entry with this id is removed, or, if none existed, the
     * product is appended at the end. Non-object entries are dropped during the rewrite.
     */
    void favorite(JSONObject product) {
        JSONArray old = savedArray("favorites");
        JSONArray next = new JSONArray();
        boolean exists = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item == null) continue;
            if (item.optInt("id") == product.optInt("id")) exists = true; else next.put(item);
        }
        if (!exists) next.put(product);
        saveArray("favorites", next);
    }

    /**
     * Keeps the list newest-first and capped at 12: the product goes first, followed by up to 11
     * older entries with other ids. With 12 distinct saved items, viewing a new one drops the
     * oldest.
     */
    void recent(JSONObject product) {
        JSONArray old = savedArray("recent");
        JSONArray next = new JSONArray().put(product);
        for (int i = 0; i < old.length() && next.length() < 12; i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && item.optInt("id") != product.optInt("id")) next.put(item);
        }
        saveArray("recent", next);
    }

    void catalog(boolean ar, String query, int category, int offset, int limit, boolean categories, Result result) {
        String path = "/fz/mobile/v1/catalog?q=" + enc(query) + "&category=" + category + "&offset=" + offset + "&limit=" + limit + "&lang=" + (ar ? "ar_001" : "en_US") + "&include_categories=" + (categories ? "1" : "0");
        request(path, null, result);
    }

    static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; } }

    void request(String path, String formBody, Result result) {
        // Cookies are read on the calling thread before the hand-off, and only for POST; GET
        // requests carry no Cookie header.
        String cookies = formBody == null ? null : CookieManager.getInstance().getCookie(BASE);
        network.execute(() -> {
            JSONObject json = null; Exception failure = null; Map<String, List<String>> responseHeaders = Collections.emptyMap();
            HttpURLConnection c = null;
            try {
                String currentPath = safeURL(path);
                // Each pass opens a fresh connection. Redirects on passes 0 to 2 are followed, so
                // a fourth redirect reply fails as, for example, "HTTP 302".
                for (int redirects = 0; ; redirects++) {
                    c = (HttpURLConnection) new URL(currentPath).openConnection();
                    c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(20_000); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("X-QuaroZo-App", "1");
                    if (cookies != null) c.setRequestProperty("Cookie", cookies);
                    if (formBody != null) { c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"); try (OutputStream os = c.getOutputStream()) { os.write(formBody.getBytes(StandardCharsets.UTF_8)); } }
                    int code = c.getResponseCode();
                    // Only GET requests follow redirects, and only to the same API path.
                    if (formBody == null && redirects < 3 && (code == 301 || code == 302 || code == 303 || code == 307 || code == 308)) {
                        URL next = new URL(c.getURL(), c.getHeaderField("Location"));
                        // A rejected target fails the whole request instead of returning the
                        // redirect response.
                        if (!allowedApiRedirect(path, next)) throw new IOException("Unsafe API redirect");
                        currentPath = next.toString(); c.disconnect(); continue;
                    }
                    if (code != 200) throw new IOException("HTTP " + code);
                    // Headers are taken only from the final 200 reply, so only that reply's
                    // Set-Cookie values are stored.
                    responseHeaders = c.getHeaderFields();
                    try (InputStream input = c.getInputStream()) { json = new JSONObject(new String(read(input, 4_000_000), StandardCharsets.UTF_8)); }
                    break;
                }
            } catch (Exception e) { failure = e; lastFailure = e.getClass().getSimpleName() + (e.getCause() == null ? "" : " / " + e.getCause().getClass().getSimpleName()); }
            finally { if (c != null) c.disconnect(); }
            // These copies are effectively final, which the main-thread lambda requires.
            JSONObject payload = json; Exception error = failure; Map<String, List<String>> headers = responseHeaders;
            main.post(() -> {
                List<String> cookieHeaders = new ArrayList<>();
                for (Map.Entry<String, List<String>> header : headers.entrySet()) if (formBody != null && "Set-Cookie".equalsIgnoreCase(header.getKey())) cookieHeaders.addAll(header.getValue());
                if (cookieHeaders.isEmpty()) { result.accept(payload, error); return; }
                // Deliver the result once every returned cookie has been stored.
                AtomicInteger pending = new AtomicInteger(cookieHeaders.size());
                // Each setCookie completes asynchronously. The counter reaches zero only on the
                // last callback, which flushes the jar and then delivers the result exactly once.
                for (String cookie : cookieHeaders) CookieManager.getInstance().setCookie(BASE, cookie, ok -> { if (pending.decrementAndGet() == 0) { CookieManager.getInstance().flush(); result.accept(payload, error); } });
            });
        });
    }

    static String safeURL(String path) {
        // Anything that is not a single-slash absolute path falls back to the site root. For
        // example, "//other.host/x" or a path with a backslash yields BASE.
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.contains("\\")) return BASE;
        try {
            URI candidate = new URI(BASE).resolve(path);
            // Even after resolution, the URL must stay https on the fixed host, with no user info
            // and only the default or 443 port.
            return "https".equals(candidate.getScheme()) && "www.storefront.example".equals(candidate.getHost()) && candidate.getUserInfo() == null && (candidate.getPort() == -1 || candidate.getPort() == 443) ? candidate.toASCIIString() : BASE;
        } catch (Exception unsafe) { return BASE; }
    }

    static boolean allowedApiRedirect(String requestedPath, URL next) {
        try {
            URI uri = next.toURI(); String host = uri.getHost();
            // Because && binds tighter than ||, the port clause rejects only an explicit port
            // other than 443. Both the bare host and the www host are accepted, ignoring case.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443 || !("www.storefront.example".equalsIgnoreCase(host) || "storefront.example".equalsIgnoreCase(host))) return false;
            String expected = new URI(safeURL(requestedPath)).getPath();
            // The target path must equal the requested API path after removing one leading /ar or
            // /en segment, and the query is not compared. For example, /fz/mobile/v1/catalog may
            // redirect to /en/fz/mobile/v1/catalog but not to /fz/mobile/v1/other.
            return expected.startsWith("/fz/mobile/v1/") && uri.getPath().replaceFirst("^/(ar|en)(?=/|$)", "").equals(expected);
        } catch (Exception e) { return false; }
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        // The size check runs before writing, so the buffer never exceeds the limit; one byte over
        // the limit fails the whole read.
        while ((read = input.read(buffer)) != -1) { if (out.size() + read > limit) throw new IOException("Response too large"); out.write(buffer, 0, read); }
        return out.toByteArray();
    }

    /**
     * shutdownNow interrupts running requests. Removing callbacks drops only results already
     * posted, so a Result may never be called after close.
     */
    void close() { network.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
