package mellelix.ir.smartwebview;

/** Ids of the app's raw resources, by the names the code uses. */
public final class RawIds {
    /**
     * Only a renamed raw resource needs a change here.
     */
    public static final int splashVideo = R.raw.splash_video;

    private RawIds() {
    }
}
