package net.belsalin.tut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import net.belsalin.tut.toolbox.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void eachDrawerRowOpensItsScreen() {
        Class<?>[] screens = {BrowserFragment.class, GroupDisplayFragment.class,
                NotificationFragment.class, UsercenterFragment.class, SettingsFragment.class};
        ListView rows = (ListView) activity.findViewById(R.id.navigationDrawerListView);
        for (int i = screens.length - 1; i >= 0; i--) {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            assertEquals(screens[i], shown().getClass());
        }
    }

    @Test
    public void threadUrisOpenTheThreadAndUnknownSchemesAreRefused() {
        TestSupport.waitFor("policies", () -> !PolicyManager.get(PolicyManager.SITE_HOST).isEmpty());
        assertTrue(activity.onUriAction(Uri.parse("tid://9")));
        assertEquals(9, ((ThreadFragment) shown()).tid);
        assertTrue(activity.onUriAction(Uri.parse("http://www.belsalin.net/forum.php?mod=viewthread&tid=3&page=2")));
        ThreadFragment thread = (ThreadFragment) shown();
        assertEquals(3, thread.tid);
        assertEquals(2, thread.currentPage);
        assertFalse(activity.onUriAction(Uri.parse("ftp://files.example/readme.txt")));
    }
}
