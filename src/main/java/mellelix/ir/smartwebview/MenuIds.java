package mellelix.ir.smartwebview;

/** Ids of the app's menu resources, by the names the code uses. */
public final class MenuIds {
    /**
     * Only a renamed menu resource needs a change here.
     */
    public static final int mainMenu = R.menu.main_menu;

    private MenuIds() {
    }
}
