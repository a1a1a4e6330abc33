/*
 * Decides whether a URL points at installment or financing content by matching its
 * percent-decoded, lowercased text against one keyword pattern. It also builds the HTTP 403 HTML
 * page, in English and Arabic, that is served in place of such a request.
 */
package co.quarozo.app;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

final class RetailOnlyPolicy {
    static boolean blocks(Uri uri) {
        String value = Uri.decode(uri.toString()).toLowerCase(Locale.ROOT);
        return value.matches(".*(?:installments?|instalments?|buy[-_+%20 ]*now[-_+%20 ]*pay|bnpl|qpay|ifin|تمويل|تقسيط).*");
    }
    static WebResourceResponse unavailableResponse() {
        byte[] body = ("<!doctype html><meta charset='utf-8'><title>Storefront</title><p>Installments are unavailable in this Android version.</p>"
                + "<p dir='rtl'>التقسيط غير متاح في تطبيق Android حاليًا.</p>").getBytes(StandardCharsets.UTF_8);
        // The no-store header keeps the refusal page out of any cache, so each blocked request
        // gets a freshly built page.
        return new WebResourceResponse("text/html", "UTF-8", 403, "Unavailable", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(body));
    }
}
