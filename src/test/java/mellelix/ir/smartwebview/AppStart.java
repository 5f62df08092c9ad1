package mellelix.ir.smartwebview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app's start here, with Robolectric as the Android host: launches MainActivity as the launcher
 * does, or with a view intent for -Durl=..., lets the splash pass and prints what the screen holds.
 * Not a test: a plain test run skips it. Run: mvn -q test -Dtest=AppStart [-Durl=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() {
        // With no url property the app starts as the launcher starts it. Any value is opened as a
        // view intent.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent names MainActivity explicitly, as the launcher's would.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Four seconds of main-looper time let the splash and delayed posts run before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        WebView webView = activity.findViewById(ViewIds.webViewView);
        TextView support = activity.findViewById(ViewIds.supportLinkView);
        // The shadow records the last URL passed to the WebView. No page is fetched.
        System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("support line: " + support.getText());
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
