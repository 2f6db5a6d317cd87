/*
 * Checks MainActivity's navigation: which fragment each drawer row shows, that a restored
 * favourites page keeps the signed-in user's web cookies, and how onUriAction routes thread,
 * findpost and foreign links. The server is started before each test and a fresh activity is set
 * up.
 */
package net.belsalin.tut;

import static net.belsalin.tut.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void eachDrawerRowOpensItsScreen() {
        Class<?>[] screens = {BrowserFragment.class, GroupDisplayFragment.class,
                NotificationFragment.class, UsercenterFragment.class, SettingsFragment.class};
        // Rows are opened from the last to the first, so each screen replaces another one rather
        // than the page the activity starts with.
        for (int i = screens.length - 1; i >= 0; i--)
            assertEquals(screens[i], TestSupport.openDrawerRow(activity, i).getClass());
        // A tap on the title tells the screen's title
        TestSupport.openDrawerRow(activity, 1);
        activity.findViewById(R.id.toolbar).performClick();
        assertEquals(activity.getString(R.string.title_forums), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesKeepTheUsersCookiesWhenTheAppIsRestored() {
        TestSupport.waitForPolicies();
        // signIn returns the new user's uid, which is made the current user.
        activity.switchToUser(TestSupport.signIn("reader", "reader-pass", 0, ""));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.openDrawerRow(first.get(), 0);
        Bundle saved = new Bundle();
        // The state is saved from the first activity and handed to a second one built from it, as
        // when the app is restored.
        first.saveInstanceState(saved);
        // The restored screen clears the web cookies and loads the page again
        shown(Robolectric.buildActivity(MainActivity.class).setup(saved).get());
        // The auth cookie must be back in the WebView cookie store after the restored page loads.
        assertTrue(String.valueOf(CookieManager.getInstance().getCookie("http://www.belsalin.net/")).contains("tsdm_auth="));
    }

    @Test
    public void threadUrisOpenTheThreadAndUnknownSchemesAreRefused() throws Exception {
        TestSupport.waitForPolicies();
        // In a tid link the host part is the thread id.
        assertTrue(activity.onUriAction(Uri.parse("tid://9")));
        assertEquals(9, ((ThreadFragment) shown(activity)).tid);
        // A web viewthread link gives both the thread id and the page.
        assertTrue(activity.onUriAction(Uri.parse("http://www.belsalin.net/forum.php?mod=viewthread&tid=3&page=2")));
        ThreadFragment thread = (ThreadFragment) shown(activity);
        assertEquals(3, thread.tid);
        assertEquals(2, thread.currentPage);
        // A scheme the activity does not handle returns false and opens nothing.
        assertFalse(activity.onUriAction(Uri.parse("ftp://files.example/readme.txt")));
        // A findpost link opens the page that holds the post
        int pid = TestSupport.server("GET", "forum.php?mod=viewthread&mobile=yes&tsdmapp=1&tid=9&page=2")
                .getJSONArray("postlist").getJSONObject(0).getInt("pid");
        assertTrue(activity.onUriAction(Uri.parse("http://www.belsalin.net/forum.php?mod=redirect&goto=findpost&pid=" + pid + "&ptid=9")));
        // Findpost is resolved through the server, so the thread page is awaited instead of
        // checked at once.
        TestSupport.waitFor("the post's page", () -> shown(activity) instanceof ThreadFragment && ((ThreadFragment) shown(activity)).tid == 9);
        // The post was taken from page 2 of thread 9, so that is the page opened.
        assertEquals(2, ((ThreadFragment) shown(activity)).currentPage);
    }
}
