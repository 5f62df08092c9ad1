/*
 * Exercises the activity's navigation by calling its WebViewClient and WebChromeClient callbacks,
 * key and permission handlers and swipe-refresh listener directly, then checking the loaded URL,
 * started intents, toasts and dialogs. Network state, location and granted permissions are set
 * through Robolectric shadows before or between start() calls. Several tests change static
 * AppConfig flags or the default Locale and set them back afterwards, since those values outlive
 * one activity. Delayed work is advanced with idle(ms), while the back-key tests use real sleeps.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import push.PushTokens;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {

    /**
     * Clearing the active network info makes the connectivity check see no network, which both the
     * offline start and the offline tap rely on.
     */
    private static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @SuppressWarnings("deprecation")
    private boolean tap(String url) {
        return web().getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void offlineStartShowsTheErrorPageInTheDeviceLanguage() {
        setOffline();
        start();
        assertEquals("file:///android_asset/error.html", web().getLastLoadedUrl());
        // The error page is picked from the default locale at start time, "fa" giving
        // errorfa.html; finally puts US back so later tests keep English.
        Locale.setDefault(new Locale("fa"));
        try {
            start();
            assertEquals("file:///android_asset/errorfa.html", web().getLastLoadedUrl());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void failedLoadIsRetriedThenLeavesToTheHomeScreen() {
        start();
        String page = "https://www.example.com/slow";
        // Each of the first two timeouts reloads the failed page after about two seconds: at 1900
        // ms nothing new is loaded (the home URL from start on the first pass, the page from the
        // previous retry on the second), and by 2100 ms the page has been loaded again.
        for (int retry = 1; retry <= 2; retry++) {
            web().getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", page);
            idle(1900);
            assertEquals(retry == 1 ? "https://www.example.com/" : page, web().getLastLoadedUrl());
            idle(200);
            assertEquals(page, web().getLastLoadedUrl());
        }
        // A third timeout is past the two retries, so instead of reloading, the activity starts
        // the home screen and puts the static AppConfig.loadRetryCount back to 0.
        web().getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", page);
        idle(2100);
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
        assertEquals(0, AppConfig.loadRetryCount);
    }

    @Test
    public void linksOpenOtherAppsOrRouteInTheApp() {
        start();
        // tel: and mailto: go to other apps, a host other than the home site opens in a VIEW
        // intent, and only a same-site link returns false and stays in the WebView.
        assertTrue(tap("tel:+100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(tap("mailto:a@example.com"));
        assertEquals("mailto:a@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(tap("https://other.example.org/page"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example.org/page", browser.getDataString());
        assertFalse(tap("https://www.example.com/inner"));

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
        // unknown scheme reaches the toast while the link is still reported as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(tap("whatsapp://send?text=hi"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksCarryLocationTokenOrReload() {
        // The permission and a fresh GPS fix are set before start so the activity finds a
        // location; idle(0) then runs work posted during start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.7);
        here.setLongitude(51.4);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        start();
        idle(0);

        // offloc: loads the home URL with a loc query of latitude and longitude, here 35.7 and
        // 51.4 giving ?loc=35.7,51.4, and sets lat and long cookies on the home URL.
        assertTrue(tap("offloc:"));
        assertEquals("https://www.example.com/?loc=35.7,51.4", web().getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(AppConfig.homeUrl);
        assertTrue(cookies, cookies.contains("lat=35.7") && cookies.contains("long=51.4"));

        // fcm: appends activity.fcmToken, which start must already have filled, so the URL does
        // not end in an empty fcm= value.
        assertTrue(tap("fcm:"));
        assertEquals("https://www.example.com/?fcm=" + activity.fcmToken, web().getLastLoadedUrl());
        assertFalse(activity.fcmToken.isEmpty());

        // loadPage(url, false, 0) makes /shown the current page, and refresh: reloads it with
        // itself as Referer.
        activity.loadPage("https://www.example.com/shown", false, 0);
        assertTrue(tap("refresh:"));
        assertEquals("https://www.example.com/shown", web().getLastLoadedUrl());
        assertEquals("https://www.example.com/shown", web().getLastAdditionalHttpHeaders().get("Referer"));

        // Offline, even a same-site link is consumed: a toast is shown and /shown stays the last
        // loaded URL.
        setOffline();
        assertTrue(tap("https://www.example.com/other"));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.example.com/shown", web().getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenAsksTwiceBeforeLeaving() throws InterruptedException {
        start();
        // With history available, back is a plain goBack with no exit prompt.
        web().setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        // Waiting over two seconds makes the next press a first press: it only shows a toast, and
        // a second press right after it opens the exit dialog.
        Thread.sleep(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel closes the dialog and keeps the activity running.
        dialog.findViewById(ViewIds.exitCancelButton).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A further press reopens the dialog, and its confirm button finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.exitConfirmButton).performClick();
        assertTrue(activity.isFinishing());

        start();
        // With the static exitDialogEnabled off, one back press finishes at once; the flag is set
        // back to true for later tests.
        AppConfig.exitDialogEnabled = false;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
        AppConfig.exitDialogEnabled = true;
    }

    @Test
    public void spaBackIsLeftToThePage() throws InterruptedException {
        start();
        // In SPA mode back is handed to the page's androidBack(); its reply arrives JSON-quoted as
        // evaluateJavascript returns strings: "back" means the page handled it and nothing is
        // shown, "exit" falls through to the double-press prompt.
        AppConfig.isSpa = true;
        try {
            Thread.sleep(2100);
            // The sleep and toast reset clear earlier timing and toasts, so the count below sees
            // only this press.
            ShadowToast.reset();
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            assertEquals("javascript:androidBack();", web().getLastEvaluatedJavascript());
            web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"back\"");
            assertEquals(0, ShadowToast.shownToastCount());
            web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
            assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        } finally {
            AppConfig.isSpa = false;
        }
    }

    @Test
    public void sslDialogButtonsCancelTheLoad() {
        start();
        List<String> calls = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        // Both dialog buttons must end in handler.cancel() and never proceed(); idle(0) runs any
        // work posted by the click before the next error, and a null SslError is accepted.
        web().getWebViewClient().onReceivedSslError(webView, handler, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        web().getWebViewClient().onReceivedSslError(webView, handler, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(List.of("cancel", "cancel"), calls);
    }

    @Test
    public void pageLocationRequestIsAnsweredAfterThePermission() {
        // with the notification permission held, no request of onCreate's is pending
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        // Without the location permission the prompt is not answered at once; the callback waits
        // for onRequestPermissionsResult with request code 1 and follows its grant result.
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        assertTrue(answers.isEmpty());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);
        assertEquals("Location not allowed", ShadowToast.getTextOfLatestToast());

        // A new start with the prompt pending again, and the permission now granted, answers true
        // and toasts that location is allowed.
        start();
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(false, true), answers);
        assertEquals("Location allowed", ShadowToast.getTextOfLatestToast());

        // Once granted, the prompt is answered true straight away, but with
        // AppConfig.locationEnabled off it is answered false whatever the permission.
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        assertEquals(List.of(false, true, true), answers);
        AppConfig.locationEnabled = false;
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        AppConfig.locationEnabled = true;
        assertEquals(List.of(false, true, true, false), answers);
    }

    @Test
    public void notificationChannelPermissionAndTokenCookie() {
        start();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("1"));
        // onCreate creates notification channel "1" and requests POST_NOTIFICATIONS with request
        // code 4, the request the location test avoids by granting that permission first.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        idle(0);
        String token = PushTokens.getToken(activity);
        assertFalse(token.isEmpty());
        // The exact comparison needs FCM_TOKEN to be the only cookie on the home URL, with the
        // same token PushTokens returns after posted work has run.
        assertEquals("FCM_TOKEN=" + token, CookieManager.getInstance().getCookie(AppConfig.homeUrl));
    }

    @Test
    public void pullToRefreshReloadsThePageShown() throws ReflectiveOperationException {
        start(new Intent().putExtra("url", "https://www.example.com/list"));
        SwipeRefreshLayout swipe = activity.findViewById(ViewIds.swipeRefreshView);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called directly; a renamed field in the library would
        // break this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("https://www.example.com/list", web().getLastLoadedUrl());
        assertEquals("https://www.example.com/list", web().getLastAdditionalHttpHeaders().get("Referer"));
        // The refresh reloads /list with itself as Referer and turns the spinner off.
        assertFalse(swipe.isRefreshing());
    }
}
