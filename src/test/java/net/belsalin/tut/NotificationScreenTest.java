/*
 * Tests NotificationFragment as opened from the drawer. A signed-in user sees two conversations
 * and two notices newest first; the first conversation opens in the browser activity with the
 * user's cookies, and a link inside a notice opens its thread. A second test puts items straight
 * into the fragment's list to check how the adapter merges and orders them, and a third checks the
 * error toast when nobody is signed in. start and signIn are also used by
 * BackgroundNotificationTest.
 */
package net.belsalin.tut;

import static net.belsalin.tut.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

/**
 * The notifications screen (drawer row 2): private messages and notices from the stand-in, merged
 * newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreenTest {
    /** MainActivity on a freshly seeded stand-in, once the policies are synced. */
    static MainActivity start(Intent intent) {
        TestSupport.startServer();
        // Reseeding the server gives each caller the same messages and notices whatever earlier
        // tests changed.
        TestSupport.resetServer();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waiting for the policies here means callers need not do it themselves before signing in
        // or opening screens.
        TestSupport.waitForPolicies();
        return a;
    }

    /** Signs in through the app's LoginFragment, captcha included. */
    static void signIn(MainActivity a, String user, String password) {
        final LoginFragment login = LoginFragment.newInstance();
        // LoginFragment is swapped into the container directly, not through the drawer.
        name.galvirex.util.switchContent(a.getSupportFragmentManager(), R.id.container, login);
        // The captcha field can only be filled once the fragment has fetched its captcha and set
        // hasCaptcha.
        TestSupport.waitFor("captcha", () -> login.hasCaptcha);
        login.credInput.setText(user);
        login.passInput.setText(password);
        ((EditText) login.mView.findViewById(R.id.loginCaptchaInput)).setText(System.getProperty("stubserver.captcha"));
        login.login();
        // currentUid stays 0 until sign-in succeeds, so this wait also fails the test if the
        // credentials are refused.
        TestSupport.waitFor("sign-in", () -> a.currentUid != 0);
    }

    static ListView openFromDrawer(MainActivity a) {
        return (ListView) TestSupport.openDrawerRow(a, 2).getView().findViewById(R.id.notificationListView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMessagesAndNoticesNewestFirstAndOpensThem() {
        MainActivity a = start(new Intent());
        signIn(a, "reader", "reader-pass");
        final ListView list = openFromDrawer(a);
        // Two conversations and two notices make four rows once both requests have answered.
        TestSupport.waitFor("notifications", () -> list.getCount() == 4);

        // getView builds the row for a position directly, without the list being laid out.
        View pm = list.getAdapter().getView(0, null, list);
        // The expected timestamp is formatted with the same default-locale date-time format the
        // row uses, so the test holds in any locale.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(1700200000000L)), text(pm, R.id.notificationTimestamp));
        assertEquals("Conversation with admin", text(pm, R.id.notificationTitle));
        assertEquals("admin:欢迎来到论坛，发帖前请阅读版规。", text(pm, R.id.notificationMessage));
        assertEquals("Conversation with mika", text(list.getAdapter().getView(1, null, list), R.id.notificationTitle));
        TextView notice = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.notificationMessage);
        assertEquals("admin 回复了您的帖子 [建议] 希望加入夜间模式", notice.getText().toString());
        assertTrue(text(list.getAdapter().getView(3, null, list), R.id.notificationMessage).contains("求推荐治愈系动画"));

        list.performItemClick(pm, 0, 0);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserAcrivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.belsalin.net/home.php?mod=space&do=pm&subop=view&touid=1&mobile=yes", browser.getStringExtra("url"));
        // The conversation page opens with the user's session
        String page = TestSupport.page(browser.getStringExtra("url"), browser.getStringExtra("cookies"), null);
        assertTrue(page, page.contains("欢迎来到论坛，发帖前请阅读版规。"));

        // The notice text carries URL spans; the second one links to thread 11.
        URLSpan[] links = ((Spanned) notice.getText()).getSpans(0, notice.length(), URLSpan.class);
        links[1].onClick(notice);
        TestSupport.waitFor("the thread", () -> shown(a) instanceof ThreadFragment);
        assertEquals(11, ((ThreadFragment) shown(a)).tid);
    }

    @Test
    public void mergeKeepsNewestFirstAcrossKindsAndCountsRepeatsOnce() {
        MainActivity a = start(new Intent());
        ListView list = openFromDrawer(a);
        NotificationFragment f = (NotificationFragment) shown(a);
        // Both requests must have finished, even signed out, before items are added by hand, or a
        // late answer could change the list.
        TestSupport.waitFor("both parts", () -> f.partStatus.size() == 2);
        // PM and reply items alternate by index: 100 m0, 300 m1, 200 m2, 300 m3, 300 m3. The last
        // two share time and message but differ in kind.
        long[] stamps = {100, 300, 200, 300, 300};
        for (int i = 0; i < stamps.length; i++) {
            NotificationFragment.NotificationItem item = i % 2 == 0 ? f.new PMItem() : f.new ReplyItem();
            item.timestamp = stamps[i];
            item.message = i == 4 ? "m3" : "m" + i;
            f.list.add(item);
        }
        // The merge runs when the adapter is notified, so five added items give four rows: the
        // repeated 300 m3 counts once, and the rest sort newest first.
        f.adapter.notifyDataSetChanged();
        assertEquals(4, list.getCount());
        String order = "";
        for (int i = 0; i < 4; i++)
            order += ((NotificationFragment.NotificationItem) f.adapter.getItem(i)).timestamp + " ";
        assertEquals("300 300 200 100 ", order);
    }

    @Test
    public void signedOutTheScreenSaysTheMessagesFailed() {
        MainActivity a = start(new Intent());
        openFromDrawer(a);
        String expected = a.getString(R.string.multipart_request_failed);
        // With nobody signed in, the message request fails and the screen reports it in a toast.
        TestSupport.waitFor("error toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
