/*
 * Checks, through the listeners that MainActivity puts on its WebView, that downloads reach
 * DownloadManager and that a page's file input opens the chooser and receives the chosen files.
 * Each test starts the activity under Robolectric and calls the WebView's download listener or
 * chrome client the way a page would. It then reads what the shadows recorded: enqueued requests,
 * toasts, activities started for a result and the URIs passed to the page callback.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends AppTestBase {
    /**
     * Every URI array passed back to the page is appended here, so answers.get(n) is the result of
     * chooser n, counting from 0, and a null entry means a cancel.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> pageCallback = answers::add;

    /**
     * A page input that accepts several images without capture; its createIntent gives the plain
     * GET_CONTENT picker, which the helper wraps in a chooser.
     */
    private static final WebChromeClient.FileChooserParams imageInput = new WebChromeClient.FileChooserParams() {
        @Override
        public int getMode() {
            return MODE_OPEN_MULTIPLE;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    };

    @Test
    public void downloadReachesDownloadManagerWithCookieAndUserAgent() {
        start();
        String url = "https://www.example.com/files/report";
        // Sets a cookie for the URL, so the test can see that it is copied onto the request.
        CookieManager.getInstance().setCookie(url, "session=abc");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Calls the listener as the WebView would. The content disposition names report.pdf, which
        // becomes both the title and the file name.
        web().getDownloadListener().onDownloadStart(url, "TestAgent/1", "attachment; filename=\"report.pdf\"",
                "application/pdf", 1234);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        Map<String, String> headers = new HashMap<>();
        for (Pair<String, String> header : request.getRequestHeaders()) {
            headers.put(header.first, header.second);
        }
        // Checks only that the session cookie appears in the Cookie header; if the check fails,
        // the header's text is shown as the message.
        assertTrue(headers.get("Cookie"), headers.get("Cookie").contains("session=abc"));
        assertEquals("TestAgent/1", headers.get("User-Agent"));
        // The file is saved to the public Downloads folder under the guessed name.
        assertTrue(request.getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());

        // The flag is restored right after the call and before the assertion, so a failed
        // assertion cannot leave downloads switched off for other tests.
        AppConfig.downloadEnabled = false;
        web().getDownloadListener().onDownloadStart(url, "TestAgent/1", null, "application/pdf", 1234);
        AppConfig.downloadEnabled = true;
        assertEquals("دانلود غیر فعال است", ShadowToast.getTextOfLatestToast());
        // An SSL error seen by the page also refuses the download, with its own toast;
        // resetSharedState clears the flag before the next test.
        AppConfig.sslErrorSeen = true;
        web().getDownloadListener().onDownloadStart(url, "TestAgent/1", null, "application/pdf", 1234);
        assertEquals("به خاطر خطای ssl امکان دانلود وجود ندارد", ShadowToast.getTextOfLatestToast());
        // Still 1, because neither refused call enqueued anything.
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void fileInputOpensChooserWithCameraAndGetsTheChosenFiles() {
        // With the camera already allowed, the chooser opens at once and includes the camera
        // entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        assertTrue(web().getWebChromeClient().onShowFileChooser(webView, pageCallback, imageInput));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 belongs to the chooser, while the camera permission uses 2.
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertTrue(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The photo URI in the camera intent comes from the package's FileProvider.
        assertEquals("mellelix.ir.smartwebview.fileprovider", photoUri(chooser.intent).getAuthority());

        Uri chosen = Uri.parse("content://media/external/images/1");
        // A picked file arrives as the result's data and is passed to the page as a single URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[]{chosen}, answers.get(0));

        web().getWebChromeClient().onShowFileChooser(webView, pageCallback, imageInput);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A camera shot returns no data, so the page gets the photo URI that was placed in this
        // chooser's camera intent.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photoUri(chooser.intent)}, answers.get(1));

        web().getWebChromeClient().onShowFileChooser(webView, pageCallback, imageInput);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel answers the page with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    private static Uri photoUri(Intent chooser) {
        // The camera intent is the chooser's first and only extra entry.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    @Test
    public void cameraPermissionIsAskedBeforeTheChooser() {
        // Only the notification permission is granted, so the camera permission is still missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        web().getWebChromeClient().onShowFileChooser(webView, pageCallback, imageInput);
        // Robolectric records the permission request as an activity started for a result with code
        // 2, and nothing else is started until the request is answered.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Denying the camera still opens the chooser, only without the camera entry, so the input
        // here is not camera-only.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));

        // With uploads switched off, the chrome client returns false and only shows a toast.
        AppConfig.fileUploadEnabled = false;
        assertFalse(web().getWebChromeClient().onShowFileChooser(webView, pageCallback, imageInput));
        AppConfig.fileUploadEnabled = true;
        assertEquals("File upload is turned off", ShadowToast.getTextOfLatestToast());
    }
}
