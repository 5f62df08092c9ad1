/*
 * Gives Robolectric tests a MainActivity started through the launcher intent or through a given
 * one, with its WebView already found and that WebView's shadow reachable through web(). The
 * static state in AppConfig is reset before each test, and idle runs the main-looper work that
 * falls due within a given span.
 */
package mellelix.ir.smartwebview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Starts MainActivity as Android does and reaches what it built. */
abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Before
    public void resetSharedState() {
        // AppConfig's fields are static and outlive a single test, so a retry count or SSL error
        // left behind by an earlier test would change the next one.
        AppConfig.loadRetryCount = 0;
        AppConfig.sslErrorSeen = false;
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MainActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup drives the activity through create, start and resume, so its views and listeners
        // exist when it returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(ViewIds.webViewView);
        return activity;
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * Moves the main looper's clock forward by the given span and runs the posted tasks that fall
     * due within it.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
