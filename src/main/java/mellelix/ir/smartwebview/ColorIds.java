package mellelix.ir.smartwebview;

/** Ids of the app's color resources, by the names the code uses. */
public final class ColorIds {
    /**
     * Callers use these names, so renaming a color resource needs a change only here.
     */
    public static final int statusBarColor = R.color.statusBarColor;
    public static final int splashStatusBarColor = R.color.splashStatusBarColor;

    private ColorIds() {
    }
}
