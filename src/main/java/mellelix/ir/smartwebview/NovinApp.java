package mellelix.ir.smartwebview;

import android.app.Application;
import android.content.pm.PackageManager;

/** The application: keeps itself so that the installed version can be read anywhere. */
public class NovinApp extends Application {
    private static NovinApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Needs onCreate to have set instance first. Gives 0 if the package cannot be found.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersion() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
