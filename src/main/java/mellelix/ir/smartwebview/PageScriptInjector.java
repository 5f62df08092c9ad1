/*
 * setup reads assets/inject.js into memory once, and the script then runs in the WebView after
 * each page load while injection is enabled. Injection stays off until setEnabled(true) is called,
 * and a missing or empty script makes onPageLoaded do nothing.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Runs the app's script, assets/inject.js, in each page once it has loaded. */
public class PageScriptInjector {
    private static final String logTag = PageScriptInjector.class.getSimpleName();
    private final Activity activity;
    private final WebView webView;
    private boolean enabled;
    private String script = "";

    public PageScriptInjector(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void setup() {
        try (InputStream in = activity.getAssets().open("inject.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the asset in 4 KB chunks until read returns -1, so a script of any length is
            // read whole.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            script = out.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (IOException e) {
            Log.e(logTag, "inject.js not read", e);
            // Reset to empty on failure, so an earlier script does not stay in place after a
            // failed reread, and onPageLoaded then does nothing.
            script = "";
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onPageLoaded(String url) {
        if (enabled && !script.isEmpty()) {
            // The null callback throws away the script's result.
            webView.evaluateJavascript(script, null);
        }
    }
}
