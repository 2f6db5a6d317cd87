/*
 * Rates posts end to end against the local forum server, through either RateActivity (opened by an
 * intent carrying tid and pid) or RateFragment (swapped into MainActivity's container). Each test
 * fills in scores and a reason, submits, then checks the result by opening the thread in
 * MainActivity and waiting for the post's rating block. The helpers settle and waitForText poll
 * the shown texts while running the main looper. The helpers pick and texts read views by their
 * ids, so they depend on the rating layouts' row and button ids.
 */
package net.belsalin.tut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import net.belsalin.tut.toolbox.UserAdapter;

import name.galvirex.TSDMProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Rating a post through RateActivity and RateFragment. Each test starts from the stand-in's seed,
 * signed in as reader (uid 3), whose group may give 金钱 0 to 5, 10 a day.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    @Before
    public void start() throws Exception {
        // The server must be up before resetServer, because the reset is itself a request to it.
        TestSupport.startServer();
        // Reloading the seed clears earlier ratings, so the quota test can count down from a full
        // 10.
        TestSupport.resetServer();
        // Asserting the uid ties every later check of "reader" and uid 3 to this sign-in.
        assertEquals(3, TestSupport.signIn("reader", "reader-pass", 0, ""));
    }

    static void settle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, so delayed posts
        // run too, not only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The texts shown under v; with hints, an empty field shows its hint. */
    static String texts(View v) {
        // A hidden view is skipped with all of its children.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // Each text ends with '|', so an assertion can match neighbouring views in order, e.g.
            // "10 left today|0|" is the quota label followed by the value. An empty field with no
            // hint still adds a lone "|".
            sb.append(tv.getText().length() == 0 && tv.getHint() != null ? tv.getHint() : tv.getText()).append('|');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void waitForText(String what, final View v, final String text) {
        TestSupport.waitFor(what, () -> {
            settle();
            // The texts are rebuilt on every poll, so rows that are replaced after a reload are
            // read fresh.
            return texts(v).contains(text);
        });
    }

    static RateActivity openRateActivity(int tid, int pid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateActivity.class).putExtra("tid", tid).putExtra("pid", pid);
        RateActivity activity = Robolectric.buildActivity(RateActivity.class, intent).setup().get();
        // Returns only once the quota label shows, i.e. once the form has arrived.
        waitForText("rating form", activity.ratingList, "left today");
        return activity;
    }

    /** Taps a row, presses the given buttons of the score dialog, then its OK; returns its picker. */
    static NumberPicker pick(RateActivity activity, int row, int... buttons) {
        // row is a child index of the list view, not an adapter position, so that row must be laid
        // out.
        activity.ratingList.getChildAt(row).performClick();
        // The score dialog is taken to be the latest dialog, the one this tap opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int b : buttons) dialog.findViewById(b).performClick();
        // OK writes the picked value back into the row; settle lets the list redraw before callers
        // read it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The picker is read after the dialog closes, so callers can check the range and value the
        // dialog applied.
        return (NumberPicker) dialog.findViewById(R.id.number_picker);
    }

    static RateFragment openRateFragment(MainActivity main, int tid, int pid) {
        name.galvirex.util.switchContent(main.getSupportFragmentManager(), R.id.container, RateFragment.newInstance(tid, pid));
        // Runs the commit at once, so the fragment can be found and its progress dialog is already
        // up.
        main.getSupportFragmentManager().executePendingTransactions();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof TSDMProgressDialog && progress.isShowing());
        RateFragment rate = (RateFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // " left" matches the fragment's "0 to 5, 10 left" label, which differs from the
        // activity's "left today".
        waitForText("rating form", rate.lv, " left");
        // Once the form shows, its progress dialog must be gone.
        assertFalse(progress.isShowing());
        return rate;
    }

    /** Opens the thread and waits for the post's rating block to show text. */
    static void assertThreadShows(MainActivity main, int tid, String... texts) {
        main.onUriAction(Uri.parse("tid://" + tid));
        // Each text is awaited in turn over the whole window, so the order of the texts does not
        // matter.
        for (String text : texts) waitForText("rating block", main.getWindow().getDecorView(), text);
    }

    @Test
    public void rateActivityGivesTheChosenScore() {
        RateActivity activity = openRateActivity(7, 11);
        String row = texts(activity.ratingList);
        // A row reads: credit name, range, today's quota, then the current score of 0.
        assertTrue(row, row.contains("金钱|Range 0 to 5|10 left today|0|"));
        // Max gives 5, the top of the range, because the 10 left today exceed it.
        pick(activity, 0, R.id.btn_rate_max);
        assertTrue(texts(activity.ratingList), texts(activity.ratingList).endsWith("|5|"));
        activity.reasonInput.setText("好图");
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        // Without consecutive rating, a successful submit finishes the activity.
        TestSupport.waitFor("finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result echoes tid and pid so that the caller knows which post was rated.
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra("tid", 0));
        assertEquals(11, shadowOf(activity).getResultIntent().getIntExtra("pid", 0));
        // The block shows the rater, the reason in 「」 and the signed score, which the test gives
        // in one string.
        assertThreadShows(Robolectric.buildActivity(MainActivity.class).setup().get(), 7, "reader 「好图」\n    金钱+5");
    }

    @Test
    public void rateFragmentSendsTheTypedScoreAndGoesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Makes the signed-in reader the account MainActivity uses for its requests.
        main.switchToUser(3);
        RateFragment rate = openRateFragment(main, 10, 20);
        String form = texts(rate.getView());
        assertTrue(form, form.contains("Quota multiplier: 1|金钱|0 to 5, 10 left|"));
        ((EditText) rate.lv.getChildAt(0).findViewById(R.id.itemRateValue)).setText("3");
        ((EditText) rate.getView().findViewById(R.id.rateReason)).setText("谢谢");
        // The submit item is clicked on MainActivity because the fragment's menu is shown in its
        // host.
        shadowOf(main).clickMenuItem(R.id.action_submit);
        TestSupport.waitFor("success", () -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        // After success the container no longer holds the rating form but GroupDisplayFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupDisplayFragment);
        assertThreadShows(main, 10, "reader 「谢谢」\n    金钱+3");
    }

    @Test
    public void eachScreenSendsItsScoresReasonAndNotifyFlag() throws Exception {
        // Reader's cookies are kept before admin signs in and becomes current; they are used later
        // to read reader's notices.
        String readerCookies = UserAdapter.getUserData(3).cookies;
        assertEquals(1, TestSupport.signIn("admin", "admin-pass", 0, ""));
        // RateActivity: only the row picked in the dialog, notify ticked
        RateActivity activity = openRateActivity(6, 9);
        // For admin, this row turns up in the thread as 金钱+10.
        pick(activity, 1, R.id.btn_rate_plus_10);
        activity.reasonInput.setText("A");
        // Only this rating asks for a notice; the fragment's rating below leaves the box unticked.
        activity.sendNotificationCheck.setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        TestSupport.waitFor("finish", activity::isFinishing);
        // RateFragment: every row (a blank one as 0), notify left unticked
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchToUser(1);
        RateFragment rate = openRateFragment(main, 6, 9);
        ((EditText) rate.lv.getChildAt(0).findViewById(R.id.itemRateValue)).setText("-2");
        ((EditText) rate.getView().findViewById(R.id.rateReason)).setText("B");
        shadowOf(main).clickMenuItem(R.id.action_submit);
        TestSupport.waitFor("success", () -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertThreadShows(main, 6, "admin 「A」\n    金钱+10", "admin 「B」\n    威望-2");
        // A GET with reader's cookies, since form is null.
        String notices = TestSupport.page("http://www.belsalin.net/home.php?mod=space&do=notice&mobile=yes&tsdmapp=1", readerCookies, null);
        // Rating A with notify ticked gave reader a notice; rating B gave none.
        assertTrue(notices, notices.contains("金钱 +10 理由: A") && !notices.contains("理由: B"));
    }

    @Test
    public void todaysQuotaClampsTheDialogAndRefusesMore() {
        // stale loads first and keeps showing 10 left while the second screen spends the quota.
        RateActivity stale = openRateActivity(9, 14);
        RateActivity activity = openRateActivity(9, 15);
        // In consecutive mode a success leaves the screen open and reloads its form, which the
        // waits below rely on.
        activity.consecutiveCheck.setChecked(true);
        // Three +1 presses give 3, so 10 - 3 = 7 left.
        pick(activity, 0, R.id.btn_rate_plus_1, R.id.btn_rate_plus_1, R.id.btn_rate_plus_1);
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        waitForText("success", activity.coordinatorLayout, "Rated|");
        waitForText("reloaded form", activity.ratingList, "7 left today");
        // Max is still 5 under 7 left, leaving 7 - 5 = 2.
        pick(activity, 0, R.id.btn_rate_max);
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        waitForText("reloaded form", activity.ratingList, "2 left today");
        // With 2 left, max is clamped: the picker's range becomes 0 to 2 and its value 2.
        NumberPicker picker = pick(activity, 0, R.id.btn_rate_max);
        assertEquals(0, picker.getMinValue());
        assertEquals(2, picker.getMaxValue());
        assertEquals(2, picker.getValue());
        // The first screen still says 10 are left; the server refuses 5
        pick(stale, 0, R.id.btn_rate_max);
        shadowOf(stale).clickMenuItem(R.id.action_ok);
        waitForText("refusal", stale.coordinatorLayout, "Rating failed (thread_rate_ctrl)|Refresh|");
        ArrayList<View> refresh = new ArrayList<>();
        // The Refresh action is found by its label.
        stale.coordinatorLayout.findViewsWithText(refresh, "Refresh", View.FIND_VIEWS_WITH_TEXT);
        refresh.get(0).performClick();
        // Refresh reloads stale's form with the real 2 left.
        waitForText("refreshed form", stale.ratingList, "2 left today");
    }
}
