package mellelix.ir.smartwebview;

import android.app.Activity;
import android.os.Bundle;

/** Shown in place of the app once its trial has run out. */
public class DisableActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen shows only this layout. Nothing here leads back into the app.
        setContentView(LayoutIds.disableLayout);
    }
}
