/*
 * Hosts a configurable web app inside a single WebView activity and wires native features to it:
 * splash screens, loading and progress indicators, pull-to-refresh, downloads, file upload,
 * geolocation, push tokens and a floating menu. onCreate reads AppConfig, builds the views and
 * WebView settings, installs PageWebViewClient and PageChromeClient, picks the start URL from the
 * launch intent and calls loadPage. Page navigation flows through handleUrlOverride, which either
 * consumes a link (special schemes, pseudo-schemes such as offloc:, fcm: and refresh:, external
 * links) or lets the WebView load it. Load failures go through handleLoadError, which retries with
 * AppConfig.loadRetryCount until loadPage gives up and sends the user to the home screen.
 * Permission requests use request code 1 for location and 4 for notifications, and their results
 * are routed back through onRequestPermissionsResult to the stored geolocation callback and the
 * notification channel.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import push.PushTokens;

/**
 * The activity owns the WebView and is the target of both inner client classes, which call back
 * into its private helpers and fields such as currentUrl, geoCallback and the loading view.
 */
public class MainActivity extends Activity {
    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of the activity; it holds the time of the last
     * back press that did not exit, and onCreate resets it to the start time.
     */
    private static long lastBackPressTime;
    private SecureRandom secureRandom = new SecureRandom();
    WebView webView;
    int appVersion;
    private boolean pageStarting;
    /**
     * Set once in onCreate from AppConfig.circleProgressDisplayed; when false, setLoadingVisible
     * does nothing, so no code path can make the loading view reappear.
     */
    private boolean showLoadingView;
    /**
     * Starts from AppConfig.notificationsEnabled and is turned off when the user cancels the
     * rationale dialog or denies the notification permission; fetchFcmToken and
     * createNotificationChannel both return early while it is false.
     */
    private boolean notificationsEnabled;
    /**
     * Last URL handed to loadPage or reported by onPageStarted; reloadCurrentPage reloads it and
     * falls back to the home URL only when it is the empty string.
     */
    private String currentUrl;
    /**
     * Copied from AppConfig.exitOnBackEnabled in onCreate; the FCM success listener writes the
     * FCM_TOKEN cookie only when this is true.
     */
    Boolean cookiesEnabled;
    Context appContext;
    String appTitle = "";
    public String fcmToken;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    VideoView splashVideo;
    FloatingActionsMenu fabMenu;
    private FileDownloader downloader;
    private PageScriptInjector scriptInjector;
    private FabMenuController menuController;
    private RuntimePermissionHelper permissionHelper;
    /**
     * Guards against a second location request being sent while one is still pending; it is reset
     * to false when the result for request code 1 arrives.
     */
    private boolean locationRequested = false;
    private boolean notificationRequested = false;
    /**
     * Holds the WebView geolocation prompt callback and its origin while the runtime location
     * permission is being asked, so the result handler can answer the page later; both are cleared
     * after each answer.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Sends at most one pending location request at a time; the result comes back in
     * onRequestPermissionsResult under request code 1.
     */
    private void requestLocationPermission() {
        if (!locationRequested) {
            locationRequested = true;
            // request code 1: location
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1
            );
        }
    }

    /**
     * Only asks on Android 13 and later, where POST_NOTIFICATIONS is a runtime permission; on
     * earlier versions and when already granted it returns without doing anything.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;

        boolean granted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;

        if (granted) return;

        // When the system says a rationale should be shown, the user sees an explanation first and
        // the real request only happens on OK; Cancel disables notifications for the rest of this
        // activity's life.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.POST_NOTIFICATIONS)) {

            new AlertDialog.Builder(this)
                    .setTitle(getString(StringResourceIds.notificationPermissionTitle))
                    .setMessage(getString(StringResourceIds.notificationPermissionMessage))
                    .setPositiveButton(
                            getString(StringResourceIds.okButton),
                            (d, w) ->
                                    requestPostNotificationPermission()
                    )
                    .setNegativeButton(
                            getString(StringResourceIds.cancelButton),
                            (d, w) -> notificationsEnabled = false
                    )
                    .show();

        } else {
            requestPostNotificationPermission();
        }
    }

    /**
     * Shared by both branches of requestNotificationPermission; the notificationRequested flag
     * stops a second dialog while one is open, and onRequestPermissionsResult clears it under
     * request code 4.
     */
    private void requestPostNotificationPermission() {
        if (!notificationRequested) {
            notificationRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // request code 4: notifications
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        4
                );
            }
        }
    }


    /**
     * Every show or hide of the loading overlay goes through here, so turning off the circle
     * progress option in config silences all callers at once.
     */
    private void setLoadingVisible(boolean visible) {
        if (!showLoadingView) return;
        View loadingView = findViewById(ViewIds.loadingView);
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * The channel id is AppConfig.configVersion, and an existing channel with that id is left
     * untouched, so calling this from onCreate and again after the permission is granted creates
     * it only once.
     */
    private void createNotificationChannel() {
        if (!notificationsEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(AppConfig.configVersion) != null) return;

        NotificationChannel channel = new NotificationChannel(
                AppConfig.configVersion,
                getString(StringResourceIds.notificationChannelName),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(getString(StringResourceIds.notificationChannelDescription));
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setShowBadge(true);

        manager.createNotificationChannel(channel);
    }
    /**
     * The screenshotProtection string resource is compared case-insensitively with "true"; any
     * other value clears FLAG_SECURE. onResume calls this again so the window flag is restored
     * after returning to the activity.
     */
    private void applyScreenshotProtection() {
        try {
            if (getString(StringResourceIds.screenshotProtection).equalsIgnoreCase("true")) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            Log.e(logTag, "Screenshot protection error", e);
        }
    }
    /**
     * Chooses the splash by the splashMode string resource: "1" and "2" inflate two static
     * layouts, "3" plays a looping raw video, and any other value hides the container straight
     * away. Each splash mode sets AppConfig.contentReady to false and back to true when the splash
     * is hidden after 3000 ms.
     */
    private void showSplashScreen() {
        RelativeLayout splashContainer =
                findViewById(ViewIds.splashContainer);

        if (splashContainer == null) {
            setStatusBarTheme("main");
            findViewById(ViewIds.splashContainer)
                    .setVisibility(View.GONE);
            return;
        }

        String splashMode =
                getString(StringResourceIds.splashMode);

        // Mode 1 also hides the splash text view; mode 2 keeps whatever its layout shows.
        if (splashMode.equals("1")) {
            AppConfig.contentReady = false;
            try {
                View splash =
                        getLayoutInflater().inflate(
                                LayoutIds.splashLayout1,
                                splashContainer,
                                false
                        );

                splashContainer.addView(splash);

                TextView splashText =
                        findViewById(ViewIds.splashText);

                if (splashText != null) splashText.setVisibility(View.GONE);

                if (getActionBar() != null) {
                    getActionBar().hide();
                }

                setStatusBarTheme("splash");

                // The container is hidden and the main status bar color restored 3 seconds after
                // this point, independent of whether the page has loaded.
                new Handler().postDelayed(() -> {
                    findViewById(ViewIds.splashContainer)
                            .setVisibility(View.GONE);
                    setStatusBarTheme("main");
                    AppConfig.contentReady = true;
                }, 3000);

            } catch (Exception e) {
                setStatusBarTheme("main");
                findViewById(ViewIds.splashContainer)
                        .setVisibility(View.GONE);
            }

        } else if (splashMode.equals("2")) {
            AppConfig.contentReady = false;
            try {
                View splash =
                        getLayoutInflater().inflate(
                                LayoutIds.splashLayout2,
                                splashContainer,
                                false
                        );

                splashContainer.addView(splash);

                if (getActionBar() != null) {
                    getActionBar().hide();
                }

                setStatusBarTheme("splash");

                new Handler().postDelayed(() -> {
                    findViewById(ViewIds.splashContainer)
                            .setVisibility(View.GONE);
                    setStatusBarTheme("main");
                    AppConfig.contentReady = true;
                }, 3000);

            } catch (Exception e) {
                setStatusBarTheme("main");
                findViewById(ViewIds.splashContainer)
                        .setVisibility(View.GONE);
            }

        } else if (splashMode.equals("3")) {
            AppConfig.contentReady = false;
            try {
                View splash =
                        getLayoutInflater().inflate(
                                LayoutIds.splashLayoutVideo,
                                splashContainer,
                                false
                        );

                splashContainer.addView(splash);
                // The video view is looked up after the inflated splash is added, since it lives
                // inside that layout; without it the container is hidden at once.
                splashVideo = findViewById(ViewIds.splashVideoView);
                if (splashVideo != null) {
                    // Builds an android.resource URI from the package name and the raw resource id
                    // so VideoView can play the bundled clip.
                    Uri videoUri = Uri.parse(
                            "android.resource://" +
                                    getPackageName() +
                                    "/" +
                                    RawIds.splashVideo
                    );
                    splashVideo.setVideoURI(videoUri);
                    setStatusBarTheme("splash");
                    if (getActionBar() != null) {
                        getActionBar().hide();
                    }
                    // The 3-second hide timer starts only once the video is prepared, so with mode
                    // 3 the splash lasts from the first frame, not from activity start.
                    splashVideo.setOnPreparedListener(mp -> {
                        mp.setLooping(true);
                        splashVideo.start();
                        new Handler().postDelayed(() -> {
                            findViewById(ViewIds.splashContainer)
                                    .setVisibility(View.GONE);
                            setStatusBarTheme("main");
                            AppConfig.contentReady = true;
                        }, 3000);
                    });

                } else {
                    setStatusBarTheme("main");
                    findViewById(ViewIds.splashContainer)
                            .setVisibility(View.GONE);
                }
            } catch (Exception e) {
                setStatusBarTheme("main");
                findViewById(ViewIds.splashContainer)
                        .setVisibility(View.GONE);
            }
        } else {
            setStatusBarTheme("main");
            findViewById(ViewIds.splashContainer)
                    .setVisibility(View.GONE);
        }
    }
    /**
     * Loads a bundled HTML page from assets, the Persian variant when AppConfig.isPersian() is
     * true. It passes the current retry count, so once that count is above 2 loadPage sends the
     * user to the home screen instead of showing the page.
     */
    private void showErrorPage() {
        setLoadingVisible(false);
        if (AppConfig.isPersian()) {
            loadPage(
                    "file:///android_asset/errorfa.html",
                    false,
                    AppConfig.loadRetryCount
            );
        } else {
            loadPage(
                    "file:///android_asset/error.html",
                    false,
                    AppConfig.loadRetryCount
            );
        }
    }
    /**
     * Builds a custom exit confirmation dialog; confirming calls finishAffinity, which finishes
     * this activity and the activities below it in the same task.
     */
    private void showExitDialog() {
        Dialog dialog = new Dialog(
                this,
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar
        );
        dialog.requestWindowFeature(
                Window.FEATURE_NO_TITLE
        );
        dialog.setContentView(
                LayoutIds.exitDialogLayout
        );
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TextView textNegative = dialog.findViewById(ViewIds.exitCancelButton);
        TextView textPositive = dialog.findViewById(ViewIds.exitConfirmButton);
        textNegative.setOnClickListener(
                v -> dialog.dismiss()
        );
        textPositive.setOnClickListener(
                v -> {
                    dialog.dismiss();
                    finishAffinity();
                }
        );
        Window window =
                dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT)
            );
            window.setDimAmount(0.55f);
            window.addFlags(
                    WindowManager.LayoutParams
                            .FLAG_DIM_BEHIND
            );
            WindowManager.LayoutParams params =
                    window.getAttributes();
            // The dialog is 80% of the screen width; on a 1080-pixel-wide display that is
            // (int)(1080 * 0.8f) = 864 pixels.
            params.width =
                    (int)
                            (getResources()
                                    .getDisplayMetrics()
                                    .widthPixels * 0.8f);
            params.height =
                    WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity =
                    Gravity.CENTER;

            window.setAttributes(params);
        }
        dialog.show();
    }
    /**
     * Starts the launcher with a home intent so the app goes to the background without being
     * finished; loadPage uses this once its retry count is exceeded.
     */
    public void goToHomeScreen() {
        Intent intent =
                new Intent(Intent.ACTION_MAIN);
        intent.addCategory(
                Intent.CATEGORY_HOME
        );
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(
                    logTag,
                    "No home activity",
                    e
            );
        }
    }
    /**
     * Routes page lifecycle, errors and link clicks from the WebView back into the activity's
     * helpers.
     */
    private class PageWebViewClient extends WebViewClient {

        /**
         * Shared by the old and new onReceivedError callbacks. Offline with offline mode disabled
         * goes straight to the error page; otherwise, while AppConfig.canRetryLoad() allows it,
         * the retry counter is increased and the same URL is loaded again after 2 seconds with the
         * new count.
         */
        private void handleLoadError(String url) {
            setLoadingVisible(false);
            if (!NetworkUtil.isConnected(MainActivity.this) &&
                    !AppConfig.offlineEnabled) {
                showErrorPage();
                return;
            }
            // retry the failed page after a short delay
            if (AppConfig.canRetryLoad()) {
                AppConfig.incrementLoadRetryCount();
                new Handler().postDelayed(
                        () -> getActivity().loadPage(
                                url,
                                false,
                                AppConfig.loadRetryCount
                        ),
                        2000
                );
            } else {
                showErrorPage();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(
                WebView view,
                int errorCode,
                String description,
                String failingUrl
        ) {
            handleLoadError(failingUrl);
        }

        @Override
        public void onReceivedSslError(
                WebView view,
                SslErrorHandler handler,
                SslError error
        ) {
            // Recording the SSL error first means downloads stay blocked afterwards, because the
            // download listener checks this flag.
            AppConfig.sslErrorSeen = true;
            // Either button cancels the handler, so the page with the certificate error is not
            // loaded whatever the user picks.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(StringResourceIds.sslErrorMessage)
                    .setPositiveButton("ادامه", (dialog, which) -> handler.cancel())
                    .setNegativeButton("انصراف", (dialog, which) -> handler.cancel())
                    .show();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlOverride(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // A fresh location is fetched on every page start when allowed, which also refreshes
            // the lat and long cookies before the page reads them.
            if (AppConfig.locationEnabled && hasPermission(1)) {
                fetchLocation();
            }

            pageStarting = false;
            currentUrl = url;
            // Special-scheme URLs are handled outside the WebView, so no loading overlay is shown
            // for them.
            if (LinkHandler.isSpecialScheme(url)) return;
            setLoadingVisible(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Finishing any page marks content as ready, which also ends the state a splash set if
            // the page finishes first.
            if (!AppConfig.contentReady) {
                AppConfig.contentReady = true;
            }

            setLoadingVisible(false);

            // Page scripts are injected after each finished load, because a new document discards
            // what was injected into the previous one.
            if (scriptInjector != null) {
                scriptInjector.onPageLoaded(url);
            }

            try {
                // Flushing writes session cookies, including the FCM and location cookies set
                // elsewhere, to persistent storage after each page.
                CookieManager.getInstance().flush();
            } catch (Exception e) {
                Log.e(logTag, "Cookie flush failed", e);
            }
        }


        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            // Only main-frame failures trigger the retry and error flow; failed images, scripts or
            // iframes are ignored here.
            if (request.isForMainFrame()) {
                handleLoadError(
                        request.getUrl().toString()
                );
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view,
                WebResourceRequest request
        ) {
            return handleUrlOverride(view, request.getUrl().toString());
        }

        private MainActivity getActivity() {
            return MainActivity.this;
        }
    }

    /**
     * Answers the page's requests for geolocation, progress updates and file selection.
     */
    private class PageChromeClient
            extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin,
                GeolocationPermissions.Callback callback
        ) {
            // With location disabled in config the page is refused immediately and the choice is
            // not retained (the third argument is false).
            if (!AppConfig.locationEnabled) {
                callback.invoke(
                        origin,
                        false,
                        false
                );

                return;
            }
            if (hasPermission(
                    1
            )) {
                callback.invoke(
                        origin,
                        true,
                        false
                );
            } else {
                // The callback and origin are parked in fields until the runtime permission result
                // arrives; a second prompt before that replaces them, and
                // requestLocationPermission sends no new request while one is pending.
                geoCallback = callback;
                geoOrigin = origin;
                requestLocationPermission();
            }
        }

        @Override
        public void onProgressChanged(
                WebView view,
                int newProgress
        ) {
            // Progress is shown only when the bar is enabled in config; at 100 the bar is reset to
            // 0 so it disappears instead of staying full.
            if (!AppConfig.progressBarEnabled) return;
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setProgress(0);
                }
            }
        }


        @Override
        public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> callback,
                FileChooserParams fileChooserParams
        ) {
            // Returning false tells the WebView this client will not use the callback, so the
            // page's file input simply does nothing beyond the toast.
            if (!AppConfig.fileUploadEnabled) {
                Toast.makeText(getApplicationContext(), getString(StringResourceIds.fileUploadDisabled), Toast.LENGTH_LONG).show();
                return false;
            }
            return permissionHelper.showFileChooser(view, callback, fileChooserParams);
        }
    }

    /**
     * Returns true when the activity has taken over the URL and false to let the WebView load it
     * itself. Special schemes are checked before connectivity so they keep working offline; the
     * pseudo-schemes and external links after that all consume the URL.
     */
    public boolean handleUrlOverride(
            WebView view,
            String url
    ) {
        // Any navigation closes the floating menu so it does not stay open over the next page.
        if (fabMenu != null && fabMenu.isExpanded()) {
            fabMenu.collapse();
        }

        boolean isConnected = NetworkUtil.isConnected(this);
        if (LinkHandler.isSpecialScheme(url)) {
            setLoadingVisible(false);
            return LinkHandler.handleUrl(this, view, url);
        }
        // Without a connection and without offline mode, the navigation is swallowed and only a
        // toast is shown.
        if (!isConnected && !AppConfig.offlineEnabled) {
            Toast.makeText(getApplicationContext(), getString(StringResourceIds.noInternet), Toast.LENGTH_SHORT).show();
            setLoadingVisible(false);
            return true;
        }
        setLoadingVisible(true);
        // offloc: reloads the home URL with the device position appended, for example
        // homeUrl?loc=35.7,51.4, or ?loc=0,0 when no position is available.
        if (url.startsWith("offloc:")) {
            String loc = fetchLocation();
            loadPage(AppConfig.homeUrl + "?loc=" + loc, false, AppConfig.loadRetryCount);
            return true;
        }
        // fcm: appends the stored push token; because the token arrives asynchronously, the first
        // call can append an empty value.
        if (url.startsWith("fcm:")) {
            String token = fetchFcmToken();
            loadPage(AppConfig.homeUrl + "?fcm=" + token, false, AppConfig.loadRetryCount);
            return true;
        }
        if (url.startsWith("refresh:")) {
            reloadCurrentPage();
            return true;
        }
        // Links chosen by AppConfig.shouldOpenExternally leave the app through an ACTION_VIEW
        // intent inside loadPage.
        if (AppConfig.shouldOpenExternally(url)) {
            loadPage(url, true, AppConfig.loadRetryCount);
            return true;
        }
        return false;
    }

    /**
     * Results with request code 1 are passed to the permission helper, which the helper was
     * constructed with for its file chooser.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );
        // request code 1: file chooser
        if (requestCode ==
                1) {
            if (permissionHelper != null) {
                permissionHelper.handleActivityResult(
                        requestCode,
                        resultCode,
                        data
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: AppConfig.init must run before anything below reads config, and
        // screenshot protection is applied before the content view is shown.
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        AppConfig.init(this);
        applyScreenshotProtection();
        setContentView(LayoutIds.mainLayout);
        swipeRefresh = findViewById(ViewIds.swipeRefreshView);
        showLoadingView = AppConfig.circleProgressDisplayed;
        if (!showLoadingView) {
            View loadingView = findViewById(ViewIds.loadingView);
            if (loadingView != null) loadingView.setVisibility(View.GONE);
        }
        // An expired app shows DisableActivity and finishes here, before the WebView or any
        // listeners are set up.
        if (AppConfig.isExpired()) {
            startActivity(new Intent(this, DisableActivity.class));
            finish();
            return;
        }
        TextView supportLink = findViewById(ViewIds.supportLinkView);
        // An expireDays value of -1 hides the support link; otherwise it shows the remaining days
        // and opens AppConfig.supportTel on tap.
        if (AppConfig.expireDays == -1 || supportLink == null) {
            if (supportLink != null) supportLink.setVisibility(View.GONE);
        } else {
            supportLink.setText(String.format(getString(StringResourceIds.remainingDaysFormat), AppConfig.remainingDays()));
            supportLink.setOnClickListener(v -> openUrl(AppConfig.supportTel));
        }
        pageStarting = false;
        notificationsEnabled = AppConfig.notificationsEnabled;
        // The channel is created before the permission request so it exists once permission is
        // granted; fetchFcmToken starts the asynchronous token request.
        if (notificationsEnabled) {
            createNotificationChannel();
            requestNotificationPermission();
            fetchFcmToken();
        }
        currentUrl = AppConfig.homeUrl;
        appTitle = getString(StringResourceIds.appTitle);
        lastBackPressTime = System.currentTimeMillis();
        appVersion = NovinApp.getAppVersion();
        appContext = MainActivity.this;
        fabMenu = findViewById(ViewIds.fabMenuView);
        // The floating menu controller is built here, before webView is assigned further down.
        menuController =
                new FabMenuController(
                        this,
                        appContext,
                        webView,
                        fabMenu
                );
        menuController.populate();
        if (AppConfig.progressBarEnabled) {
            progressBar = findViewById(ViewIds.progressBarView);
        } else {
            View progressBarView = findViewById(ViewIds.progressBarView);
            if (progressBarView != null) progressBarView.setVisibility(View.GONE);
        }
        if (AppConfig.ratingsEnabled) {
            // Schedules onStartupTimeout one minute after startup when ratings are enabled in
            // config.
            new Handler().postDelayed(this::onStartupTimeout, 60000);
        }
        cookiesEnabled = AppConfig.exitOnBackEnabled;
        webView = findViewById(ViewIds.webViewView);
        if (webView == null) {
            Toast.makeText(this, getString(StringResourceIds.webViewUnavailable), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        webView.setHapticFeedbackEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        if (fabMenu != null) {
            // Scrolling down while the floating menu is expanded collapses it.
            webView.setOnScrollChangeListener((scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (fabMenu != null && scrollY > oldScrollY && fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }
            });
        }
        if (AppConfig.pullRefreshEnabled && swipeRefresh != null) {
            // Pull-to-refresh reloads the WebView's current URL, or the home URL when it has none,
            // and stops the spinner at once rather than waiting for the load.
            swipeRefresh.setOnRefreshListener(() -> {
                if (webView != null && webView.getUrl() != null) {
                    loadPage(webView.getUrl(), false, AppConfig.loadRetryCount);
                } else if (webView != null) {
                    loadPage(AppConfig.homeUrl, false, AppConfig.loadRetryCount);
                }
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            });
            // pull-to-refresh is only enabled while the page is scrolled to the top
            new Handler().postDelayed(() -> {
                if (webView == null || swipeRefresh == null) return;
                try {
                    webView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                        if (webView != null && swipeRefresh != null) {
                            swipeRefresh.setEnabled(webView.getScrollY() == 0);
                        }
                    });
                } catch (Exception e) {
                    Log.e(logTag, "Error setting ViewTreeObserver", e);
                }
            }, 500);
        } else {
            if (swipeRefresh != null) swipeRefresh.setEnabled(false);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(AppConfig.jsEnabled);
        String ua = getString(StringResourceIds.userAgent);
        // An empty resource or the value "default" selects a built-in mobile Chrome user agent
        // that includes the device's Android release; any other text is used as is.
        if (ua == null || ua.trim().isEmpty() || ua.equals("default")) {
            ua =
                    "Mozilla/5.0 (Linux; Android " +
                            Build.VERSION.RELEASE +
                            ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36";
            webSettings.setUserAgentString(ua);
        } else {
            webSettings.setUserAgentString(ua);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // In offline mode cached pages are used whenever present and the network only on a cache
        // miss.
        webSettings.setCacheMode(AppConfig.offlineEnabled ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setSaveFormData(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(AppConfig.zoomEnabled);
        webSettings.setBuiltInZoomControls(AppConfig.zoomEnabled);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setGeolocationEnabled(AppConfig.locationEnabled);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportMultipleWindows(AppConfig.multiWindowEnabled);
        webSettings.setAllowFileAccess(true);
        downloader = new FileDownloader(this);
        // Downloads go through FileDownloader only when downloads are enabled in config and no SSL
        // error has been seen in this session; otherwise a toast is shown.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            setLoadingVisible(false);
            if (!AppConfig.downloadEnabled) {
                Toast.makeText(MainActivity.this, "دانلود غیر فعال است", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!AppConfig.sslErrorSeen) {
                downloader.download(url, userAgent, contentDisposition, mimetype);
            } else {
                Toast.makeText(MainActivity.this, "به خاطر خطای ssl امکان دانلود وجود ندارد", Toast.LENGTH_SHORT).show();
            }
        });
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new PageChromeClient());
        // The injector is created after the clients are set, because onPageFinished calls it on
        // every load.
        scriptInjector = new PageScriptInjector(this, webView);
        scriptInjector.setEnabled(true);
        scriptInjector.setup();
        // The helper is given request code 1, the same code onActivityResult filters on for file
        // chooser results.
        permissionHelper = new RuntimePermissionHelper(
                this,
                1
        );
        permissionHelper.setCameraOnly(AppConfig.onlyCamEnabled);
        permissionHelper.setCameraUploadEnabled(AppConfig.camUploadEnabled);
        // With no connection and offline mode off, the error asset is loaded instead of any start
        // URL.
        if (!NetworkUtil.isConnected(this) && !AppConfig.offlineEnabled) {
            showErrorPage();
        } else {
            Intent intent = this.getIntent();
            String url = AppConfig.homeUrl;
            if (intent != null) {
                // A "url" extra takes precedence over the intent's data URI; a null or empty
                // result falls back to the home URL.
                if (intent.hasExtra("url")) {
                    url = intent.getStringExtra("url");
                } else {
                    Uri data = intent.getData();
                    if (data != null) {
                        // app:// and apps:// deep links map to http:// and https://
                        if (data.getScheme().equalsIgnoreCase("app") || data.getScheme().equalsIgnoreCase("apps")) {
                            url = data.toString().replace("app://", "http://").replace("apps://", "https://");
                        } else {
                            url = data.toString();
                        }
                    }
                }
            }
            if (url == null || url.equals("")) {
                url = AppConfig.homeUrl;
            }
            loadPage(url, false, AppConfig.loadRetryCount);
        }
        // The splash is set up after the first load has been started, so the page loads behind it.
        showSplashScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.mainMenu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Clients are detached before destroy so no late callbacks reach this activity, and the
        // fields are nulled so posted runnables that check them, such as the swipe-refresh
        // observer, skip their work.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(null);
            swipeRefresh = null;
        }
        if (downloader != null) {
            downloader.release();
        }
        if(permissionHelper != null){
            permissionHelper.release();
        }
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed once the WebView exists; only other keys and the
        // no-WebView case reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView == null) return super.onKeyDown(keyCode, event);
            if (!AppConfig.isSpa) {
                if (webView.canGoBack()) {
                    setLoadingVisible(true);
                    // currentUrl is read right after goBack, before the back navigation has
                    // started, so it holds the URL WebView reports at that moment.
                    webView.goBack();
                    currentUrl = webView.getUrl();
                } else {
                    // a second back press within two seconds leaves the app
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        if (AppConfig.exitDialogEnabled) {
                            showExitDialog();
                        } else {
                            finish();
                        }
                    } else {
                        if (AppConfig.exitDisplayed) {
                            Toast.makeText(this, getString(StringResourceIds.pressBackAgain), Toast.LENGTH_SHORT).show();
                        }
                        lastBackPressTime = System.currentTimeMillis();
                    }
                }
            } else {
                // single-page apps handle back in JavaScript; a result containing "exit" asks to leave
                webView.evaluateJavascript("javascript:androidBack();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value != null && value.toLowerCase().contains("exit")) {
                            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                                if (AppConfig.exitDialogEnabled) {
                                    showExitDialog();
                                } else {
                                    finish();
                                }
                            } else {
                                if (AppConfig.exitDisplayed) {
                                    Toast.makeText(MainActivity.this, getString(StringResourceIds.pressBackAgain), Toast.LENGTH_SHORT).show();
                                }
                                lastBackPressTime = System.currentTimeMillis();
                            }
                        }
                    }
                });
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // The helper sees every result first, including code 1, which is also the code this
        // activity uses for location.
        if (permissionHelper != null) {
            permissionHelper.handlePermissionsResult(
                    requestCode,
                    grantResults
            );
        }
        switch (requestCode) {
            case 1: {

                // Clearing the guard lets a later geolocation prompt ask again.
                locationRequested = false;

                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(
                            this,
                            getString(
                                    StringResourceIds.locationPermissionGranted
                            ),
                            Toast.LENGTH_SHORT
                    ).show();

                    // A pending page prompt is answered with the user's decision, without
                    // retaining it, then cleared so it is never invoked twice.
                    if (geoCallback != null &&
                            geoOrigin != null) {
                        geoCallback.invoke(
                                geoOrigin,
                                true,
                                false
                        );
                    }
                    fetchLocation();

                } else {
                    Toast.makeText(
                            this,
                            getString(
                                    StringResourceIds.locationPermissionDenied
                            ),
                            Toast.LENGTH_SHORT
                    ).show();

                    if (geoCallback != null &&
                            geoOrigin != null) {
                        geoCallback.invoke(
                                geoOrigin,
                                false,
                                false
                        );
                    }
                }
                geoCallback = null;
                geoOrigin = null;
                break;
            }

            case 4: {

                notificationRequested = false;

                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(
                            this,
                            getString(StringResourceIds.notificationPermissionGranted),
                            Toast.LENGTH_SHORT
                    ).show();
                    // The channel is retried after the grant; it was skipped earlier only if
                    // notifications had been turned off in between.
                    createNotificationChannel();
                } else {
                    Toast.makeText(
                            this,
                            getString(StringResourceIds.notificationPermissionDenied),
                            Toast.LENGTH_SHORT
                    ).show();
                    // A denial turns notifications off, so later fetchFcmToken calls return an
                    // empty string.
                    notificationsEnabled = false;
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyScreenshotProtection();
        // Returning from settings or another app refreshes the location cookies when permission is
        // now granted.
        if (AppConfig.locationEnabled &&
                hasPermission(
                        1
                )
        ) {
            fetchLocation();
        }
    }
    /**
     * Supports only the two request codes used by this activity: 1 for fine location and 4 for
     * notifications. Notifications count as granted below Android 13; any other code returns
     * false.
     */
    public boolean hasPermission(
            int permissionType
    ) {
        switch (permissionType) {
            case 1:
                return ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;
            case 4:
                return Build.VERSION.SDK_INT <
                        Build.VERSION_CODES.TIRAMISU
                        || ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED;
        }

        return false;
    }
    /**
     * Returns the token saved by an earlier success callback; the request started here completes
     * later, so the first call after launch usually returns an empty string.
     */
    public String fetchFcmToken() {

        if (!notificationsEnabled) {
            return "";
        }

        try {
            String token = PushTokens.getToken(this);
            // When PushTokens has no stored token, a refresh is requested before asking Firebase
            // for the current one.
            if (token.isEmpty()) {
                PushTokens.refreshToken(this);
            }

            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(t -> {

                        // A successful token is kept in fcmToken and, when cookiesEnabled is true,
                        // exposed to the site as an FCM_TOKEN cookie on the home URL.
                        if (t != null) {
                            fcmToken = t;
                            if (cookiesEnabled) {
                                CookieManager.getInstance().setAcceptCookie(true);
                                CookieManager.getInstance().setCookie(AppConfig.homeUrl, "FCM_TOKEN=" + t);
                            }
                        }

                    }).addOnFailureListener((e) -> Log.e(logTag, "FCM token failed", e));

        } catch (Exception e) {
            Log.e(logTag, "FCM error", e);
        }

        return fcmToken != null ? fcmToken : "";
    }

    /**
     * Returns "latitude,longitude" and, unless offline mode is on, also sets lat and long cookies
     * on the home URL. A fix of exactly 0,0, a tracker that cannot locate, missing permission or
     * any exception all yield "0,0".
     */
    public String fetchLocation() {
        if (AppConfig.locationEnabled && hasPermission(1)) {
            try {
                LocationTracker tracker = new LocationTracker(this);
                double latitude = tracker.getLatitude();
                double longitude = tracker.getLongitude();
                if (tracker.canGetLocation() && (latitude != 0 || longitude != 0)) {
                    if (!AppConfig.offlineEnabled){
                        CookieManager.getInstance().setAcceptCookie(true);
                        CookieManager.getInstance().setCookie(AppConfig.homeUrl, "lat=" + latitude);
                        CookieManager.getInstance().setCookie(AppConfig.homeUrl, "long=" + longitude);
                    }
                    return latitude + "," + longitude;
                }
            } catch (Exception e) {
                Log.e(logTag, "Location error", e);
            }
        }

        return "0,0";
    }

    public void onStartupTimeout() {
    }

    /**
     * tel: links open the dialer with the number filled in; every other URL is opened outside the
     * app through loadPage with targetBlank set.
     */
    public void openUrl(String url) {
        if (url.startsWith("tel:")) {
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(StringResourceIds.noDialerApp), Toast.LENGTH_SHORT).show();
            }
        } else {
            loadPage(url, true, AppConfig.loadRetryCount);
        }
    }

    /**
     * count is the retry counter the caller passes, normally AppConfig.loadRetryCount. Above 2 the
     * counter is reset to 0 and the user is sent to the home screen; with targetBlank the URL goes
     * to another app, otherwise it loads in the WebView after an isValidUrl check.
     */
    void loadPage(String url, Boolean targetBlank, int count) {
        if (fabMenu != null && fabMenu.isExpanded()) {
            fabMenu.collapse();
        }
        // currentUrl is updated before any check, so even a URL that is rejected or opened
        // externally becomes the target of reloadCurrentPage.
        currentUrl = url;
        if (count > 2) {
            AppConfig.loadRetryCount = 0;
            goToHomeScreen();
            return;
        }
        if (targetBlank) {
            setLoadingVisible(false);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(StringResourceIds.noAppFound), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (LinkHandler.isValidUrl(url)) {
                // The loading view is shown only once content is ready, so it does not appear on
                // top of a splash that is still running.
                if (AppConfig.contentReady) {
                    setLoadingVisible(true);
                }
                String currentPageUrl = webView.getUrl();
                Map<String, String> headers = new HashMap<>();
                // The Referer header carries the page currently shown, or an empty value on the
                // first load when the WebView has no URL yet.
                headers.put("Referer", currentPageUrl != null ? currentPageUrl : "");
                webView.loadUrl(url, headers);
            } else {
                Toast.makeText(this, getString(StringResourceIds.invalidUrl), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The overlay is forced visible here even when contentReady is false, since loadPage would
     * skip it in that state.
     */
    public void reloadCurrentPage() {
        if (showLoadingView) {
            View loadingView = findViewById(ViewIds.loadingView);
            if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
        }
        String urlToLoad = (!currentUrl.equals("")) ? currentUrl : AppConfig.homeUrl;
        loadPage(urlToLoad, false, AppConfig.loadRetryCount);
    }


    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect; "splash"
     * in any letter case selects the splash color and any other mode the main color.
     */
    public void setStatusBarTheme(String mode) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (mode.equalsIgnoreCase("splash")) {
            getWindow().setStatusBarColor(getResources().getColor(ColorIds.splashStatusBarColor));
        } else {
            getWindow().setStatusBarColor(getResources().getColor(ColorIds.statusBarColor));
        }
    }
}
