/*
 * Tests the timeline under Robolectric: each test starts and signs in through the
 * NotificationScreenTest helpers. The first test runs PollService once, checks the notification it
 * posts, then opens TimelineActivity from that notification's content intent and reads rows
 * through its adapter. The second test calls TimelineManager.updateDatabase directly with a
 * listener that records results in order, then reads and clears stored entries by user id and
 * type. The third points the base URL preference at an unreachable host and checks that the
 * refresh ends with the error text.
 */
package net.belsalin.tut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import net.belsalin.tut.toolbox.TimelineManager;
import net.belsalin.tut.toolbox.UserAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline: PollService fetches new entries and notifies; TimelineActivity lists, refreshes,
 * clears and opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * Joins the view type of every item, so "322311" means six rows of types 3, 2, 2, 3, 1, 1.
     */
    static String rows(TimelineActivity t) {
        RecyclerView.Adapter<TimelineActivity.TimelineViewHolder> adapter = t.adapter;
        String s = "";
        for (int i = 0; i < adapter.getItemCount(); i++) s += adapter.getItemViewType(i);
        return s;
    }

    static TimelineActivity.TimelineViewHolder row(TimelineActivity t, int position) {
        // Creates and binds a holder directly, outside RecyclerView layout, so any position can be
        // read without scrolling.
        TimelineActivity.TimelineViewHolder h = t.adapter.createViewHolder(t.timelineView, t.adapter.getItemViewType(position));
        t.adapter.bindViewHolder(h, position);
        return h;
    }

    @Test
    public void pollServiceNotifiesAndTheTimelineListsClearsAndOpensEntries() {
        MainActivity a = NotificationScreenTest.start(new Intent());
        NotificationScreenTest.signIn(a, "reader", "reader-pass");
        UserAdapter.setCurrentUser(0);
        // Runs the service's intent once; the notification arrives asynchronously and is awaited
        // next.
        Robolectric.buildIntentService(PollService.class, new Intent(a, PollService.class)).create().handleIntent();
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor("notification", () -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        // The text joins the unread count with the newest entry's description.
        assertEquals("7 unread: 新版客户端发布: 1.1.0 版加入夜间模式。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Opening the timeline from the notification's saved intent cancels notification 1 and
        // stores an unreadCount of 0; the -1 default makes a missing key fail.
        TimelineActivity t = Robolectric.buildActivity(TimelineActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(0, t.getPreferences(0).getInt("unreadCount", -1));
        assertEquals("322311", rows(t));
        TimelineActivity.TimelineViewHolder pm = row(t, 1);
        assertEquals("Private message", pm.category.getText().toString());
        assertEquals("admin to you: 欢迎来到论坛，发帖前请阅读版规。", pm.content.getText().toString());
        // Tapping a private message opens the browser on the conversation with uid 1.
        pm.content.performClick();
        assertTrue(shadowOf(t).getNextStartedActivity().getStringExtra("url").endsWith("subop=view&touid=1"));
        TextView notice = row(t, 4).content;
        ((Spanned) notice.getText()).getSpans(0, notice.length(), URLSpan.class)[0].onClick(notice);
        Intent view = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MainActivity.class.getName(), view.getComponent().getClassName());

        shadowOf(t).clickMenuItem(R.id.action_clear);
        // Picking item 1 and confirming clears the type-2 rows, so "322311" becomes "3311".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("3311", rows(t));
    }

    @Test
    public void parseStoresEachKindKeepsTheTimestampWhenNothingIsNewAndClearsByKind() {
        MainActivity a = NotificationScreenTest.start(new Intent());
        NotificationScreenTest.signIn(a, "reader", "reader-pass");
        // Success strings and error codes are collected in call order, which the indexed asserts
        // below rely on.
        final List<Object> got = new ArrayList<>();
        TimelineManager.DatabaseUpdateListener listener = new TimelineManager.DatabaseUpdateListener() {
            @Override
            public void onSuccess(long latestTimestamp, int newItems, String description) {
                got.add(latestTimestamp + " " + newItems + " " + description);
            }

            @Override
            public void onError(String errorCode) {
                got.add(errorCode);
            }
        };
        String cookies = net.belsalin.tut.toolbox.UserAdapter.getCurrentUserData().cookies;
        ApplicationEx app = (ApplicationEx) a.getApplication();
        // reader has read the first announcement
        TestSupport.page("http://www.belsalin.net/home.php?mod=space&do=pm&subop=viewg&pmid=1", cookies, null);
        // User 3 since timestamp 1 gets 7 new entries; asking again since the returned latest
        // timestamp gives 0 new, a null description and the same timestamp.
        TimelineManager.updateDatabase(app.mNetworkManager, 3, cookies, 1, listener);
        TestSupport.waitFor("first update", () -> got.size() == 1);
        TimelineManager.updateDatabase(app.mNetworkManager, 3, cookies, 1700250000L, listener);
        TestSupport.waitFor("second update", () -> got.size() == 2);
        assertEquals("1700250000 7 新版客户端发布: 1.1.0 版加入夜间模式。", got.get(0));
        assertEquals("1700250000 0 null", got.get(1));

        String kinds = "";
        for (TimelineManager.TimelineData d : TimelineManager.getData(3))
            kinds += d.type + (d.type == TimelineManager.TYPE_PRIVATE_MESSAGE ? "/" + d.param1 + d.param2 + d.status
                    : d.type == TimelineManager.TYPE_PUBLIC_MESSAGE ? "/" + d.param1 + d.status : "") + " ";
        assertEquals("1 1 2/2mika3 2/1admin0 3/11 3/20 ", kinds);
        TimelineManager.clear(3, TimelineManager.TYPE_NOTIFICATION);
        // Clearing the two notifications leaves 4 of the 6 entries; type 0 then clears all of
        // them.
        assertEquals(4, TimelineManager.getData(3).size());
        TimelineManager.clear(3, 0);
        assertEquals(0, TimelineManager.getData(3).size());
        // The server's refusal reaches the listener with its own code
        TimelineManager.updateDatabase(app.mNetworkManager, 3, "", 1, listener);
        TestSupport.waitFor("refusal", () -> got.size() == 3);
        assertEquals("to_login", got.get(2));
    }

    @Test
    public void aNetworkErrorEndsTheRefreshWithTimelineError() {
        MainActivity a = NotificationScreenTest.start(new Intent());
        NotificationScreenTest.signIn(a, "reader", "reader-pass");
        // commit writes synchronously, so the activity built next already reads the unreachable
        // base URL.
        a.getSharedPreferences("policies", Context.MODE_PRIVATE).edit().putString("baseUrl", "http://unreachable.invalid/").commit();
        final TimelineActivity t = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        shadowOf(t).clickMenuItem(R.id.action_refresh);
        // The error text is read only after the swipe refresh has stopped.
        TestSupport.waitFor("refresh to end", () -> !t.srl.isRefreshing());
        List<String> texts = TestSupport.texts(t.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(t.getString(R.string.timeline_error)));
    }
}
