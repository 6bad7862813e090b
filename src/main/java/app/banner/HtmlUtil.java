/*
 * Parses HTML in legacy mode for callers on API level N or above; checkAccessibility is empty.
 */
package app.banner;

import android.text.Html;
import android.text.Spanned;

public final class HtmlUtil {
    public static Spanned toSpanned(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static void checkAccessibility() {
    }
}
