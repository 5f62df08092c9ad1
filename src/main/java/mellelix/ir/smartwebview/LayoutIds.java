package mellelix.ir.smartwebview;

/** Ids of the app's layout resources, by the names the code uses. */
public final class LayoutIds {
    /**
     * Some field names differ from the layout file names. A renamed layout file needs a change
     * only here.
     */
    public static final int mainLayout = R.layout.activity_main;
    public static final int splashLayout1 = R.layout.splash_1;
    public static final int splashLayout2 = R.layout.splash_2;
    public static final int splashLayoutVideo = R.layout.splash_video;
    public static final int exitDialogLayout = R.layout.exit_dialog;
    public static final int disableLayout = R.layout.activity_disable;

    private LayoutIds() {
    }
}
