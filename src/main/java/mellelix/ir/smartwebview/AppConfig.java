/*
 * Loads the app's settings from string resources into static fields and keeps the state its pages
 * share, such as the load-retry count and whether an SSL error has been seen. init must run before
 * any other method, because the expiry and external-link checks read fields that it fills. The
 * first-launch time is written to SharedPreferences only once, so remainingDays and isExpired
 * count the trial from the app's first start, not from the current one.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The app's settings, read from its string resources, and the state that its pages share. */
public final class AppConfig {
    static final String prefsName = "appConfig";
    static final String firstLaunchKey = "firstLaunch";

    public static String homeUrl;
    public static String configVersion;
    public static String supportTel;
    public static int expireDays;
    public static boolean isSpa;
    public static boolean exitDialogEnabled;
    public static boolean exitDisplayed;
    public static boolean locationEnabled;
    public static boolean offlineEnabled;
    public static boolean progressBarEnabled;
    public static boolean circleProgressDisplayed;
    public static boolean fileUploadEnabled;
    public static boolean onlyCamEnabled;
    public static boolean camUploadEnabled;
    public static boolean notificationsEnabled;
    public static boolean ratingsEnabled;
    public static boolean exitOnBackEnabled;
    public static boolean pullRefreshEnabled;
    public static boolean jsEnabled;
    public static boolean zoomEnabled;
    public static boolean multiWindowEnabled;
    public static boolean downloadEnabled;

    /**
     * Counts page-load retries. canRetryLoad allows another retry while the count is below 3, so
     * retrying stops after three increments; nothing in this class resets it.
     */
    public static int loadRetryCount;
    public static boolean contentReady;
    public static boolean sslErrorSeen;
    private static long firstLaunchTime;

    private AppConfig() {
    }

    public static void init(Context context) {
        Resources res = context.getResources();
        homeUrl = res.getString(StringResourceIds.homeUrl);
        configVersion = res.getString(StringResourceIds.configVersion);
        supportTel = res.getString(StringResourceIds.supportTel);
        // The resource must hold a whole number, with spaces allowed around it; any other text
        // makes parseInt throw, and init fails. The value -1 turns expiry off, as isExpired shows.
        expireDays = Integer.parseInt(res.getString(StringResourceIds.expireDays).trim());
        isSpa = flag(res, StringResourceIds.isSpa);
        exitDialogEnabled = flag(res, StringResourceIds.exitDialogEnabled);
        exitDisplayed = flag(res, StringResourceIds.exitDisplayed);
        locationEnabled = flag(res, StringResourceIds.locationEnabled);
        offlineEnabled = flag(res, StringResourceIds.offlineEnabled);
        progressBarEnabled = flag(res, StringResourceIds.progressBarEnabled);
        circleProgressDisplayed = flag(res, StringResourceIds.circleProgressDisplayed);
        fileUploadEnabled = flag(res, StringResourceIds.fileUploadEnabled);
        onlyCamEnabled = flag(res, StringResourceIds.onlyCamEnabled);
        camUploadEnabled = flag(res, StringResourceIds.camUploadEnabled);
        notificationsEnabled = flag(res, StringResourceIds.notificationsEnabled);
        ratingsEnabled = flag(res, StringResourceIds.ratingsEnabled);
        exitOnBackEnabled = flag(res, StringResourceIds.exitOnBackEnabled);
        pullRefreshEnabled = flag(res, StringResourceIds.pullRefreshEnabled);
        jsEnabled = flag(res, StringResourceIds.jsEnabled);
        zoomEnabled = flag(res, StringResourceIds.zoomEnabled);
        multiWindowEnabled = flag(res, StringResourceIds.multiWindowEnabled);
        downloadEnabled = flag(res, StringResourceIds.downloadEnabled);

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        firstLaunchTime = prefs.getLong(firstLaunchKey, 0);
        // Zero is the getLong default, so it means no time has been stored yet: the first run
        // stores the current time, and later runs keep that value.
        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
            prefs.edit().putLong(firstLaunchKey, firstLaunchTime).apply();
        }
    }

    private static boolean flag(Resources res, int id) {
        // Only the text true, in any case and with spaces around it, counts as on; every other
        // value, including an empty string, yes or 1, is off.
        return res.getString(id).trim().equalsIgnoreCase("true");
    }

    public static boolean isPersian() {
        return Locale.getDefault().getLanguage().equals("fa");
    }

    public static void incrementLoadRetryCount() {
        loadRetryCount++;
    }

    public static boolean canRetryLoad() {
        return loadRetryCount < 3;
    }

    public static int remainingDays() {
        // toDays truncates. A first launch 45.5 days ago gives 45, so with expireDays 30 the
        // result is -15; a first launch 10 hours ago gives 0 and a result of 30.
        long daysSince = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstLaunchTime);
        return (int) (expireDays - daysSince);
    }

    public static boolean isExpired() {
        // Zero remaining days already counts as expired: with expireDays 7, once 7 full days have
        // passed remainingDays gives 0, and this returns true.
        return expireDays != -1 && remainingDays() <= 0;
    }

    public static boolean shouldOpenExternally(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https links can count as external; every other scheme returns false here
        // and is left to other handling.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        String host = uri.getHost();
        return host != null && !host.equalsIgnoreCase(Uri.parse(homeUrl).getHost());
    }
}
