/*
 * Drives the main activity under Robolectric through helpers from AppTestBase: start() brings it
 * up, optionally with an Intent, and web() exposes the shadowed WebView so each test can read the
 * last loaded URL and headers and reach the installed clients. The tests cover the first page load
 * and its WebView settings, how a launch intent chooses or refuses a page, the trial support line
 * and what happens once the trial has run out, the progress bar and loading circle, the
 * screen-capture flag and the options menu.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startLoadsHomeWithRefererAndConfiguredSettings() {
        start();
        assertEquals("https://www.example.com/", web().getLastLoadedUrl());
        // The first load is expected to carry a Referer key with an empty value, whereas reloads
        // of a shown page send that page as Referer.
        assertEquals("", web().getLastAdditionalHttpHeaders().get("Referer"));
        String ua = webView.getSettings().getUserAgentString();
        // Only the prefix is checked, so the user agent may carry any suffix after the OS release;
        // Build.VERSION.RELEASE is whatever the Robolectric SDK reports.
        assertTrue(ua, ua.startsWith("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") "));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void startLoadsTheGivenPageOrRefusesAnInvalidOne() {
        start(new Intent().putExtra("url", "https://www.example.com/news"));
        assertEquals("https://www.example.com/news", web().getLastLoadedUrl());

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("apps://www.example.com/shop")));
        assertEquals("https://www.example.com/shop", web().getLastLoadedUrl());

        start(new Intent().putExtra("url", "not a url"));
        // A rejected URL means nothing is loaded at all, so the fresh activity reports null and a
        // toast explains why.
        assertEquals(null, web().getLastLoadedUrl());
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportLineShowsDaysLeftAndDials() {
        start();
        TextView support = activity.findViewById(ViewIds.supportLinkView);
        // No first-launch time is stored before this start, so the full 30 days are expected in
        // the text.
        assertEquals("30 days of the trial left. Tap to call support", support.getText().toString());
        support.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    @Test
    public void expiredTrialOpensDisableActivity() {
        // Backdating the first launch by 31 days puts it one day past the 30-day trial, and
        // commit() writes at once so the activity reads the value during start.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).edit()
                .putLong(AppConfig.firstLaunchKey, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)).commit();
        start();
        assertEquals(DisableActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Once it hands over to DisableActivity, the activity must finish and must not load any
        // page.
        assertTrue(activity.isFinishing());
        assertEquals(null, web().getLastLoadedUrl());
    }

    @Test
    public void progressBarFollowsThePageAndCircleShowsWhileLoading() {
        start();
        ProgressBar bar = activity.findViewById(ViewIds.progressBarView);
        View circle = activity.findViewById(ViewIds.loadingView);
        web().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        web().getWebChromeClient().onProgressChanged(webView, 100);
        // Reaching 100 resets the bar to 0 rather than leaving it full.
        assertEquals(0, bar.getProgress());

        // The page callbacks are called directly on the captured WebViewClient, so the circle is
        // checked without any real network load.
        web().getWebViewClient().onPageStarted(webView, "https://www.example.com/a", null);
        assertEquals(View.VISIBLE, circle.getVisibility());
        web().getWebViewClient().onPageFinished(webView, "https://www.example.com/a");
        assertEquals(View.GONE, circle.getVisibility());
    }

    @Test
    public void screenshotsAllowedWhenProtectionIsOff() {
        start();
        int flags = activity.getWindow().getAttributes().flags;
        // FLAG_SECURE must be clear here; when set it would block screenshots and screen
        // recording.
        assertFalse((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void optionsMenuInflatesTheMainMenu() {
        start();
        // PopupMenu only supplies an empty Menu to inflate into; the main menu adds no items yet
        // must still return true.
        Menu menu = new PopupMenu(activity, webView).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
    }
}
