/*
 * Turns a WebView download into a DownloadManager request that saves the file to the public
 * Downloads folder, with a notification that stays after completion and a toast naming the file.
 * The activity is held until release, and download must not be called after that.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

/** Hands a page's download links to Android's DownloadManager. */
public class FileDownloader {
    private Activity activity;

    public FileDownloader(Activity activity) {
        this.activity = activity;
    }

    public void download(String url, String userAgent, String contentDisposition, String mimetype) {
        // The name comes from the Content-Disposition header when there is one, so attachment;
        // filename="report.pdf" gives report.pdf; otherwise it comes from the URL and the MIME
        // type.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // DownloadManager makes its own request, so the page's cookies and user agent are copied
        // onto it, which lets downloads that sit behind a login still work.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        request.addRequestHeader("User-Agent", userAgent);
        request.setMimeType(mimetype);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(activity, activity.getString(StringResourceIds.downloadStarted, fileName), Toast.LENGTH_SHORT).show();
    }

    public void release() {
        activity = null;
    }
}
