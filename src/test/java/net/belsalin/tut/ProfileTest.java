/*
 * Tests a user's profile under Robolectric against the local server: ProfileFragment opened from
 * uid, username and own-profile URIs, with its rows, menu actions, message button and error
 * snackbars. Other tests cover what viewing a profile stores about saved users in UserAdapter, and
 * call ProfileAdapter.getProfileByUid and the MetaAdapter and MetaManager group lookups directly.
 * Answers arrive asynchronously, so the tests poll with TestSupport.waitFor. profileShown waits
 * until the container holds a ProfileFragment whose data carries the expected username, then lays
 * out its list so that value() can read row view holders.
 */
package net.belsalin.tut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.belsalin.tut.toolbox.ErrorCodes;
import net.belsalin.tut.toolbox.MetaAdapter;
import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.ProfileAdapter;
import net.belsalin.tut.toolbox.UserAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * A user's profile (ProfileFragment) from its starts, what viewing one stores for saved users,
 * and the profile parse and group lookups it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    @Before
    public void reset() {
        // Restarts and resets the server before each test, so data stored by a previous test does
        // not leak in.
        TestSupport.startServer();
        TestSupport.resetServer();
    }

    /** Starts the app and signs in through UserAdapter.login, as LoginActivity does. */
    static MainActivity startSignedIn(String username, String password, int question, String answer) {
        TestSupport.startServer();
        // Builds a new MainActivity on each call; the sign-in is switched in after setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchToUser(TestSupport.signIn(username, password, question, answer));
        return activity;
    }

    static ProfileFragment profileShown(MainActivity activity, String username) {
        TestSupport.waitFor("profile of " + username, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // Checking the username means an earlier profile still in the container, or stale
            // data, does not satisfy the wait.
            return f instanceof ProfileFragment && ((ProfileFragment) f).profileData != null
                    && ((ProfileFragment) f).profileData.username.equals(username);
        });
        ProfileFragment f = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // A tall layout binds every row, so findViewHolderForAdapterPosition returns a holder for
        // each of them.
        TestSupport.layout(f.list, 4000);
        return f;
    }

    static TextView value(ProfileFragment f, int row) {
        // Row is an adapter position; a row that has not been laid out has no holder, and this
        // line then throws.
        return (TextView) f.list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_profile_item_value);
    }

    static View findText(View v, String text) {
        // Compares the whole text exactly and, unlike tapText, does not require the view to be
        // shown; returns the first depth-first match or null.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void profileOpensFromUidLinkAndCoupleRow() {
        MainActivity activity = startSignedIn("reader", "reader-pass", 0, "");
        // The group row shows a name and color only once the meta for group 3 is loaded.
        TestSupport.waitFor("group meta", () -> MetaAdapter.getGroupData(3) != null);
        activity.onUriAction(Uri.parse("uid://2"));
        ProfileFragment f = profileShown(activity, "mika");
        // The expanded name starts where the avatar ends
        TestSupport.layout(f.getView(), 800);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.avatarView.getTranslationX() > 0);
        // The avatar is shifted right, yet its right edge stays at or before the start margin of
        // the expanded title.
        assertTrue(f.avatarView.getTranslationX() + f.avatarView.getWidth() <= f.ctlView.getExpandedTitleMarginStart());
        TestSupport.layout(f.list, 4000);
        assertEquals("2", value(f, 0).getText().toString());
        assertEquals("美香", value(f, 1).getText().toString());
        assertEquals("版主", value(f, 3).getText().toString());
        assertEquals(Color.parseColor("#008000"), value(f, 3).getCurrentTextColor());
        // Credit rows start at position 10, so after one is appended the last credit sits at 9
        // plus the list size.
        assertEquals("8", value(f, 10).getText().toString());
        f.profileData.extCredits.add("300");
        f.adapter.notifyDataSetChanged();
        TestSupport.layout(f.list, 4000);
        assertEquals("300", value(f, 9 + f.profileData.extCredits.size()).getText().toString());
        // Marking the data as stale forces profileShown to wait for the refresh rather than pass
        // at once.
        f.profileData.username = "stale";
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        profileShown(activity, "mika");
        TestSupport.waitFor("message button", () -> f.fab.getVisibility() == View.VISIBLE);
        assertTrue(f.avatarBlurView.getDrawable() instanceof BitmapDrawable);
        f.fab.performClick();
        // The message button opens a browser activity at the private-message page for uid 2, with
        // the cookies of the signed-in user 3.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertTrue(browser.getStringExtra("url"), browser.getStringExtra("url").endsWith("home.php?mod=spacecp&ac=pm&touid=2"));
        assertEquals(UserAdapter.getUserData(3).cookies, browser.getStringExtra("cookies"));
        // Row 7 is the couple row; tapping it opens that user's profile.
        value(f, 7).performClick();
        ProfileFragment couple = profileShown(activity, "夏目");
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("夏目", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        couple.avatarView.performClick();
        // Commits the pending switch so the container holds the image viewer before it is checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ImageViewerFragment);
        activity.onUriAction(Uri.parse("uid://3"));
        ProfileFragment own = profileShown(activity, "reader");
        TestSupport.waitFor("avatar of own profile", () -> own.avatar != null);
        // On your own profile the message button stays hidden.
        assertEquals(View.GONE, own.fab.getVisibility());
    }

    @Test
    public void signedOutOwnProfileOffersSignInAndOtherErrorsRefresh() {
        TestSupport.startServer();
        // No user is signed in, so the own-profile URI ends in the sign-in snackbar.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestSupport.waitForPolicies();
        activity.onUriAction(Uri.parse("home.php?mod=space&do=profile"));
        TestSupport.waitFor("sign-in snackbar", () -> findText(root, activity.getString(R.string.profile_login_requried)) != null);
        findText(root, activity.getString(R.string.action_sign_in)).performClick();
        // The sign-in action opens UsersActivity.
        assertEquals(UsersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onUriAction(Uri.parse("username://nobody"));
        TestSupport.waitFor("error snackbar", () -> findText(root, activity.getString(R.string.profile_error)) != null);
        ProfileFragment failed = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Retry reloads by the fragment's username field, so changing it to an existing user turns
        // the failed load into a shown profile.
        failed.username = "mika";
        TextView retry = (TextView) failed.getView().findViewById(R.id.snackbar_action);
        assertEquals(activity.getString(R.string.action_refesh), retry.getText().toString());
        retry.performClick();
        profileShown(activity, "mika");
    }

    @Test
    public void viewingAProfileStoresWhatItLearnedOfASavedUser() {
        MainActivity activity = startSignedIn("reader", "reader-pass", 0, "");
        // User 3 is saved without a username until one of its profiles is viewed.
        assertNull(UserAdapter.getUserData(3).username);
        activity.onUriAction(Uri.parse("uid://2"));
        profileShown(activity, "mika");
        activity.onUriAction(Uri.parse("username://reader"));
        profileShown(activity, "reader");
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        List<String> texts = TestSupport.texts(users.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("reader"));
        // Viewing uid 2 does not add that user to the saved users.
        assertFalse(UserAdapter.isUserExist(2));
    }

    @Test
    public void profileParseReadsAFullAnswerAndTheSignedOutError() {
        TestSupport.startServer();
        NetworkManager nm = ((ApplicationEx) RuntimeEnvironment.getApplication()).mNetworkManager;
        // Slot 0 receives the data and slot 1 the error code, so each wait checks its own slot.
        final Object[] got = new Object[2];
        ProfileAdapter.ProfileListener listener = new ProfileAdapter.ProfileListener() {
            @Override
            public void onData(ProfileAdapter.ProfileData data) {
                got[0] = data;
            }

            @Override
            public void onError(String errorCode) {
                got[1] = errorCode;
            }
        };
        ProfileAdapter.getProfileByUid(nm, null, 4, listener);
        TestSupport.waitFor("profile answer", () -> got[0] != null);
        ProfileAdapter.ProfileData d = (ProfileAdapter.ProfileData) got[0];
        assertEquals("夏目", d.username);
        assertEquals("<Natsume>", d.nickname);
        assertEquals(2, d.coupleUid);
        assertEquals("mika", d.coupleName);
        // Comparing whole minutes allows the parsed registration time to differ by seconds.
        assertEquals(1550000000L / 60, d.regDate / 60);
        assertEquals("[威望:2, 金钱:300, 贡献:0, 人气:1, 活跃:0]", d.extCredits.toString());
        // uid 0 with no one signed in gives the login status error rather than data.
        ProfileAdapter.getProfileByUid(nm, null, 0, listener);
        TestSupport.waitFor("signed-out answer", () -> got[1] != null);
        assertEquals(ErrorCodes.LoginStatusError, got[1]);
    }

    @Test
    public void groupLookupsOfBothMetaStores() {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until both stores hold group 3; idToAdminLevel returns -1 before that.
        TestSupport.waitFor("both meta syncs", () -> MetaAdapter.getGroupData(3) != null && MetaManager.idToAdminLevel(3) != -1);
        // The next start opens both stores again, now holding what the first one stored.
        activity.getApplication().onCreate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MetaAdapter.UserGroupData moderator = MetaAdapter.getGroupData(3);
        assertEquals("版主", moderator.name);
        assertEquals("#008000", moderator.color);
        assertEquals(3, moderator.adminGroupId);
        // Unknown ids and 0 return null from MetaAdapter.
        assertNull(MetaAdapter.getGroupData(99));
        assertNull(MetaAdapter.getGroupData(0));
        assertEquals("版主", MetaManager.idToTitle(3));
        // MetaManager gives the color without the leading "#" that MetaAdapter keeps.
        assertEquals("008000", MetaManager.idToTitleColorHex(3));
        assertEquals(1, MetaManager.idToAdminLevel(3));
        assertEquals(0, MetaManager.idToAdminLevel(11));
        // An unknown id falls back to "ID:" followed by the id, while 0 gives the not-available
        // string.
        assertEquals("ID:99", MetaManager.idToTitle(99));
        assertEquals(activity.getString(R.string.str_meta_not_available), MetaManager.idToTitle(0));
    }
}
