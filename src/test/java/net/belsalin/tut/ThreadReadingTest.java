package net.belsalin.tut;

import static net.belsalin.tut.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading a thread from the app's start against the stand-in server: the posts, paging, the
 * thread-info dialog, links, the image viewer, the in-app browser and the mobile-data settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadReadingTest {
    /**
     * Rebuilt by start before every test; all helpers reach the screen through it.
     */
    MainActivity activity;

    @Before
    public void start() {
        // The server must be running and reset before the activity starts, so the activity's first
        // requests see fresh server data.
        TestSupport.startServer();
        TestSupport.resetServer();
        activity = TestSupport.startWithDrawerLearned();
        // Waits for TestSupport.waitForPolicies to return before any test step runs.
        TestSupport.waitForPolicies();
    }

    void layout() {
        // Lays out the whole window so RecyclerView children exist and findViewByPosition can
        // return laid-out rows.
        TestSupport.layout(activity.getWindow().getDecorView(), 3000);
    }

    List<String> texts(View v) {
        // Runs all posted main-thread work, such as adapter binds and text updates, before layout,
        // so the texts read are current.
        shadowOf(Looper.getMainLooper()).idle();
        layout();
        return TestSupport.texts(v);
    }

    /** Taps the row of list that shows text, once it is there. */
    void tapRow(final RecyclerView list, final String text) {
        // A one-element array, because the lambda cannot assign a captured local; it holds the
        // matched row across polls.
        final View[] row = {null};
        TestSupport.waitFor("a row with " + text, () -> {
            layout();
            // Every visible child is rechecked on each poll, and the last one that contains text
            // wins.
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).toString().contains(text)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        // waitFor has returned, so row[0] is set here.
        row[0].performClick();
        shown(activity);
    }

    /** Waits until the thread screen has rendered its page and bound its rows. */
    ThreadFragment loaded(final ThreadFragment f) {
        // All three conditions are needed: data arrives before its posts are rendered, and there
        // must be one renderer entry per post before the rows are complete.
        TestSupport.waitFor("the thread's posts", () -> f.data != null && f.rendererCache.size() == f.data.posts.size()
                && f.progressView.getVisibility() == View.GONE);
        layout();
        return f;
    }

    ThreadFragment openThread(int tid) {
        assertTrue(activity.onUriAction(Uri.parse("tid://" + tid)));
        return loaded((ThreadFragment) shown(activity));
    }

    View row(ThreadFragment f, int position) {
        layout();
        // Returns null when that position is not laid out, for example when it has scrolled off.
        return f.postListView.getLayoutManager().findViewByPosition(position);
    }

    /** Taps the link showing text in a post's text block. */
    static void tapLink(View row, String text) {
        List<TextView> blocks = new ArrayList<>();
        // A post's content can hold several text blocks, so every TextView under post_content is
        // searched, depth-first.
        collect(row.findViewById(R.id.post_content), TextView.class, blocks);
        for (TextView block : blocks) {
            if (!(block.getText() instanceof Spanned)) continue;
            Spanned s = (Spanned) block.getText();
            // A span matches only when the text it covers equals text exactly; the first match is
            // clicked, and an AssertionError follows if none matches.
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
                if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(text)) {
                    span.onClick(block);
                    return;
                }
        }
        throw new AssertionError("no link " + text);
    }

    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // Preorder walk that includes v itself and every descendant of the given type.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    @Test
    public void aForumsRecommendedThreadShowsItsTitlePageCountAndPosts() {
        // Reaches the thread through the lists: group row, then forum row, then the forum's
        // recommended list.
        tapRow((RecyclerView) activity.findViewById(R.id.groupDisplayListView), "动漫综合");
        tapRow((RecyclerView) activity.findViewById(R.id.forumDisplayListView), "动漫讨论");
        TestSupport.waitFor("the forum's threads", () -> ((RecyclerView) activity.findViewById(R.id.thread_list)).getAdapter().getItemCount() > 1);
        activity.findViewById(R.id.forum_button_recommended).performClick();
        // The recommended dialog lists the thread title at position 0, and clicking that item
        // opens the thread.
        assertEquals("本季新番推荐", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final ThreadFragment f = loaded((ThreadFragment) shown(activity));
        assertEquals("本季新番推荐", f.toolbar.getTitle().toString());
        // The page display reads "current/total"; this thread has a single page.
        assertEquals("1/1", f.pageDisplay.getText().toString());
        String first = texts(row(f, 0)).toString();
        // Row 0 must show the author and nickname, the user group, the floor, the platform label,
        // the post body and the rating line.
        for (String seen : new String[]{"mika | 美香", "版主", "#1", activity.getString(R.string.platform_android),
                "1. 某科学的日常", "画面很棒", "admin 「好文」", "(威望+1/金钱+15)"})
            assertTrue(seen + " in " + first, first.contains(seen));
        assertTrue(texts(row(f, 1)).toString().contains("mika 发表于 2023-11-15 06:30"));
        assertTrue(texts(row(f, 2)).toString().contains(activity.getString(R.string.platform_mobile)));
        // Images load asynchronously, so the test waits until both the avatar and the first image
        // in the content hold a BitmapDrawable.
        TestSupport.waitFor("the avatar and the post's image", () ->
                ((ImageView) row(f, 0).findViewById(R.id.iv_post_avatar)).getDrawable() instanceof BitmapDrawable
                        && TestSupport.find(row(f, 0).findViewById(R.id.post_content), ImageView.class).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pagesTurnBySwipeAndDialogAndTheMenuOrSnackbarReloads() {
        // Thread 9 has two pages, the second starting at floor 6.
        final ThreadFragment f = openThread(9);
        assertEquals("1/2", f.pageDisplay.getText().toString());
        // On the first page, a swipe back to pager item 0 springs back to the middle item 1, with
        // no load.
        f.pager.setCurrentItem(0);
        assertEquals(1, f.pager.getCurrentItem());
        // Kept by identity so that a new page can be detected as a different data object.
        final Object page1 = f.data;
        f.pager.setCurrentItem(2);
        // One task at a time: the rows show the shorter page 2 as soon as it arrives, before its posts are rendered
        for (long end = System.currentTimeMillis() + 20000; f.data == page1 && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).runOneTask();
        // TestSupport.texts is called directly, without idling the looper, so the row is read
        // before the rest of the render tasks run.
        assertTrue(TestSupport.texts(row(f, 0)).toString().contains("#6"));
        TestSupport.waitFor("page 2", () -> f.data.posts.get(0).floor == 6 && f.progressView.getVisibility() == View.GONE);
        assertEquals("2/2", f.pageDisplay.getText().toString());
        assertTrue(texts(row(f, 0)).toString().contains("#6"));
        // At the last page, a forward swipe also returns to item 1 and leaves currentPage at 2.
        f.pager.setCurrentItem(2);
        assertEquals(1, f.pager.getCurrentItem());
        assertEquals(2, f.currentPage);

        f.pageDisplay.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // 3 is past the two pages, so the dialog refuses it and shows the invalid-page prompt.
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(texts(f.getView()).contains(activity.getString(R.string.prompt_invalid_page)));
        f.pageDisplay.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("page 1", () -> f.data.posts.get(0).floor == 1);
        f.pageDisplay.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor("the last page", () -> f.data.posts.get(0).floor == 6);

        // Refresh must replace the data object, which is compared by identity.
        final Object before = f.data;
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor("the page again", () -> f.data != before);
    }

    @Test
    public void aFailedLoadOffersARefreshThatRetries() {
        // Thread 5 fails to load before sign-in: the error text shows and data stays null.
        assertTrue(activity.onUriAction(Uri.parse("tid://5")));
        final ThreadFragment f = (ThreadFragment) shown(activity);
        TestSupport.waitFor("the error", () -> texts(f.getView()).contains(activity.getString(R.string.thread_data_error)));
        assertNull(f.data);
        // After switching to a signed-in user, the Snackbar's own button retries the load.
        activity.switchToUser(TestSupport.signIn("admin", "admin-pass", 0, ""));
        // The first find locates the Snackbar layout, and the second finds its action button.
        TestSupport.find(TestSupport.find(f.getView(), android.support.design.widget.Snackbar.SnackbarLayout.class),
                android.widget.Button.class).performClick();
        loaded(f);
        assertEquals("高阶讨论：分镜研究", f.toolbar.getTitle().toString());
    }

    @Test
    public void theThreadInfoAuthorAndAnAvatarOpenTheirProfiles() {
        ThreadFragment f = openThread(2);
        // Tapping the toolbar opens the thread-info dialog with the title, tid and author.
        f.toolbar.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本季新番推荐", ((TextView) dialog.findViewById(R.id.tv_thread_info_title)).getText().toString());
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_thread_info_tid)).getText().toString());
        TextView author = (TextView) dialog.findViewById(R.id.tv_thread_info_author);
        assertEquals("mika", author.getText().toString());
        // Tapping the author dismisses the dialog and pushes a ProfileFragment for uid 2.
        author.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, ((ProfileFragment) shown(activity)).uid);

        activity.onBackPressed();
        // Going back rebinds the thread, so it is awaited again before rows are read.
        f = loaded((ThreadFragment) shown(activity));
        // The avatar in row 1 opens that poster's profile, uid 3.
        row(f, 1).findViewById(R.id.iv_post_avatar).performClick();
        assertEquals(3, ((ProfileFragment) shown(activity)).uid);
    }

    @Test
    public void linksOpenInTheAppOrTheBrowserAndUnknownOnesAreReported() {
        ThreadFragment f = openThread(6);
        // An @-mention opens a profile looked up by username rather than by uid.
        tapLink(row(f, 1), "@reader");
        assertEquals("reader", ((ProfileFragment) shown(activity)).username);
        activity.onBackPressed();

        f = openThread(2);
        // A forum URL in a post opens in the app as a ThreadFragment, with the tid taken from its
        // query.
        tapLink(row(f, 0), "http://www.belsalin.net/forum.php?mod=viewthread&tid=8");
        assertEquals(8, ((ThreadFragment) shown(activity)).tid);

        f = (ThreadFragment) shown(activity);
        // An unrecognised scheme only shows a prompt; no activity is started for it.
        f.interactionListener.onUrlClicked("ftp://files.example/readme.txt");
        assertTrue(texts(f.getView()).contains(activity.getString(R.string.unrecognized_uri)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void payingFromTheBadgeOpensThePageSignedIn() {
        activity.switchToUser(TestSupport.signIn("reader", "reader-pass", 0, ""));
        // Thread 4's first post is paid content, shown unpaid with its price of 10.
        ThreadFragment f = openThread(4);
        List<TextView> shown = new ArrayList<>();
        collect(row(f, 0), TextView.class, shown);
        for (TextView tv : shown)
            if (tv.getText().toString().equals(activity.getString(R.string.thread_content_not_paid, 10)))
                ((View) tv.getParent()).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserAcrivity.class.getName(), browser.getComponent().getClassName());
        // The browser intent carries the pay page URL and the signed-in user's cookies as extras.
        String url = browser.getStringExtra("url"), cookies = browser.getStringExtra("cookies");
        assertEquals("http://www.belsalin.net/forum.php?mod=misc&action=pay&mobile=yes&tid=4", url);
        // The page the browser opens with the handed cookies offers the purchase, which goes through
        Matcher hash = Pattern.compile("name=\"formhash\" value=\"(\\w+)\"").matcher(TestSupport.page(url, cookies, null));
        assertTrue(hash.find());
        String paid = TestSupport.page("http://www.belsalin.net/forum.php?mod=misc&action=pay&paysubmit=yes&tid=4", cookies, "formhash=" + hash.group(1));
        assertTrue(paid, paid.contains("thread_pay_succeed"));
    }

    @Test
    public void anImageInAPostOpensTheViewerThatReloadsAndCopiesIt() {
        ThreadFragment f = openThread(2);
        String url = "http://www.belsalin.net/data/attachment/forum/202311/cover_1.png";
        TestSupport.find(row(f, 0).findViewById(R.id.post_content), ImageView.class).performClick();
        final ImageViewerFragment viewer = (ImageViewerFragment) shown(activity);
        final ImageView image = (ImageView) viewer.getView().findViewById(R.id.imageView);
        TestSupport.waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable);
        // Kept by identity so the test can tell that a reload brought a new bitmap.
        final Object first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The viewer's title and menu show in the activity's own toolbar.
        assertTrue(texts(activity.findViewById(R.id.toolbar)).contains(url));

        // Copy puts the image URL on the clipboard as the first item of the primary clip.
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        // Reload must end with a non-null bitmap that is a different object from the first.
        TestSupport.waitFor("the image fetched again", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != first);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theViewerPagesWithItsButtonsAndPageDialogAndStopsAtTheEnds() {
        String site = "http://www.belsalin.net/";
        // The widths tell the images apart: the first and third decode 160 px wide, the second 32
        // px.
        ArrayList<String> urls = new ArrayList<>(java.util.Arrays.asList(site + "data/attachment/forum/a.png",
                site + "static/image/b.png", site + "data/attachment/forum/c.png"));
        // The viewer is pushed straight onto the activity's fragment stack with the three URLs.
        activity.pm.push(ImageViewerFragment.newInstance(urls));
        final ImageViewerFragment viewer = (ImageViewerFragment) shown(activity);
        View prev = viewer.getView().findViewById(R.id.buttonPrev), next = viewer.getView().findViewById(R.id.buttonNext);
        shows(viewer, 0, 160);
        // Prev at index 0 and next at index 2 stay put; a long click jumps to the first or the
        // last image.
        prev.performClick();
        shows(viewer, 0, 160);
        next.performClick();
        shows(viewer, 1, 32);
        next.performClick();
        next.performClick();
        shows(viewer, 2, 160);
        prev.performLongClick();
        shows(viewer, 0, 160);
        next.performLongClick();
        shows(viewer, 2, 160);
        viewer.getView().findViewById(R.id.imagePageDisplay).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The picker is 1-based: value 2 selects index 1, which shows the 32 px image.
        TestSupport.find(dialog.getWindow().getDecorView(), android.widget.NumberPicker.class).setValue(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows(viewer, 1, 32);

        // The page badge fades with its button: at half alpha its digits are drawn fainter
        ImageView badge = (ImageView) viewer.getView().findViewById(R.id.imagePageDisplay);
        int opaque = mostOpaque(badge);
        badge.setImageAlpha(128);
        int faded = mostOpaque(badge);
        assertTrue(faded + " of " + opaque, faded > 0 && faded < opaque);
    }

    /** The highest alpha of the pixels that view's drawable draws on a 100 px square. */
    static int mostOpaque(ImageView view) {
        // A new ARGB_8888 bitmap starts fully transparent, so only pixels the drawable paints
        // raise the maximum.
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 100, 100);
        view.getDrawable().draw(new Canvas(drawn));
        // If the fully opaque badge gives 255, then at image alpha 128 the maximum must fall but
        // stay above 0.
        int most = 0;
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 100; y++) most = Math.max(most, Color.alpha(drawn.getPixel(x, y)));
        return most;
    }

    /** Waits until the viewer is at index and shows an image of that width. */
    static void shows(final ImageViewerFragment viewer, int index, final int width) {
        // Idling runs the click's posted work, so currentImage is checked at once, while the image
        // itself is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, viewer.currentImage);
        final ImageView image = (ImageView) viewer.getView().findViewById(R.id.imageView);
        TestSupport.waitFor("image " + index, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width);
    }

    @Test
    public void theBrowserGetsTheUsersCookiesAndHandsPagesBackToTheApp() {
        // Signs in first so the browser is handed this user's cookies.
        activity.switchToUser(TestSupport.signIn("reader", "reader-pass", 0, ""));
        openThread(2);
        shadowOf(activity).clickMenuItem(R.id.action_goto_browser);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String url = "http://www.belsalin.net/forum.php?mod=viewthread&tid=2";
        assertEquals(url, intent.getStringExtra("url"));

        // Builds BrowserAcrivity with the exact intent the app started.
        BrowserAcrivity browser = Robolectric.buildActivity(BrowserAcrivity.class, intent).setup().get();
        assertEquals(url, shadowOf(browser.webView).getLastLoadedUrl());
        // The user's auth cookie must already be in CookieManager for the URL before the page
        // loads.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("tsdm_auth="));
        // A page title received from the WebChromeClient replaces the URL in the display.
        shadowOf(browser.webView).getWebChromeClient().onReceivedTitle(browser.webView, "本季新番推荐");
        assertEquals("本季新番推荐", browser.urlDisplay.getText().toString());

        // Tapping the display swaps it for an edit field that holds the current URL.
        browser.urlDisplay.performClick();
        assertEquals(View.VISIBLE, browser.urlEdit.getVisibility());
        assertEquals(url, browser.urlEdit.getText().toString());
        browser.urlEdit.setText("www.belsalin.net/forum.php?mod=viewthread&tid=9");
        browser.urlEdit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        String next = "http://www.belsalin.net/forum.php?mod=viewthread&tid=9";
        assertEquals(next, shadowOf(browser.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.urlDisplay.getVisibility());

        shadowOf(browser).clickMenuItem(R.id.action_refresh);
        // Refresh reloads the WebView exactly once.
        assertEquals(1, shadowOf(browser.webView).getReloadInvocations());
        shadowOf(browser).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(next, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Back to the app goes through an ACTION_VIEW intent; a new MainActivity built with it
        // shows thread 9.
        shadowOf(browser).clickMenuItem(R.id.action_goto_native);
        Intent back = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // Runs the pending fragment commit so the container already holds the ThreadFragment.
        again.getSupportFragmentManager().executePendingTransactions();
        assertEquals(9, ((ThreadFragment) again.getSupportFragmentManager().findFragmentById(R.id.container)).tid);
    }

    @Test
    public void theMobileDataSettingsKeepImagesAndAvatarsOffTheNetwork() {
        // Drawer row 4 leads to the settings, where both mobile-data switches are tapped.
        TestSupport.openDrawerRow(activity, 4);
        TestSupport.tapSetting(activity, "mobile_network_no_image");
        TestSupport.tapSetting(activity, "mobile_network_no_avatar");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected mobile network the active one, so the two settings take effect.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        final ThreadFragment f = openThread(2);
        final com.coolerfall.download.DownloadManager downloads = ((ApplicationEx) activity.getApplication()).mDownloadManager;
        // Waits until neither the avatar nor the post image is downloading before checking what
        // the row shows.
        TestSupport.waitFor("no download", () -> !downloads.isDownloading(f.data.posts.get(0).authorAvatar)
                && !downloads.isDownloading("http://www.belsalin.net/data/attachment/forum/202311/cover_1.png"));
        assertNull(((ImageView) row(f, 0).findViewById(R.id.iv_post_avatar)).getDrawable());
        // assertSame: the content image must be the fragment's own defaultImage instance, not a
        // loaded bitmap.
        assertSame(f.defaultImage, TestSupport.find(row(f, 0).findViewById(R.id.post_content), ImageView.class).getDrawable());
    }
}
