package mellelix.ir.smartwebview;

/** Ids of the app's array resources, by the names the code uses. */
public final class ArrayIds {
    /**
     * Titles and links pair up by index. FabMenuController uses only as many as the shorter array
     * holds.
     */
    public static final int fabTitles = R.array.fabTitles;
    public static final int fabLinks = R.array.fabLinks;

    private ArrayIds() {
    }
}
