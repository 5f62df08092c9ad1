/*
 * Recognises links meant for other apps by their scheme prefix and starts the matching activity.
 * Intent links are parsed into their own intent, tel links open the dialer, and every other link
 * is opened with a view intent.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.Locale;

/** Links that another app opens: phone, mail, messages, maps, store and intent links. */
public final class LinkHandler {
    private static final String[] specialSchemes = {
            "tel:", "sms:", "mailto:", "geo:", "market:", "whatsapp:", "intent:"
    };

    private LinkHandler() {
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    public static boolean isSpecialScheme(String url) {
        if (url == null) return false;
        // Lowercased with Locale.ROOT, so a prefix such as TEL: or Mailto: still matches whatever
        // the device language is.
        String lower = url.toLowerCase(Locale.ROOT);
        for (String scheme : specialSchemes) {
            if (lower.startsWith(scheme)) return true;
        }
        return false;
    }

    public static boolean handleUrl(Activity activity, WebView view, String url) {
        try {
            Intent intent;
            String lower = url.toLowerCase(Locale.ROOT);
            if (lower.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else if (lower.startsWith("tel:")) {
                // ACTION_DIAL fills in the number without placing the call, so no call permission
                // is needed.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException e) {
            Toast.makeText(activity, activity.getString(StringResourceIds.noAppFound), Toast.LENGTH_SHORT).show();
        }
        // Returns true even after a failure, so the result cannot tell success apart from failure.
        return true;
    }
}
