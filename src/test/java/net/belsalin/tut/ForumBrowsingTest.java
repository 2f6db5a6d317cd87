/*
 * Drives MainActivity's forum screens against the local test server: the group list, a group's
 * forums in both ForumDisplayFragment and ForumListFragment, and ForumFragment's thread list with
 * its paging, sticky toggle, buttons and menu. Before each test the server is reset and an
 * activity started with its drawer learned, and the test waits until the first group name shows.
 * The helpers lay the window out by hand, read its texts, find RecyclerView rows and press toolbar
 * items, so the asserts see what a user would. Cache tests seed ContentCacheManager first, so the
 * text that appears tells whether the cache or the server answered.
 */
package net.belsalin.tut;

import static net.belsalin.tut.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.belsalin.tut.toolbox.ForumAdapter;
import net.belsalin.tut.toolbox.PolicyManager;
import net.belsalin.tut.toolbox.UserAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

/**
 * Browsing the forums from the app's start (drawer row "forums") against the stand-in server:
 * the groups, a group's forums (old and new screen) and a forum's thread list.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumBrowsingTest {
    /**
     * Rebuilt before every test by start.
     */
    MainActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        // Resetting the server keeps data changed by one test, such as the new thread posted
        // below, out of the next one.
        TestSupport.resetServer();
        activity = TestSupport.startWithDrawerLearned();
        // The first group's name appears only once the group list has loaded, so every test starts
        // from a filled list.
        waitForText("动漫综合");
    }

    /** Switches the device to Wi-Fi, where util.shouldRestrictTraffic lets background refreshes run. */
    static void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is a mobile one; this connected Wi-Fi NetworkInfo
        // replaces it for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    String title() {
        // The title may be null; String.valueOf turns that into the text null instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Lays the window out and gives the texts it shows, without running what waits on the main looper. */
    List<String> screen() {
        View root = activity.getWindow().getDecorView();
        // Rows of a RecyclerView are only bound after a layout pass, so without this call
        // findViewHolderForAdapterPosition would find nothing.
        TestSupport.layout(root, 1600);
        return TestSupport.texts(root);
    }

    ForumFragment openForum() {
        row(R.id.groupDisplayListView, 0).performClick();
        // The returned page is not used; the call is made before waiting for the group's forum
        // names.
        shown(activity);
        waitForText("动漫讨论");
        row(R.id.forumDisplayListView, 0).performClick();
        ForumFragment forum = (ForumFragment) shown(activity);
        waitForText("资讯：某剧场版定档");
        return forum;
    }

    /** A URL of the new-style adapters, once the policies have set the base URL. */
    String url(String path) {
        // Adapter URLs depend on the base URL the policies set, so a URL built earlier would not
        // match the one the adapters use as a cache key.
        TestSupport.waitFor("policies", () -> !PolicyManager.get(PolicyManager.BASE_URL).isEmpty());
        return ((ApplicationEx) activity.getApplication()).mNetworkManager.makeUrl(path);
    }

    int[] themeRowColours() {
        // Index 0 holds the light row colour and index 1 the dark one; 0 is returned for either if
        // the theme lacks it.
        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.itemBackgroundLight, R.attr.itemBackgroundDark});
        int[] colours = {a.getColor(0, 0), a.getColor(1, 0)};
        // A TypedArray must be recycled once its values are read.
        a.recycle();
        return colours;
    }

    int background(View row) {
        // Only a plain ColorDrawable background passes; any other drawable fails the cast and with
        // it the test.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The page that Back leaves in the container. */
    Fragment back() {
        activity.onBackPressed();
        return shown(activity);
    }

    View row(int listId, int position) {
        screen();
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // A position that is not laid out gives a null view holder and a NullPointerException
        // here, which is why screen runs first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks a menu item from the toolbar that shows it (the screen's own one, else the activity's), as a tap would. */
    void menu(int itemId) {
        // Some screens carry their own toolbar inside their view; the rest use the activity's, and
        // the item is only found on the one that shows it.
        View own = shown(activity).getView().findViewById(R.id.toolbar);
        Toolbar toolbar = (Toolbar) (own != null ? own : activity.findViewById(R.id.toolbar));
        // The screens return super's answer (false) for the items they handle.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    int indicators(int position) {
        // The number of indicator icons in a thread row: 1 for the bold thread at position 0, 0
        // for the plain one at position 1.
        return ((ViewGroup) row(R.id.thread_list, position).findViewById(R.id.thread_indicator_holder)).getChildCount();
    }

    String threadTitle(int position) {
        return text(row(R.id.thread_list, position).findViewById(R.id.tv_thread_title));
    }

    void goToPage(TextView pageDisplay, String page) {
        pageDisplay.performClick();
        // The page number is typed into the dialog's EditText and confirmed with its positive
        // button, as a user would.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(page);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    void waitForText(final String text) {
        // Each check lays the window out again, so text in rows bound after a load is found.
        TestSupport.waitFor(text, () -> screen().contains(text));
    }

    @Test
    public void groupsAreListedReloadedAndServedFromTheCache() {
        assertTrue(screen().contains("站务"));
        // An older copy in the cache is what a second visit shows, without asking the server.
        ContentCacheManager.putGroupContent(0, "{\"status\":0,\"group\":[{\"gid\":1,\"title\":\"cached\"}]}");
        TestSupport.openDrawerRow(activity, 1);
        assertTrue(screen().contains("cached"));
        // Reload asks the server and writes its answer back, so the cache then holds the server's
        // groups instead of the seeded copy.
        menu(R.id.action_reload);
        waitForText("站务");
        assertTrue(ContentCacheManager.getGroupContent(0).contains("站务"));
        // A long press on a group row shows its gid in a toast: row 1 is group 4.
        row(R.id.groupDisplayListView, 1).performLongClick();
        assertEquals("GID:4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupsForumsOpenWithTheGroupNameAndOpenTheThreadList() {
        row(R.id.groupDisplayListView, 0).performClick();
        assertTrue(shown(activity) instanceof ForumDisplayFragment);
        assertEquals("动漫综合", title());
        waitForText("灌水乐园");
        assertTrue(screen().contains("动漫讨论"));
        // Each forum row carries the today-post label followed by its count, here 0.
        assertTrue(screen().contains(activity.getString(R.string.tag_forum_today) + "0"));
        row(R.id.forumDisplayListView, 1).performLongClick();
        assertEquals("FID:3", ShadowToast.getTextOfLatestToast());
        back();
        assertEquals(activity.getString(R.string.title_forums), title());
        row(R.id.groupDisplayListView, 0).performClick();
        // Reload asks the server again and fills the emptied list.
        ForumDisplayFragment group = (ForumDisplayFragment) shown(activity);
        // Emptying the list and invalidating the view leaves nothing shown, so forum names that
        // appear afterwards can only come from the reload.
        group.list.clear();
        group.onDataInvalidate();
        assertFalse(screen().contains("灌水乐园"));
        menu(R.id.action_reload);
        waitForText("灌水乐园");
        assertEquals("动漫综合", title());
        row(R.id.forumDisplayListView, 0).performClick();
        assertTrue(shown(activity) instanceof ForumFragment);
        waitForText("资讯：某剧场版定档");
    }

    @Test
    public void aCachedGroupIsShownFirstAndRefreshedOnceUnlessTrafficIsRestrictedOrTheCacheIsOff() {
        // Group 1's cache holds a single forum, old forum, with 7 posts today.
        String cached = "{\"status\":0,\"groupname\":\"cached\",\"forum\":[{\"fid\":2,\"title\":\"old forum\",\"todaypost\":7}]}";
        ContentCacheManager.putGroupContent(1, cached);
        // On the mobile network (Robolectric's default) the cached copy is all there is.
        row(R.id.groupDisplayListView, 0).performClick();
        shown(activity);
        assertTrue(screen().contains("old forum"));
        // With traffic restricted no refresh starts, so the progress indicator stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
        back();
        // On Wi-Fi one background refresh replaces it, with the busy indicator instead of a dialog.
        useWifi();
        row(R.id.groupDisplayListView, 0).performClick();
        // Executing the pending transaction brings the page in without running the looper, so the
        // cached copy and the visible busy indicator can both be checked before the refresh lands.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen().contains("old forum"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progress).getVisibility());
        waitForText("灌水乐园");
        assertTrue(ContentCacheManager.getGroupContent(1).contains("灌水乐园"));
        // With the cache turned off in the settings, only the server answers.
        back();
        ContentCacheManager.putGroupContent(1, cached);
        // The cache is seeded again and then turned off, so old forum must never appear while the
        // server answer is awaited.
        activity.getPrefs().edit().putBoolean("enableContentCache", false).commit();
        row(R.id.groupDisplayListView, 0).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(screen().contains("old forum"));
        waitForText("灌水乐园");
    }

    @Test
    public void forumListShowsTheGroupsForumsRefreshesAndRetriesAfterAnError() {
        // Cache key of group 1's forum list, seeded with the group name cached and no forums.
        String url = url("forum.php?mobile=yes&tsdmapp=1&gid=1");
        net.belsalin.tut.toolbox.ContentCacheManager.put(url, null, "{\"status\":0,\"groupname\":\"cached\",\"forum\":[]}");
        activity.pm.push(ForumListFragment.newInstance(1));
        Fragment list = shown(activity);
        assertEquals("cached", title());
        // Refresh asks the server, whose answer replaces both the forums and the title.
        menu(R.id.action_refresh);
        waitForText("灌水乐园");
        assertEquals("动漫综合", title());
        assertTrue(screen().contains(activity.getString(R.string.forum_post_count_today, 0)));
        // A broken cached copy shows the error snackbar; its refresh action asks the server.
        net.belsalin.tut.toolbox.ContentCacheManager.put(url, null, "broken");
        row(R.id.forum_list, 0).performClick();
        // The first forum row opens forum 2.
        assertEquals(2, ((ForumFragment) shown(activity)).fid);
        assertEquals(list, back());
        assertTrue(screen().contains(activity.getString(R.string.forum_list_data_error)));
        assertEquals("GID:1", title());
        // The snackbar's action refetches the list from the server, and the group name returns as
        // the title.
        list.getView().findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitFor("group name", () -> "动漫综合".equals(title()));
    }

    @Test
    public void aForumsThreadListShowsItsThreadsTogglesStickyThreadsAndPagesWithinRange() {
        View forum = openForum().getView();
        List<String> texts = screen();
        // The author of the first thread shows with its type in brackets.
        assertTrue(texts.contains("[资讯] admin"));
        assertTrue(texts.contains("210/0 admin"));
        assertTrue(texts.contains("高阶讨论：分镜研究 [50]"));
        // Sticky threads stay hidden until the sticky button is pressed.
        assertFalse(texts.contains("【版规】动漫讨论区版规"));
        // The bold thread has an indicator, the plain one none; so has the sticky one when shown.
        assertEquals(1, indicators(0));
        assertEquals(0, indicators(1));
        // The button toggles the sticky threads: pressed once they head the list and its label
        // changes to hide, pressed again they are gone.
        Button sticky = (Button) forum.findViewById(R.id.btn_thread_sticky);
        sticky.performClick();
        assertEquals("【版规】动漫讨论区版规", threadTitle(0));
        assertEquals(1, indicators(0));
        assertEquals(activity.getString(R.string.forum_button_hide_sticky_threads), text(sticky));
        sticky.performClick();
        assertEquals("资讯：某剧场版定档", threadTitle(0));
        TextView page = (TextView) forum.findViewById(R.id.page_display);
        ViewPager pager = (ViewPager) forum.findViewById(R.id.pager);
        // The page display shows current/total; this forum has two pages.
        assertEquals("1/2", text(page));
        // Pager item n is page n, so item 2 is page 2 and item 0, before page 1, is refused
        // further down.
        pager.setCurrentItem(2);
        waitForText("本季新番推荐");
        assertEquals("2/2", text(page));
        // The floating button returns to page 1.
        forum.findViewById(R.id.fab).performClick();
        waitForText("资讯：某剧场版定档");
        assertEquals("1/2", text(page));
        // Pages out of range are refused: a swipe before page 1 snaps back, page 3 of 2 is invalid.
        pager.setCurrentItem(0);
        assertEquals(1, pager.getCurrentItem());
        // 3 is beyond the 2 pages, so the invalid-page prompt shows and the display stays at 1/2.
        goToPage(page, "3");
        waitForText(activity.getString(R.string.prompt_invalid_page));
        assertEquals("1/2", text(page));
        goToPage(page, "2");
        waitForText("本季新番推荐");
        row(R.id.thread_list, 0).performClick();
        // The first thread on page 2 opens thread 3.
        assertEquals(3, ((ThreadFragment) shown(activity)).tid);
    }

    @Test
    public void aForumOpensOnADeviceThatWritesArabicDigits() {
        Locale device = Locale.getDefault();
        // The default locale is switched to Arabic for the whole JVM; the test passes if openForum
        // completes, and the finally block restores the old locale so later tests are not
        // affected.
        Locale.setDefault(new Locale("ar"));
        try {
            openForum();
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void aForumsButtonsAndMenuOpenWhatTheyLinkAndReloadPageOne() throws Exception {
        ForumFragment forum = openForum();
        forum.getView().findViewById(R.id.btn_thread_sub_forum).performClick();
        // Item 0 of the sub-forum dialog opens forum 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(5, ((ForumFragment) shown(activity)).fid);
        waitForText("新番第一集感想");
        assertEquals(forum, back());
        forum.getView().findViewById(R.id.forum_button_moderators).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 of the moderators dialog opens that user's profile.
        assertEquals("mika", ((ProfileFragment) shown(activity)).username);
        assertEquals(forum, back());
        forum.getView().findViewById(R.id.forum_button_recommended).performClick();
        // Item 1 of the recommended dialog opens thread 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(3, ((ThreadFragment) shown(activity)).tid);
        assertEquals(forum, back());
        // A new thread posted through PostActivity reloads page 1 (here: another reader's view shows).
        forum.getView().findViewById(R.id.forum_button_new_thread).performClick();
        Intent post = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(2, post.getIntExtra("fid", 0));
        // The post screen is started for a result with the forum id 2 and type 2.
        assertEquals(2, post.getIntExtra("type", 0));
        // Each server fetch of thread 7 adds one to the count shown in its row (210 to 211, then
        // 212), so the new number proves page 1 was fetched again and not merely redrawn.
        TestSupport.server("GET", "forum.php?mod=viewthread&mobile=yes&tsdmapp=1&tid=7");
        shadowOf(activity).receiveResult(post, Activity.RESULT_OK, null);
        waitForText("211/0 admin");
        TestSupport.server("GET", "forum.php?mod=viewthread&mobile=yes&tsdmapp=1&tid=7");
        menu(R.id.action_refresh);
        waitForText("212/0 admin");
        // User 3 is registered with an auth cookie and made current, so the browser intent has to
        // carry that cookie.
        UserAdapter.addUser(3, "tsdm_auth=reader");
        activity.switchToUser(3);
        menu(R.id.action_goto_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserAcrivity.class.getName(), browser.getComponent().getClassName());
        // The browser is sent to the forumdisplay page of forum 2.
        assertEquals("http://www.belsalin.net/forum.php?mod=forumdisplay&fid=2", browser.getStringExtra("url"));
        assertEquals("tsdm_auth=reader", browser.getStringExtra("cookies"));
    }

    @Test
    public void forumIconsComeFromMetaWithAPlaceholderForMissingArtAndRowsTakeTheThemeColours() {
        // Forum 2 has icon art and forum 99 has none, so row 1 must fall back to a placeholder.
        net.belsalin.tut.toolbox.ContentCacheManager.put(url("forum.php?mobile=yes&tsdmapp=1&gid=1"), null,
                "{\"status\":0,\"groupname\":\"g\",\"forum\":[{\"fid\":2,\"title\":\"a\",\"todaypost\":0},"
                        + "{\"fid\":99,\"title\":\"no art\",\"todaypost\":0}]}");
        activity.pm.push(ForumListFragment.newInstance(1));
        shown(activity);
        // Icons load in the background, so the first row's bitmap is awaited before the second
        // row's placeholder is checked.
        TestSupport.waitFor("forum icon", () -> ((ImageView) row(R.id.forum_list, 0).findViewById(R.id.iv_forum_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) row(R.id.forum_list, 1).findViewById(R.id.iv_forum_image)).getDrawable() instanceof GradientDrawable);
        int[] colours = themeRowColours();
        // Row 0 takes the light theme colour and row 1 the dark one, both in the forum list and in
        // the thread list.
        assertEquals(colours[0], background(row(R.id.forum_list, 0)));
        assertEquals(colours[1], background(row(R.id.forum_list, 1)));
        row(R.id.forum_list, 0).performClick();
        final ImageView header = (ImageView) shown(activity).getView().findViewById(R.id.forum_icon);
        waitForText("资讯：某剧场版定档");
        assertEquals(colours[0], background(row(R.id.thread_list, 0)));
        assertEquals(colours[1], background(row(R.id.thread_list, 1)));
        // The stand-in's 32 px icon, with the 5 px glow around it.
        TestSupport.waitFor("forum header icon", () -> header.getDrawable() instanceof BitmapDrawable);
        assertEquals(37, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void stickyStyledAndMovedThreadsAreReadAndPagesRoundUp() {
        // A cached page with three threads: a bold red sticky one, a moved one with closed 8 and a
        // blue one; with threadcnt 5 and total 10 the page display reads 1/2.
        String page = "{\"status\":0,\"forumname\":\"f\",\"threadcnt\":5,\"total\":10,\"subforum\":[],\"thread\":["
                + "{\"tid\":1,\"title\":\"sticky\",\"authorid\":1,\"author\":\"admin\",\"displayorder\":1,\"showstyle\":\"font-weight: bold; color: #EE1B2E;\",\"lastposter\":\"admin\",\"closed\":1,\"readperm\":0},"
                + "{\"tid\":20,\"title\":\"moved\",\"authorid\":3,\"author\":\"reader\",\"displayorder\":0,\"showstyle\":\"\",\"lastposter\":\"reader\",\"closed\":8,\"readperm\":0},"
                + "{\"tid\":2,\"title\":\"coloured\",\"authorid\":2,\"author\":\"mika\",\"displayorder\":0,\"showstyle\":\"color: #2B65B7;\",\"lastposter\":\"mika\",\"closed\":0,\"readperm\":0}]}";
        String url = url("forum.php?mobile=yes&tsdmapp=1&mod=forumdisplay&fid=2&page=1");
        net.belsalin.tut.toolbox.ContentCacheManager.put(url, null, page);
        final ForumAdapter.ForumData[] read = new ForumAdapter.ForumData[1];
        // The parsed data is read straight after the call, so the seeded cache must be answered
        // before getForumData returns.
        ForumAdapter.getForumData(((ApplicationEx) activity.getApplication()).mNetworkManager, 2, 1, null, true,
                new ForumAdapter.ForumDataListener() {
                    public void onData(ForumAdapter.ForumData data) { read[0] = data; }
                    // Any error callback fails the test at once with its code.
                    public void onError(String errorCode) { throw new AssertionError(errorCode); }
                });
        ForumAdapter.ForumData.ThreadData sticky = read[0].threads.get(0), moved = read[0].threads.get(1), coloured = read[0].threads.get(2);
        assertEquals(1, sticky.stickyLevel);
        assertTrue(sticky.style.bold && sticky.style.colored);
        // The showstyle colour is parsed with full alpha: #EE1B2E becomes 0xFFEE1B2E.
        assertEquals(0xFFEE1B2E, sticky.style.color);
        // A moved thread has neither style nor counts: both views and replies come out as -1.
        assertTrue(!moved.style.bold && !moved.style.colored && moved.viewCnt == -1 && moved.replyCnt == -1);
        assertEquals(8, moved.closeLevel);
        assertTrue(!coloured.style.bold && coloured.style.colored);
        assertEquals(0xFF2B65B7, coloured.style.color);
        // The screen shows the cached page before the server's answer is handled.
        row(R.id.groupDisplayListView, 0).performClick();
        shown(activity);
        waitForText("动漫讨论");
        row(R.id.forumDisplayListView, 0).performClick();
        // Executing the pending transaction without running the looper leaves only the cached page
        // on screen.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("1/2", text(activity.findViewById(R.id.page_display)));
        // The sticky thread is hidden, so the moved stub heads the list.
        assertEquals("moved", threadTitle(0));
        // A moved thread's stub opens the thread it moved to.
        row(R.id.thread_list, 0).performClick();
        // The stub's closed value is 8 and the thread opened is tid 8, not the stub's own tid 20.
        assertEquals(8, ((ThreadFragment) shown(activity)).tid);
    }
}
