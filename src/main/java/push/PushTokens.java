/*
 * Keeps the Firebase push token in private preferences. refreshToken asks Firebase for the token
 * asynchronously and stores it on success, and getToken returns the stored value, which is an
 * empty string until a token has been saved.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

/** The push token, saved on the device once the push service has given it. */
public final class PushTokens {
    private static final String prefsName = "push";
    private static final String tokenKey = "token";

    private PushTokens() {
    }

    public static String getToken(Context context) {
        return prefs(context).getString(tokenKey, "");
    }

    public static void refreshToken(Context context) {
        // The application context is captured, so the pending listener does not hold on to an
        // activity.
        Context appContext = context.getApplicationContext();
        // Only a success writes to preferences; after a failure the earlier token stays.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> prefs(appContext).edit().putString(tokenKey, token).apply());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
