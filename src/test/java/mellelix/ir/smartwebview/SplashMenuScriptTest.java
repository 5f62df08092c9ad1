/*
 * Covers the splash overlay shown at start-up and its status bar colours, the floating action menu
 * built from settings, and the script run on each finished page, using the same start(), idle()
 * and web() helpers as the other activity tests.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashMenuScriptTest extends AppTestBase {

    @Test
    public void splashShowsForThreeSecondsInItsStatusBarColour() {
        start();
        ViewGroup splash = activity.findViewById(ViewIds.splashContainer);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(1, splash.getChildCount());
        assertEquals(activity.getColor(ColorIds.splashStatusBarColor), activity.getWindow().getStatusBarColor());
        // The splash has a single child and stays until about 3000 ms: still visible at 2900, gone
        // at 3100, and as it hides the status bar moves from the splash colour to the normal one.
        idle(2900);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(200);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(activity.getColor(ColorIds.statusBarColor), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void menuButtonsComeFromSettingsAndRouteTheirLinks() {
        start(new Intent().putExtra("url", "https://www.example.com/deep"));
        FloatingActionsMenu menu = activity.findViewById(ViewIds.fabMenuView);
        List<FloatingActionButton> buttons = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // Untitled children are skipped by the null-title check, leaving three configured
            // buttons with Home first.
            if (child instanceof FloatingActionButton && ((FloatingActionButton) child).getTitle() != null) {
                buttons.add((FloatingActionButton) child);
            }
        }
        assertEquals(3, buttons.size());
        assertEquals("Home", buttons.get(0).getTitle());
        menu.expand();
        // Tapping a button collapses the menu and loads its link, so Home loads the home URL even
        // though a deep page was open.
        buttons.get(0).performClick();
        assertFalse(menu.isExpanded());
        assertEquals("https://www.example.com/", web().getLastLoadedUrl());

        menu.expand();
        // Loading any page, or scrolling the WebView, also collapses an expanded menu.
        activity.loadPage("https://www.example.com/next", false, 0);
        assertFalse(menu.isExpanded());
        menu.expand();
        webView.scrollTo(0, 200);
        assertFalse(menu.isExpanded());
    }

    @Test
    public void finishedPageGetsTheAppScript() {
        start();
        web().getWebViewClient().onPageFinished(webView, "https://www.example.com/");
        // Every finished page gets the in-app class added to the root element.
        assertEquals("document.documentElement.classList.add('in-app');", web().getLastEvaluatedJavascript());
    }
}
