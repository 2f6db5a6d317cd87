/*
 * Checks UsercenterFragment for the signed-in user and for another user, under native graphics,
 * with the server started and reset before each test. centreOf polls the container until it holds
 * a UsercenterFragment whose list has the username row. The test opens its own centre from the
 * drawer and checks the check-in button and that reload restores user_meta in the local database.
 * It then swaps in uid 3's centre and checks the intent each button starts.
 */
package net.belsalin.tut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The user centre (UsercenterFragment): drawer row "me" for the signed-in user, and another
 * user's centre with its buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsercenterTest {
    @Before
    public void reset() {
        TestSupport.startServer();
        TestSupport.resetServer();
    }

    static UsercenterFragment centreOf(MainActivity activity, String username) {
        TestSupport.waitFor("user centre of " + username, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // Both the fragment's type and its list are checked, since the fragment is swapped in
            // and its list filled asynchronously.
            return f instanceof UsercenterFragment && ((UsercenterFragment) f).list.contains("用户名:" + username);
        });
        return (UsercenterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void meShowsOwnProfileAndAnotherUsersCentreItsButtons() {
        MainActivity activity = ProfileTest.startSignedIn("mika", "mika-pass", 1, "sakura");
        // Waits until the group titles are known, so the user group row can show a name.
        TestSupport.waitFor("group titles", () -> MetaManager.idToAdminLevel(3) != -1);
        TestSupport.openDrawerRow(activity, 3);
        UsercenterFragment me = centreOf(activity, "mika");
        assertTrue(me.list.toString(), me.list.contains("用户组:版主") && me.list.contains("昵称:美香"));
        me.getView().findViewById(R.id.checkInBtn).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").contains("dsu_paulsign:sign"));

        SQLiteDatabase db = activity.userDbHelper.getWritableDatabase();
        // Overwrites the nickname locally; reload must fetch it from the server and write it back
        // to user_meta.
        db.execSQL("UPDATE user_meta SET nickname='old' WHERE uid=2;");
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        TestSupport.waitFor("user_meta updated", () -> "美香".equals(UserDB.getStringMeta(db, 2, "nickname")));

        // Replaces the container content with uid 3's centre, outside the drawer.
        name.galvirex.util.switchContent(activity.getSupportFragmentManager(), R.id.container, UsercenterFragment.newInstance(3));
        UsercenterFragment other = centreOf(activity, "reader");
        other.getView().findViewById(R.id.sendPMBtn).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").contains("ac=pm&touid=3"));
        other.getView().findViewById(R.id.searchThreadBtn).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").contains("Kahrpba:search&authorid=3"));
        other.getView().findViewById(R.id.addFriendBtn).performClick();
        // Add-friend is checked through the intent's data string, not a url extra.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("ac=friend&op=add&uid=3"));
        other.getView().findViewById(R.id.openInBrowserBtn).performClick();
        assertEquals("http://www.belsalin.net/home.php?mod=space&uid=3&mobile=yes",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
