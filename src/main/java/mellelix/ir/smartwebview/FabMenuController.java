/*
 * Builds one floating button for each pair of configured title and link. Tapping a button
 * collapses the menu and passes its link to the activity's URL override, and the activity loads
 * the link as a page when the override does not take it.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

/** Fills the floating menu with a button per configured title and link. */
public class FabMenuController {
    private final MainActivity activity;
    private final Context context;
    private final FloatingActionsMenu menu;

    public FabMenuController(MainActivity activity, Context context, WebView webView, FloatingActionsMenu menu) {
        // the activity finds its WebView after this is built, so a tap reaches it through the activity
        this.activity = activity;
        this.context = context;
        this.menu = menu;
    }

    public void populate() {
        if (menu == null) return;
        String[] titles = context.getResources().getStringArray(ArrayIds.fabTitles);
        String[] links = context.getResources().getStringArray(ArrayIds.fabLinks);
        // Pairs run only as far as the shorter array, so extra titles or links are ignored: 3
        // titles and 2 links give 2 buttons.
        int count = Math.min(titles.length, links.length);
        // With no pair at all, the whole menu is hidden instead of being shown empty.
        if (count == 0) {
            menu.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < count; i++) {
            String link = links[i];
            FloatingActionButton button = new FloatingActionButton(context);
            button.setTitle(titles[i]);
            button.setOnClickListener(v -> {
                menu.collapse();
                // The link is loaded as a page only when handleUrlOverride returns false, and the
                // current retry count is passed along with it.
                if (!activity.handleUrlOverride(activity.webView, link)) {
                    activity.loadPage(link, false, AppConfig.loadRetryCount);
                }
            });
            menu.addButton(button);
        }
    }
}
