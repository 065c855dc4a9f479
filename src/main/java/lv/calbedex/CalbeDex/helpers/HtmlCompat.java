package lv.calbedex.CalbeDex.helpers;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Gives one HTML-to-Spanned call for every API level, using legacy mode on newer ones.
 */
public class HtmlCompat {
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Nougat and later take flags; older versions only have the single-argument form
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }
}
