/*
 * Maps the names used in code to view ids in the layouts. Several constants carry a View or Button
 * suffix that their resource id lacks: webViewView is R.id.webView, and exitCancelButton is
 * R.id.exitCancel.
 */
package mellelix.ir.smartwebview;

/** Ids of the app's views, by the names the code uses. */
public final class ViewIds {
    public static final int loadingView = R.id.loadingView;
    public static final int splashContainer = R.id.splashContainer;
    public static final int splashText = R.id.splashText;
    public static final int splashVideoView = R.id.splashVideoView;
    public static final int exitCancelButton = R.id.exitCancel;
    public static final int exitConfirmButton = R.id.exitConfirm;
    public static final int swipeRefreshView = R.id.swipeRefresh;
    public static final int supportLinkView = R.id.supportLink;
    public static final int fabMenuView = R.id.fabMenu;
    public static final int progressBarView = R.id.progressBar;
    public static final int webViewView = R.id.webView;

    private ViewIds() {
    }
}
