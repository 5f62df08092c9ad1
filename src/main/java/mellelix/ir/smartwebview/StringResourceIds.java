/*
 * Maps the names used in code to the app's string resources, so the code reaches text and settings
 * through these constants. Besides user-facing messages and labels, some entries hold settings
 * stored as text: AppConfig.init reads the home URL, the version, the support number, the expiry
 * days and the flags from isSpa to downloadEnabled from them.
 */
package mellelix.ir.smartwebview;

/** Ids of the app's string resources, by the names the code uses. */
public final class StringResourceIds {
    public static final int appTitle = R.string.appTitle;
    public static final int notificationPermissionTitle = R.string.notificationPermissionTitle;
    public static final int notificationPermissionMessage = R.string.notificationPermissionMessage;
    public static final int okButton = R.string.okButton;
    public static final int cancelButton = R.string.cancelButton;
    public static final int notificationChannelName = R.string.notificationChannelName;
    public static final int notificationChannelDescription = R.string.notificationChannelDescription;
    public static final int notificationPermissionGranted = R.string.notificationPermissionGranted;
    public static final int notificationPermissionDenied = R.string.notificationPermissionDenied;
    public static final int locationPermissionGranted = R.string.locationPermissionGranted;
    public static final int locationPermissionDenied = R.string.locationPermissionDenied;
    public static final int sslErrorMessage = R.string.sslErrorMessage;
    public static final int fileUploadDisabled = R.string.fileUploadDisabled;
    public static final int noInternet = R.string.noInternet;
    public static final int remainingDaysFormat = R.string.remainingDaysFormat;
    public static final int webViewUnavailable = R.string.webViewUnavailable;
    public static final int pressBackAgain = R.string.pressBackAgain;
    public static final int noDialerApp = R.string.noDialerApp;
    /**
     * Toast text that LinkHandler shows when no app can open a link or when an intent link cannot
     * be parsed.
     */
    public static final int noAppFound = R.string.noAppFound;
    public static final int invalidUrl = R.string.invalidUrl;
    public static final int exitCancel = R.string.exitCancel;
    public static final int exitConfirm = R.string.exitConfirm;
    public static final int appExpired = R.string.appExpired;
    /**
     * A format that takes the file name as its argument; FileDownloader passes it in, and the
     * tests expect the text Downloading report.pdf.
     */
    public static final int downloadStarted = R.string.downloadStarted;
    /**
     * The host of this URL decides, in AppConfig.shouldOpenExternally, which http and https links
     * count as external.
     */
    public static final int homeUrl = R.string.homeUrl;
    public static final int configVersion = R.string.configVersion;
    public static final int supportTel = R.string.supportTel;
    /**
     * Must hold a whole number, because init parses it with Integer.parseInt; the value -1 turns
     * expiry off.
     */
    public static final int expireDays = R.string.expireDays;
    public static final int screenshotProtection = R.string.screenshotProtection;
    public static final int splashMode = R.string.splashMode;
    public static final int userAgent = R.string.userAgent;
    /**
     * From here to downloadEnabled, each entry is a flag that is on only when its text is true,
     * ignoring case and surrounding spaces.
     */
    public static final int isSpa = R.string.isSpa;
    public static final int exitDialogEnabled = R.string.exitDialogEnabled;
    public static final int exitDisplayed = R.string.exitDisplayed;
    public static final int locationEnabled = R.string.locationEnabled;
    public static final int offlineEnabled = R.string.offlineEnabled;
    public static final int progressBarEnabled = R.string.progressBarEnabled;
    public static final int circleProgressDisplayed = R.string.circleProgressDisplayed;
    public static final int fileUploadEnabled = R.string.fileUploadEnabled;
    public static final int onlyCamEnabled = R.string.onlyCamEnabled;
    public static final int camUploadEnabled = R.string.camUploadEnabled;
    public static final int notificationsEnabled = R.string.notificationsEnabled;
    public static final int ratingsEnabled = R.string.ratingsEnabled;
    public static final int exitOnBackEnabled = R.string.exitOnBackEnabled;
    public static final int pullRefreshEnabled = R.string.pullRefreshEnabled;
    public static final int jsEnabled = R.string.jsEnabled;
    public static final int zoomEnabled = R.string.zoomEnabled;
    public static final int multiWindowEnabled = R.string.multiWindowEnabled;
    public static final int downloadEnabled = R.string.downloadEnabled;

    private StringResourceIds() {
    }
}
