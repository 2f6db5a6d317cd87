/*
 * Tests posting with the app run under Robolectric against a local server that TestSupport starts
 * and resets before each test, so every test begins from the same server data and a set-up
 * MainActivity. Tests drive PostActivity by capturing the intent that a forum or thread starts for
 * a result and building the activity from it. They drive PostFragment by placing it in the main
 * container. Each test submits through the submit action and then checks what the server holds,
 * read back with TestSupport.server, or what the app shows. The helpers send, reply, compose and
 * composeAndSend wrap the steps of waiting for the form, filling it, submitting and waiting for it
 * to close. recordSubmits must be attached to a queue before the sends it is meant to capture.
 */
package net.belsalin.tut;

import static net.belsalin.tut.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import name.galvirex.LogDB;
import name.galvirex.util;

import net.belsalin.tut.toolbox.ForumAdapter;
import net.belsalin.tut.toolbox.NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posting: new threads and replies in PostActivity, feedback and crash reports through PostFragment
 */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    /**
     * MainActivity built in start(); one test replaces it with a rebuilt and restored activity,
     * and openThread, compose and reply act on whichever instance this field holds at that moment.
     */
    MainActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        // Resetting after starting gives each test the server's initial data, so threads and
        // replies posted by an earlier test do not change counts asserted here, such as the length
        // of a thread's post list.
        TestSupport.resetServer();
        activity = TestSupport.startWithDrawerLearned();
        TestSupport.waitForPolicies();
    }

    /**
     * Idles the main looper first, so a dialog shown by work posted to it exists before the latest
     * one is read; the cast throws if the latest dialog is not an AlertDialog.
     */
    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the shown view with this text, such as a snackbar's action */
    static boolean tapText(View root, String text) {
        // Matches only a TextView that is shown and whose characters equal the text, so a hidden
        // view carrying the same label is passed over.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            root.performClick();
            // Runs the work the click handler posted before the caller checks its effect.
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        // Searches depth-first and stops at the first match; false means no shown view had the
        // text, which callers assert against.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (tapText(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void newThreadFromAForumShowsOnItsFirstPage() throws Exception {
        // A signed-in user is needed here; refusedPostAndFailedLoadOfferARefresh shows that the
        // form fails to load when signed out.
        activity.switchToUser(TestSupport.signIn("reader", "reader-pass", 0, ""));
        activity.onUriAction(Uri.parse("http://www.belsalin.net/forum.php?mod=forumdisplay&fid=2"));
        final ForumFragment forum = (ForumFragment) shown(activity);
        TestSupport.waitFor("forum", () -> forum.data != null);
        forum.getView().findViewById(R.id.forum_button_new_thread).performClick();
        // Robolectric does not launch the started activity, so the test builds PostActivity from
        // the captured intent and later hands its result back by hand.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        final PostActivity post = Robolectric.buildActivity(PostActivity.class, started.intent).setup().get();
        // A hidden progress bar marks the end of the form load, after which the category spinner
        // is filled.
        TestSupport.waitFor("form", () -> post.progressBar.getVisibility() == View.GONE);
        // fid 2 requires a category: no "none" entry
        assertEquals(3, post.categorySpinner.getCount());
        assertEquals("资讯", post.categorySpinner.getItemAtPosition(1));
        // Position 1 is the category the thread later reports as type id 12.
        post.categorySpinner.setSelection(1);

        // Each picker value set here is checked after posting: 10 returns as the thread's read
        // permission, and 5 as the price in the server's list.
        post.btnPermission.performClick();
        AlertDialog dlg = latestDialog();
        ((NumberPicker) dlg.findViewById(R.id.number_picker)).setValue(10);
        TestSupport.press(dlg, DialogInterface.BUTTON_POSITIVE);
        post.btnPrice.performClick();
        dlg = latestDialog();
        ((NumberPicker) dlg.findViewById(R.id.number_picker)).setValue(5);
        TestSupport.press(dlg, DialogInterface.BUTTON_POSITIVE);

        // reader's friends are mika and 夏目; a second tap shows the cached list at once, its
        // refresh fetches the list again
        post.btnAt.performClick();
        // latestDialog() is read again on each poll because the friend dialog may be replaced
        // while the list loads.
        TestSupport.waitFor("friend list", () -> latestDialog().getListView() != null
                && latestDialog().getListView().getCount() == 2);
        // Dismissing makes the next tap create a new dialog, which lets the cached list be checked
        // on its own.
        latestDialog().dismiss();
        post.btnAt.performClick();
        assertEquals(2, latestDialog().getListView().getCount());
        TestSupport.press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        // Waits until the refreshed dialog is showing again with its list.
        TestSupport.waitFor("friend list again", () -> latestDialog().isShowing() && latestDialog().getListView() != null);
        dlg = latestDialog();
        // Checking position 1 and confirming inserts that name as "[@]name[/@] " into the
        // still-empty message, so the expected text below is exact.
        String friend = (String) dlg.getListView().getItemAtPosition(1);
        dlg.getListView().setItemChecked(1, true);
        TestSupport.press(dlg, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[@]" + friend + "[/@] ", post.textEdit.getText().toString());
        post.titleEdit.setText("Posted from the app");
        // Appending keeps the mention ahead of the message body.
        post.textEdit.append("hello everyone");
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        // The activity finishes only after the post is accepted, and its result intent then holds
        // the new tid and pid.
        TestSupport.waitFor("post sent", post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        final int tid = shadowOf(post).getResultIntent().getIntExtra("tid", 0);
        assertTrue(shadowOf(post).getResultIntent().getIntExtra("pid", 0) > 0);

        // Passing the result back to MainActivity is what makes the forum reload its first page.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        TestSupport.waitFor("forum page 1 shows the thread", () -> forum.currentList.stream().anyMatch(t -> t.tid == tid));
        ForumAdapter.ForumData.ThreadData t = forum.currentList.stream().filter(x -> x.tid == tid).findFirst().get();
        assertEquals("Posted from the app", t.title);
        assertEquals(12, t.typeId);
        assertEquals(10, t.readPermission);
        // ThreadData exposes no price, so the price is read from the server's own forum list for
        // the new tid.
        JSONArray held = TestSupport.server("GET", "forum.php?mod=forumdisplay&mobile=yes&tsdmapp=1&fid=2").getJSONArray("thread");
        for (int i = 0; i < held.length(); i++)
            if (held.getJSONObject(i).getInt("tid") == tid) assertEquals(5, held.getJSONObject(i).getInt("price"));
    }

    @Test
    public void refusedPostAndFailedLoadOfferARefresh() {
        // Signed out, the stand-in refuses the form
        Intent intent = new Intent(activity, PostActivity.class).putExtra("fid", 2).putExtra("type", 2);
        final PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        final View root = post.getWindow().getDecorView();
        // texts collects every text in the window, so the load error can be found wherever it is
        // shown.
        TestSupport.waitFor("load error", () -> TestSupport.texts(root).contains(post.getString(R.string.post_preload_error)));
        // The PostActivity was built before this sign-in, so the refresh below succeeds only if
        // its reload uses the user that is now current.
        activity.switchToUser(TestSupport.signIn("reader", "reader-pass", 0, ""));
        assertTrue(tapText(root, post.getString(R.string.action_refesh)));
        // A count of 3 shows the category list for fid 2 has loaded, the same as in the new-thread
        // test.
        TestSupport.waitFor("form", () -> post.progressBar.getVisibility() == View.GONE && post.categorySpinner.getCount() == 3);
        // No title is set, so the server refuses the post; the activity stays open and offers a
        // refresh again.
        post.textEdit.setText("a message without a title");
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        TestSupport.waitFor("refusal", () -> TestSupport.texts(root).contains(post.getString(R.string.post_failed)));
        assertFalse(post.isFinishing());
        assertTrue(tapText(root, post.getString(R.string.action_refesh)));
    }

    /** Starts PostActivity with the intent its callers give and sends text */
    static PostActivity send(Intent intent, String title, String text) {
        // Builds the activity straight from the intent; the caller decides the post type through
        // its extras.
        final PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        TestSupport.waitFor("form", () -> post.progressBar.getVisibility() == View.GONE);
        // A null title leaves the title field untouched, which is how replies are sent.
        if (title != null) post.titleEdit.setText(title);
        post.textEdit.setText(text);
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        // Returns only once the activity finishes, so callers can then read its result code and
        // intent.
        TestSupport.waitFor("sent", post::isFinishing);
        return post;
    }

    /** Sends a reply from the PostActivity a thread started; the result goes back to the thread */
    void reply(ShadowActivity.IntentForResult started, String text) {
        PostActivity post = send(started.intent, null, text);
        // Returns the result through the same started intent, so the fragment that asked for it
        // gets the new post.
        shadowOf(activity).receiveResult(started.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
    }

    static String lastPost(ThreadFragment thread) {
        // Content of the last post on the page currently loaded in the thread.
        return thread.data.posts.get(thread.data.posts.size() - 1).content;
    }

    @Test
    public void replyAndQuotedReplyFromAThreadShowOnItsLastPage() {
        activity.switchToUser(TestSupport.signIn("admin", "admin-pass", 0, ""));
        // Thread 6 starts with two posts here, so the plain reply makes three and the quoted reply
        // four.
        final ThreadFragment thread = openThread(6);
        // The floating button starts PostActivity for a result, which the next line captures.
        thread.getView().findViewById(R.id.fab).performClick();
        reply(shadowOf(activity).getNextStartedActivityForResult(), "a plain reply");
        TestSupport.waitFor("the reply", () -> thread.data.posts.size() == 3 && lastPost(thread).contains("a plain reply"));
        assertFalse(lastPost(thread).contains("blockquote"));

        // The popup menu of mika's post (pid 10) starts a quoted reply
        View root = activity.getWindow().getDecorView();
        // Laying out at a large height creates views for every post on the page, so the menu
        // button tagged with pid 10 can be found.
        TestSupport.layout(root, 4000);
        View menuButton = thread.getView().findViewWithTag(10);
        menuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is added as a new window, so the newest view the window manager holds is its
        // list; item 0 starts the quoted reply.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView items = TestSupport.find(windows.get(windows.size() - 1), ListView.class);
        items.performItemClick(items.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, started.intent.getIntExtra("pid", 0));
        reply(started, "a quoted reply");
        TestSupport.waitFor("the quoted reply", () -> thread.data.posts.size() == 4 && lastPost(thread).contains("a quoted reply"));
        // The post's content is passed as the assertion message so a failure shows what was
        // rendered.
        assertTrue(lastPost(thread), lastPost(thread).contains("blockquote") && lastPost(thread).contains("夏目友人帐"));
    }

    /** The thread of the forum with this title, as the stand-in lists it */
    static JSONObject heldThread(int fid, String title) throws Exception {
        // Reads the server's forum list and returns the first thread with exactly this title, or
        // null; callers poll it until the post arrives.
        JSONArray threads = TestSupport.server("GET", "forum.php?mod=forumdisplay&mobile=yes&tsdmapp=1&fid=" + fid).getJSONArray("thread");
        for (int i = 0; i < threads.length(); i++)
            if (threads.getJSONObject(i).getString("title").equals(title)) return threads.getJSONObject(i);
        return null;
    }

    @Test
    public void feedbackFromSettingsIsSentWithTheVersionLines() throws Exception {
        activity.switchToUser(TestSupport.signIn("reader", "reader-pass", 0, ""));
        // Drawer row 4 opens settings, where the "feedback" entry opens PostFragment.
        TestSupport.openDrawerRow(activity, 4);
        TestSupport.tapSetting(activity, "feedback");
        final PostFragment post = (PostFragment) shown(activity);
        // A non-empty formHash marks the end of the form load.
        TestSupport.waitFor("form", () -> !post.formHash.isEmpty());
        EditText title = (EditText) post.getView().findViewById(R.id.postTitle);
        EditText message = (EditText) post.getView().findViewById(R.id.postEdit);
        title.setText("Night mode");
        message.setText("Please add night mode, see www.forum.example");
        // "Please add " has 11 characters, so 11 to 16 selects the word "night" for the bold
        // action.
        message.setSelection(11, 16);
        shadowOf(activity).clickMenuItem(R.id.action_edit_bold);
        // The last 17 characters are the address text at the end of the message, which the url
        // action wraps.
        message.setSelection(message.length() - 17, message.length());
        shadowOf(activity).clickMenuItem(R.id.action_edit_url);
        assertEquals("Please add [b]night[/b] mode, see [url]www.forum.example[/url]", message.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        // The prompt_sent toast is shown only after the server accepts the post.
        TestSupport.waitFor("sent", () -> activity.getString(R.string.prompt_sent).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject thread = heldThread(16, "【客户端反馈】Night mode");
        String held = TestSupport.server("GET", "forum.php?mod=viewthread&mobile=yes&tsdmapp=1&tid=" + thread.getInt("tid"))
                .getJSONArray("postlist").getJSONObject(0).getString("message");
        // The server renders the tags to HTML, bold as strong and url as a link, and the body must
        // also carry the appended block with the version lines.
        assertTrue(held, held.contains("<strong>night</strong>") && held.contains("<a href=\"www.forum.example\"") && held.contains("-----附加信息-----") && held.contains("_APP_VERSION_NAME = "));
    }

    @Test
    public void crashIsStoredListedReportedAndDeleted() throws Exception {
        activity.switchToUser(TestSupport.signIn("reader", "reader-pass", 0, ""));
        // join waits for the thread to die, so its uncaught exception has been handled and logged
        // before the log list is opened and expected to hold one entry.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        crashing.start();
        crashing.join();
        TestSupport.openDrawerRow(activity, 4);
        TestSupport.tapSetting(activity, "log");
        final CrashReportFragment logs = (CrashReportFragment) shown(activity);
        assertEquals(1, logs.lv.getCount());
        // A null view is enough because the click listener works from the position alone.
        logs.lv.performItemClick(null, 0, 0);
        AlertDialog dlg = latestDialog();
        assertTrue(TestSupport.texts(dlg.getWindow().getDecorView()).toString().contains("crash for the report"));
        // The neutral button sends the report; on success the entry's text gains the sent suffix.
        TestSupport.press(dlg, DialogInterface.BUTTON_NEUTRAL);
        TestSupport.waitFor("report sent", () -> shown(activity) == logs && logs.adapter.getItem(0).endsWith(activity.getString(R.string.str_crash_log_sent)));
        JSONObject thread = heldThread(16, "[Client][Android]ErrorReport");
        assertEquals(255, thread.getInt("readperm"));

        // Opening the entry again and pressing the negative button deletes it, which empties the
        // list.
        logs.lv.performItemClick(null, 0, 0);
        TestSupport.press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, logs.lv.getCount());
    }

    ThreadFragment openThread(int tid) {
        // The tid scheme routes to a ThreadFragment; waiting for a filled renderer cache means the
        // posts have been rendered as well as loaded.
        activity.onUriAction(Uri.parse("tid://" + tid));
        final ThreadFragment thread = (ThreadFragment) shown(activity);
        TestSupport.waitFor("thread", () -> thread.data != null && thread.rendererCache.size() > 0);
        return thread;
    }

    /** Opens PostFragment in the container over the current screen and waits for its form */
    void compose(final PostFragment post) {
        // Replaces whatever the container shows, and the assert confirms the switch took effect at
        // once.
        util.switchContent(activity.getSupportFragmentManager(), R.id.container, post);
        assertEquals(post, shown(activity));
        TestSupport.waitFor("form", () -> !post.formHash.isEmpty());
    }

    @Test
    public void aRestoredNewThreadComposerSendsBeforeItsFormLoadsAgain() throws Exception {
        // This test builds its own controller because it needs one to save and restore state.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        activity = first.get();
        activity.switchToUser(TestSupport.signIn("admin", "admin-pass", 0, ""));
        compose(PostFragment.newInstance(3, 0, 0, PostFragment.PostType.NEW_THREAD));
        Bundle saved = new Bundle();
        // The saved bundle holds the open composer, so the restored activity recreates it.
        first.saveInstanceState(saved);
        // The app comes back from its saved state; the composer is sent the moment its view is made
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class);
        // Registered before setup, so the callback runs while the restored fragments make their
        // views; false leaves out child fragments.
        restored.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (!(f instanceof PostFragment)) return;
                ((EditText) v.findViewById(R.id.postTitle)).setText("Sent at once");
                ((EditText) v.findViewById(R.id.postEdit)).setText("text");
                ((PostFragment) f).onMessage("submit");
            }
        }, false);
        activity = restored.setup(saved).get();
        // Success is judged only by the server holding a thread with this title in fid 3.
        TestSupport.waitFor("the thread held", () -> heldThread(3, "Sent at once") != null);
    }

    @Test
    public void quotedReplyWithMentionAndLinksReloadsThePageTheRedirectNames() throws Exception {
        activity.switchToUser(TestSupport.signIn("admin", "admin-pass", 0, ""));
        // The extra argument is the name the reply mentions; pid 14 is the post being quoted.
        final PostFragment post = PostFragment.newInstance(3, 9, 14, PostFragment.PostType.REPLY_POST, "夏目");
        // Opening the thread first puts it under the composer, so the app returns to it after the
        // send.
        final ThreadFragment thread = openThread(9);
        compose(post);
        // The thread starts on page 1, so a later switch to page 2 can only come from the redirect
        // after the send.
        assertEquals(1, thread.currentPage);
        ((EditText) post.getView().findViewById(R.id.postEdit)).setText("see http://img.example/a.png at http://www.example.com/");
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        // 8 posts: the reply is the 3rd on page 2, which the redirect to the last post names
        TestSupport.waitFor("page 2 with the reply", () -> shown(activity) == thread && thread.currentPage == 2
                && thread.data.posts.size() == 3 && lastPost(thread).contains("see"));
        String shownPost = lastPost(thread);
        // The rendered reply has to show the mention link, the quote block, and both bare
        // addresses turned into an image and a link.
        assertTrue(shownPost, shownPost.contains("@夏目</a>") && shownPost.contains("<blockquote>")
                && shownPost.contains("<img src=\"http://img.example/a.png\"")
                && shownPost.contains("<a href=\"http://www.example.com/\""));
    }

    @Test
    public void editLoadsThePostAndReloadsTheThread() throws Exception {
        activity.switchToUser(TestSupport.signIn("admin", "admin-pass", 0, ""));
        // EDIT loads the existing post, so its title and category fill the form before any text is
        // changed.
        final PostFragment post = PostFragment.newInstance(2, 7, 11, PostFragment.PostType.EDIT);
        final ThreadFragment thread = openThread(7);
        compose(post);
        EditText title = (EditText) post.getView().findViewById(R.id.postTitle);
        EditText message = (EditText) post.getView().findViewById(R.id.postEdit);
        assertEquals("资讯：某剧场版定档", title.getText().toString());
        assertEquals("资讯", ((Spinner) post.getView().findViewById(R.id.postCategory)).getSelectedItem());
        message.setText("Release date moved");
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        // Waits for the thread to be shown again with the edited text in its first post.
        TestSupport.waitFor("edited post", () -> shown(activity) == thread && thread.data != null
                && thread.data.posts.get(0).content.contains("Release date moved"));
    }

    /** Sends text from PostFragment; returns once the composer is gone */
    void composeAndSend(final PostFragment post, String text) {
        compose(post);
        ((EditText) post.getView().findViewById(R.id.postEdit)).setText(text);
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        // Waits only until the composer is gone; callers check success through the toast or the
        // server.
        TestSupport.waitFor("sent", () -> shown(activity) != post);
    }

    @Test
    public void floodControlAnswerCountsAsSent() throws Exception {
        activity.switchToUser(TestSupport.signIn("newbie", "newbie-pass", 0, ""));
        // newbie posts one reply first, so the second falls within the flood-control window.
        composeAndSend(PostFragment.newInstance(3, 10, 0, PostFragment.PostType.REPLY_THREAD), "first reply");
        assertEquals(activity.getString(R.string.prompt_sent), ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees only the toast from the second send.
        ShadowToast.reset();
        // Within newbie's 15 s the stand-in answers post_flood_ctrl
        composeAndSend(PostFragment.newInstance(3, 10, 0, PostFragment.PostType.REPLY_THREAD), "second reply");
        assertEquals(activity.getString(R.string.prompt_sent), ShadowToast.getTextOfLatestToast());
        // Only two posts are held, the thread's first and the first reply, so the second reply was
        // reported as sent without being stored.
        assertEquals(2, TestSupport.server("GET", "forum.php?mod=viewthread&mobile=yes&tsdmapp=1&tid=10").getJSONArray("postlist").length());
    }

    @Test
    public void aRefusedCrashReportIsNotMarkedAsSent() {
        activity.switchToUser(TestSupport.signIn("reader", "reader-pass", 0, ""));
        // A stack overflow's trace, too long for one post
        StringBuilder trace = new StringBuilder("_STACK_TRACE = java.lang.StackOverflowError\n");
        for (int i = 0; i < 1024; i++) trace.append("\tat net.belsalin.tut.TextRenderer.render(TextRenderer.java:120)\n");
        LogDB logDb = new LogDB(activity);
        // Writing the log straight into LogDB gives a crash entry without needing a crashing
        // thread.
        LogDB.writeCrashLog(logDb.getWritableDatabase(), 1700000000, trace.toString());
        logDb.close();
        TestSupport.openDrawerRow(activity, 4);
        TestSupport.tapSetting(activity, "log");
        final CrashReportFragment logs = (CrashReportFragment) shown(activity);
        logs.lv.performItemClick(null, 0, 0);
        TestSupport.press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        TestSupport.waitFor("refusal", () -> activity.getString(R.string.post_message_toolong).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, going back leaves the log list shown, and its entry is not marked as
        // sent.
        activity.onBackPressed();
        assertEquals(logs, shown(activity));
        assertFalse(logs.adapter.getItem(0).endsWith(activity.getString(R.string.str_crash_log_sent)));
    }

    /** The forms of the submits later added to queue */
    static List<Map<String, String>> recordSubmits(RequestQueue queue) {
        final List<Map<String, String>> forms = new ArrayList<>();
        // Every request added to the queue fires this listener; only queued events whose URL
        // carries submit=yes are kept, which skips form loads.
        queue.addRequestEventListener((request, event) -> {
            if (event != RequestQueue.RequestEvent.REQUEST_QUEUED || !request.getUrl().contains("submit=yes")) return;
            Map<String, String> form = new HashMap<>();
            form.put("url", request.getUrl());
            try {
                // The body is read as a URL-encoded form; the -1 limit keeps empty values, so
                // "noticeauthor=" maps to "" rather than failing at kv[1].
                for (String pair : new String(request.getBody(), "UTF-8").split("&")) {
                    String[] kv = pair.split("=", -1);
                    // A later duplicate key overwrites the earlier one, and a pair with no "="
                    // throws, which is turned into a failure below.
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            } catch (Exception e) {
                // Turns checked decode errors into an unchecked failure that stops the test.
                throw new AssertionError(e);
            }
            forms.add(form);
        });
        return forms;
    }

    @Test
    public void postFragmentSendsTheFieldsOfEachPostType() {
        activity.switchToUser(TestSupport.signIn("admin", "admin-pass", 0, ""));
        // Attached before any send, so the list holds the three submits in the order they were
        // sent.
        List<Map<String, String>> sent = recordSubmits(activity.mQueue);
        // Sent over the forum, which then reloads its first page
        activity.onUriAction(Uri.parse("http://www.belsalin.net/forum.php?mod=forumdisplay&fid=3"));
        final ForumFragment forum = (ForumFragment) shown(activity);
        TestSupport.waitFor("forum", () -> forum.data != null);
        // The forum is shown under the composer, so after this send it reloads and must list the
        // new thread.
        composeAndSend(PostFragment.newInstance(3, 0, 0, PostFragment.PostType.NEW_THREAD, "", "A thread", "", false, null), "text");
        TestSupport.waitFor("the forum shows it", () -> shown(activity) == forum && forum.currentList.stream().anyMatch(t -> "A thread".equals(t.title)));
        composeAndSend(PostFragment.newInstance(3, 10, 0, PostFragment.PostType.REPLY_THREAD), "text");
        composeAndSend(PostFragment.newInstance(16, 11, 22, PostFragment.PostType.EDIT), "text");
        assertEquals(3, sent.size());
        Map<String, String> thread = sent.get(0), reply = sent.get(1), edit = sent.get(2);
        // fid 3 has no categories: typeid -1
        assertTrue(thread.get("url").contains("fid=3&topicsubmit=yes"));
        assertEquals("A thread", thread.get("subject"));
        assertEquals("-1", thread.get("typeid"));
        // Both notice and signature options are sent on by default.
        assertEquals("1", thread.get("allownoticeauthor"));
        assertEquals("1", thread.get("usesig"));
        // PostFragment sends no read permission for a new thread, unlike PostActivity, which sends
        // one with the value 0.
        assertFalse(thread.containsKey("readperm"));
        assertTrue(reply.get("url").contains("fid=3&tid=10&replysubmit=yes"));
        // A reply to a thread still sends the notice fields, left empty, with reppid and reppost
        // set to 0.
        for (String key : new String[]{"noticeauthor", "noticeauthormsg", "noticetrimstr"}) assertEquals("", reply.get(key));
        assertEquals("0", reply.get("reppid"));
        assertEquals("0", reply.get("reppost"));
        assertFalse(reply.containsKey("subject"));
        // A reply, not the thread's first floor: no category, read permission or price
        assertEquals("16", edit.get("fid"));
        assertEquals("11", edit.get("tid"));
        assertEquals("22", edit.get("pid"));
        assertEquals("", edit.get("subject"));
        assertFalse(edit.containsKey("typeid") || edit.containsKey("readperm") || edit.containsKey("price"));
    }

    @Test
    public void postActivitySendsTheFieldsOfEachPostType() throws Exception {
        activity.switchToUser(TestSupport.signIn("admin", "admin-pass", 0, ""));
        // PostActivity posts through NetworkManager's private queue rather than activity.mQueue,
        // so reflection reaches that queue to watch it.
        Field queue = NetworkManager.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        List<Map<String, String>> sent = recordSubmits((RequestQueue) queue.get(((ApplicationEx) activity.getApplication()).mNetworkManager));
        Intent reply = new Intent(activity, PostActivity.class).putExtra("tid", 10).putExtra("type", 4);
        send(new Intent(activity, PostActivity.class).putExtra("fid", 3).putExtra("type", 2), "A thread", "text");
        send(reply, null, "text");
        // A copy of the reply intent with a pid becomes a quoted reply to post 20.
        send(new Intent(reply).putExtra("pid", 20), null, "text");
        Map<String, String> thread = sent.get(0), plain = sent.get(1), quoted = sent.get(2);
        // fid 3 has no categories: no typeid; read permission and price are always sent
        assertEquals("3", thread.get("fid"));
        assertEquals("A thread", thread.get("subject"));
        assertFalse(thread.containsKey("typeid"));
        assertEquals("0", thread.get("readperm"));
        assertEquals("0", thread.get("price"));
        assertEquals("10", plain.get("tid"));
        // A plain reply from PostActivity omits the quote fields entirely, where PostFragment
        // sends them empty.
        assertFalse(plain.containsKey("noticeauthor") || plain.containsKey("noticetrimstr") || plain.containsKey("reppid"));
        // The quoted reply carries its notice value, the quote text and the quoted pid as reppid.
        assertEquals("q|5|newbie", quoted.get("noticeauthor"));
        assertTrue(quoted.get("noticetrimstr").startsWith("[quote]"));
        assertEquals("20", quoted.get("reppid"));
    }
}
