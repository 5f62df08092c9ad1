/*
 * Serves a page's file input. showFileChooser stores the page's callback; when the camera is
 * wanted but not yet allowed it asks for the permission first and continues in
 * handlePermissionsResult, and otherwise it opens the chooser at once. The chosen files come back
 * through handleActivityResult, and answer passes them to the callback at most once before
 * clearing it. The camera writes its photo to a temporary file whose content URI is kept in
 * cameraUri, and that URI is used when the camera returns no data. The activity must forward its
 * permission and activity results here for the flow to finish.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/** Opens the chooser for a page's file input, with the camera where it is on, and hands the result back. */
public class RuntimePermissionHelper {
    private static final String logTag = RuntimePermissionHelper.class.getSimpleName();
    // request code 2: camera permission
    private static final int cameraPermissionRequest = 2;
    private final Activity activity;
    /**
     * Request code for the chooser activity, kept separate from the camera permission's code so
     * the two results can be told apart.
     */
    private final int requestCode;
    /**
     * When set, only the camera is offered, with no file picker; if the camera setup then fails,
     * the page is answered with null.
     */
    private boolean cameraOnly;
    private boolean cameraUploadEnabled;
    /**
     * The pending page callback. It is null once answered, and the guards in both result handlers
     * use that to ignore late or unrelated results.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams chooserParams;
    /**
     * Content URI of the photo file for the current chooser, reported when the result carries no
     * data.
     */
    private Uri cameraUri;

    public RuntimePermissionHelper(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void setCameraOnly(boolean cameraOnly) {
        this.cameraOnly = cameraOnly;
    }

    public void setCameraUploadEnabled(boolean cameraUploadEnabled) {
        this.cameraUploadEnabled = cameraUploadEnabled;
    }

    public boolean showFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                   WebChromeClient.FileChooserParams params) {
        // Any earlier input still waiting is answered with null before the new one takes its
        // place.
        answer(null);
        filePathCallback = callback;
        chooserParams = params;
        boolean withCamera = cameraOnly || cameraUploadEnabled;
        if (withCamera && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, cameraPermissionRequest);
        } else {
            openChooser(withCamera);
        }
        return true;
    }

    public void handlePermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != cameraPermissionRequest || filePathCallback == null) return;
        // An empty grant array, as after a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            openChooser(true);
        } else if (cameraOnly) {
            answer(null);
        } else {
            openChooser(false);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || filePathCallback == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // Results are taken in this order: several items from ClipData, then a single data
            // URI, then the photo file. A pick from the gallery sets data and wins over the photo,
            // while a camera shot returns no data, so cameraUri is used.
            ClipData clip = data != null ? data.getClipData() : null;
            if (clip != null) {
                results = new Uri[clip.getItemCount()];
                for (int i = 0; i < clip.getItemCount(); i++) {
                    results[i] = clip.getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (cameraUri != null) {
                results = new Uri[]{cameraUri};
            }
        }
        // A cancel, or an OK result with nothing to report, answers the page with null.
        answer(results);
    }

    public void release() {
        answer(null);
    }

    private void openChooser(boolean withCamera) {
        // Cleared first, so a photo URI from an earlier chooser is never reported for this one.
        cameraUri = null;
        Intent cameraIntent = withCamera ? createCameraIntent() : null;
        Intent intent;
        if (cameraOnly) {
            if (cameraIntent == null) {
                answer(null);
                return;
            }
            intent = cameraIntent;
        } else {
            Intent files = chooserParams.createIntent();
            if (chooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                // Lets the picker return several files when the page input allows it; they come
                // back as ClipData.
                files.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            intent = Intent.createChooser(files, null);
            if (cameraIntent != null) {
                // The camera is offered next to the file picker as an extra entry in the chooser.
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            answer(null);
        }
    }

    private Intent createCameraIntent() {
        try {
            // The photo goes to a new temporary JPEG in the cache folder, shared through the
            // package's FileProvider. getUriForFile throws IllegalArgumentException for a path
            // outside the provider's configured paths, and either failure means no camera intent
            // is built.
            File photo = File.createTempFile("photo", ".jpg", activity.getCacheDir());
            cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photo);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(logTag, "No file for the photo", e);
            cameraUri = null;
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // Lets the camera app write the photo to the URI and read it back.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private void answer(Uri[] results) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
        }
        // Cleared after the call, so each callback is answered at most once.
        filePathCallback = null;
    }
}
