/*
 * Drives the account flows under Robolectric and checks that MainActivity's SQLite user store
 * (userDbHelper) and the static UserAdapter always agree on the current uid and its cookies. Most
 * tests call start() first, which brings up the server through TestSupport and then MainActivity.
 * The helpers below click menu items, dialogs and list rows, and poll with TestSupport.waitFor
 * until the asynchronous work shows up on screen. Pausing and resuming the MainActivity controller
 * is how a test makes MainActivity take up changes made on the other screens. The last tests call
 * UserAdapter.login through TestSupport and UserDB's static reads and writes directly.
 */
package net.belsalin.tut;

import static net.belsalin.tut.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import name.galvirex.RequestEx;

import net.belsalin.tut.toolbox.ErrorCodes;
import net.belsalin.tut.toolbox.UserAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Accounts: signing in from the drawer (LoginFragment) and from the new screens (UsersActivity,
 * LoginActivity), QQ sign-in through BrowserFragment, switching and removing users, one current
 * user for both halves of the app; then UserAdapter.login's answers, UserDB's reads and the
 * cookies across both stores.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {
    /**
     * Controller of the MainActivity built by start(), and null until then. Tests pause and resume
     * it to put the activity through the lifecycle steps on which it re-reads the current user.
     */
    ActivityController<MainActivity> mc;
    MainActivity activity;

    /**
     * The order matters. The server must run before setup() so the activity's first requests reach
     * it, and waitForPolicies holds the test until the policies are in place.
     */
    void start() {
        TestSupport.startServer();
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        activity = mc.get();
        TestSupport.waitForPolicies();
    }

    /**
     * The cast also works as an assertion: it throws ClassCastException if the avatar click led to
     * any fragment other than the account list.
     */
    UserMgmtFragment openAccounts() {
        activity.findViewById(R.id.navigationUserAvatar).performClick();
        return (UserMgmtFragment) shown(activity);
    }

    /**
     * item is the index in the chooser dialog that the add action opens. The tests use 0 for the
     * form that shows LoginFragment and 1 for the one that shows BrowserFragment.
     */
    void addAccountBy(int item) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * The view with that id must be a TextView in a's current layout, or the lookup or cast
     * throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The name in the drawer header, as the user sees it on opening the drawer. */
    static String drawerName(MainActivity a) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return text(a, R.id.navigationDrawerUsername);
    }

    /**
     * Only the latest toast counts, so an earlier toast with the same text is not matched. With no
     * toast shown at all, equals on a null argument gives false.
     */
    static boolean toastIs(int id) {
        return RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    static String cookiesOf(String name, String password) {
        // Credential type 0 with no security question and a null captcha. A successful answer has
        // the form uid:cookies, so everything after the first colon is returned; "3:tsdm_auth=x"
        // yields "tsdm_auth=x".
        String answer = TestSupport.login(0, name, password, 0, "", null);
        // The answer doubles as the failure message, so a refused sign-in reports the error code
        // it got.
        assertTrue(answer, answer.contains(":tsdm_auth="));
        return answer.substring(answer.indexOf(':') + 1);
    }

    /** Clicks sign in, answers LoginActivity's captcha dialog once its image is there. */
    static void submitWithCaptcha(LoginActivity login, String captcha) {
        login.findViewById(R.id.button_sign_in).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens before its captcha image has loaded, so the test waits for the drawable
        // before typing. A null captcha means the right one, read from a system property; any
        // other value is typed as given, such as "0000" to get a wrong-captcha answer.
        TestSupport.waitFor("captcha image", () -> ((ImageView) dialog.findViewById(R.id.iv_captcha)).getDrawable() != null);
        ((EditText) dialog.findViewById(R.id.edit_captcha)).setText(captcha == null ? System.getProperty("stubserver.captcha") : captcha);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * credType is a spinner position, named by LoginActivity's CRED_ constants. The text fields
     * are reached through their TextInputLayout wrappers.
     */
    static void fill(LoginActivity login, int credType, String cred, String password) {
        ((Spinner) login.findViewById(R.id.spin_credential_type)).setSelection(credType);
        ((TextInputLayout) login.findViewById(R.id.holder_credential)).getEditText().setText(cred);
        ((TextInputLayout) login.findViewById(R.id.holder_password)).getEditText().setText(password);
    }

    /**
     * Null when the field shows no error, so callers can test for null or compare with a string
     * directly.
     */
    static String error(LoginActivity login, int id) {
        CharSequence e = ((TextInputLayout) login.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * False when no dialog has been shown. String.valueOf turns a null message into "null", which
     * does not match the resource text.
     */
    static boolean dialogSays(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && RuntimeEnvironment.getApplication().getString(id).equals(String.valueOf(shadowOf(d).getMessage()));
    }

    /** The texts of UsersActivity's rows, laid out as the screen shows them. */
    static List<String> rows(UsersActivity users) {
        // A RecyclerView has no row views to read until it has been laid out, so it is laid out at
        // 800 first.
        TestSupport.layout(users.mList, 800);
        return TestSupport.texts(users.mList);
    }

    @Test
    public void signInFromTheDrawer() {
        start();
        // Background notifications are turned on before signing in so that the sign-in starts
        // NotificationService, which is checked below.
        activity.getPrefs().edit().putBoolean("enableBackgroundNotification", true).commit();
        openAccounts();
        addAccountBy(0);
        final LoginFragment login = (LoginFragment) shown(activity);
        // The captcha row is only shown once LoginFragment has fetched a captcha, so the test
        // polls hasCaptcha.
        TestSupport.waitFor("captcha", () -> login.hasCaptcha);
        assertEquals(View.VISIBLE, login.mView.findViewById(R.id.loginCaptchaLayout).getVisibility());
        // Position 2 is the credential type that takes the e-mail address typed next;
        // userAdapterLoginAnswersEachCode passes an address with the same type.
        login.credentialSp.setSelection(2);
        login.credInput.setText("reader@forum.example");
        // There is no password yet, so the form is refused locally. The input-error toast is there
        // at once, with no need to wait.
        shadowOf(activity).clickMenuItem(R.id.action_login);
        assertTrue(toastIs(R.string.prompt_input_error));
        login.passInput.setText("wrong");
        ((EditText) login.mView.findViewById(R.id.loginCaptchaInput)).setText(System.getProperty("stubserver.captcha"));
        shadowOf(activity).clickMenuItem(R.id.action_login);
        // A wrong password with the right captcha reaches the server, and its refusal comes back
        // as the login_invalid toast.
        TestSupport.waitFor("the server's refusal as text", () -> toastIs(R.string.login_invalid));

        login.passInput.setText("reader-pass");
        shadowOf(activity).clickMenuItem(R.id.action_login);
        // The uid changes before the user meta arrives. Waiting on the credit line as well keeps
        // the checks from reading a header that is only half updated.
        TestSupport.waitFor("drawer header after fetchUserMeta",
                () -> activity.currentUid == 3 && text(activity, R.id.navigationDrawerUserExp).matches("Credit: \\d+"));
        assertEquals("reader", text(activity, R.id.navigationDrawerUsername));
        assertEquals("注册会员", text(activity, R.id.navigationDrawerUserTitle));
        // After a successful sign-in the account list is shown again, now holding just this
        // account.
        UserMgmtFragment accounts = (UserMgmtFragment) shown(activity);
        assertEquals(1, accounts.list.size());
        assertEquals("reader", accounts.list.get(0).get("username"));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        // The service receives the activity's cookie map as a serializable extra, so this equality
        // means it polls as the signed-in user.
        assertEquals(activity.cookieStorage, service.getSerializableExtra("cookieStorage"));

        // The new half acts as the same user: the own profile
        assertEquals(3, UserAdapter.getCurrentUser());
        // The own-profile URI has to load a profile whose username is this account's, which shows
        // the profile screen uses the same current user.
        activity.onUriAction(Uri.parse("home.php?mod=space&do=profile"));
        TestSupport.waitFor("own profile", () -> shown(activity) instanceof ProfileFragment
                && ((ProfileFragment) shown(activity)).profileData != null && "reader".equals(((ProfileFragment) shown(activity)).profileData.username));

        // A second account by uid with its security question
        openAccounts();
        addAccountBy(0);
        final LoginFragment second = (LoginFragment) shown(activity);
        TestSupport.waitFor("captcha", () -> second.hasCaptcha);
        // Type 1 takes a uid, here 2. Validation position 1 picks a security question, and
        // answerInput holds its answer.
        second.credentialSp.setSelection(1);
        second.credInput.setText("2");
        second.passInput.setText("mika-pass");
        second.validationSp.setSelection(1);
        second.answerInput.setText("sakura");
        ((EditText) second.mView.findViewById(R.id.loginCaptchaInput)).setText(System.getProperty("stubserver.captcha"));
        shadowOf(activity).clickMenuItem(R.id.action_login);
        // The title comes with the meta fetch, so waiting on it as well as on the uid makes sure
        // the header is complete.
        TestSupport.waitFor("drawer header of the second account",
                () -> activity.currentUid == 2 && "版主".equals(text(activity, R.id.navigationDrawerUserTitle)));
        assertEquals("mika", text(activity, R.id.navigationDrawerUsername));
    }

    @Test
    public void signInFromTheNewScreens() {
        start();
        // MainActivity is paused while the other screens are in front. Resuming it later is what
        // makes it take up their changes.
        mc.pause();
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class, new Intent(activity, UsersActivity.class)).setup().get();
        shadowOf(users).clickMenuItem(R.id.action_add);
        // The add action starts LoginActivity for a result. The recorded intent is used to build
        // LoginActivity and, later, to route its result back to UsersActivity.
        ShadowActivity.IntentForResult started = shadowOf(users).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        // The form is invalid on purpose: CRED_UID with a value that is not a uid, an empty
        // password, and a question chosen with no answer. All three fields are marked in one
        // click.
        fill(login, LoginActivity.CRED_UID, "reader", "");
        ((Spinner) login.findViewById(R.id.spin_validation_type)).setSelection(1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.button_sign_in).performClick();
        assertEquals(login.getString(R.string.login_invalid_credential), error(login, R.id.holder_credential));
        assertEquals(login.getString(R.string.login_field_required), error(login, R.id.holder_password));
        assertEquals(login.getString(R.string.login_field_required), error(login, R.id.holder_answer));
        // Local validation fails before any captcha dialog opens, so the latest dialog is still
        // the one from before the click.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        ((Spinner) login.findViewById(R.id.spin_validation_type)).setSelection(0);
        fill(login, LoginActivity.CRED_USERNAME, "reader", "reader-pass");
        submitWithCaptcha(login, null);
        // LoginActivity finishes itself after a successful sign-in, which is the signal the test
        // waits for.
        TestSupport.waitFor("signed in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The activities are built separately, so LoginActivity's result is handed to
        // UsersActivity explicitly.
        shadowOf(users).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        TestSupport.waitFor("account listed with its name", () -> rows(users).contains("reader"));

        // A second account with its security question
        shadowOf(users).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult again = shadowOf(users).getNextStartedActivityForResult();
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class, again.intent).setup().get();
        fill(second, LoginActivity.CRED_USERNAME, "夏目", "natsume-pass");
        ((Spinner) second.findViewById(R.id.spin_validation_type)).setSelection(3);
        ((TextInputLayout) second.findViewById(R.id.holder_answer)).getEditText().setText("东京");
        submitWithCaptcha(second, null);
        TestSupport.waitFor("signed in", second::isFinishing);
        shadowOf(users).receiveResult(again.intent, Activity.RESULT_OK, shadowOf(second).getResultIntent());
        TestSupport.waitFor("both accounts listed", () -> rows(users).containsAll(List.of("reader", "夏目")));
        // Child 0 is the first row laid out by rows(). On this screen a row shows both the remove
        // button and the current-user indicator.
        View newRow = users.mList.getChildAt(0);
        assertEquals(View.VISIBLE, newRow.findViewById(R.id.button_remove).getVisibility());
        assertEquals(View.VISIBLE, newRow.findViewById(R.id.rb_user_item_indicator).getVisibility());

        // The old half follows when the app comes back: both accounts in its list, either one a tap away
        users.finish();
        mc.resume();
        // Uid 4 is the account that signed in last, so MainActivity takes the most recent sign-in
        // as current when it resumes.
        TestSupport.waitFor("drawer", () -> activity.currentUid == 4 && "夏目".equals(text(activity, R.id.navigationDrawerUsername)));
        UserMgmtFragment accounts = openAccounts();
        ListView lv = accounts.lv;
        // The order of MainActivity's list is not fixed here, so each account's index is found by
        // its username.
        int reader = accounts.list.get(0).get("username").equals("reader") ? 0 : 1;
        assertEquals("夏目", accounts.list.get(1 - reader).get("username"));
        // getView builds the row for that position directly, so no layout pass is needed to
        // inspect it.
        View oldRow = lv.getAdapter().getView(reader, null, lv);
        // Unlike the rows checked on UsersActivity above, the rows of this list hide the remove
        // button and the indicator.
        assertEquals(View.GONE, oldRow.findViewById(R.id.button_remove).getVisibility());
        assertEquals(View.GONE, oldRow.findViewById(R.id.rb_user_item_indicator).getVisibility());
        // The item click runs synchronously: the current user, the cookie map and the drawer are
        // all updated by the time it returns.
        lv.performItemClick(oldRow, reader, reader);
        assertEquals(3, UserAdapter.getCurrentUser());
        assertEquals(RequestEx.cookieStrToMap(UserAdapter.getUserData(3).cookies), activity.cookieStorage);
        assertEquals("reader", text(activity, R.id.navigationDrawerUsername));

        // and at the next start
        UserAdapter.setCurrentUser(0);
        // UserAdapter's current user was just set to 0, yet a fresh MainActivity still comes up as
        // uid 3 and writes 3 back to UserAdapter.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, next.currentUid);
        assertEquals(3, UserAdapter.getCurrentUser());
        assertEquals("reader", drawerName(next));
    }

    @Test
    public void newScreensShowEachRefusal() {
        start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(activity, LoginActivity.class)).setup().get();
        // The server refuses this name's password on every try.
        fill(login, LoginActivity.CRED_USERNAME, "ghost3", "wrong");
        // A wrong captcha is answered with a dialog, not with a field error.
        submitWithCaptcha(login, "0000");
        TestSupport.waitFor("wrong captcha dialog", () -> dialogSays(R.string.login_captcha_error));
        // With the right captcha the failure moves to the password field.
        submitWithCaptcha(login, null);
        TestSupport.waitFor("password marked", () -> login.getString(R.string.login_password_incorrect).equals(error(login, R.id.holder_password)));
        // Without the captcha policy the next tries go straight out, until the stand-in strikes.
        activity.getSharedPreferences("policies", 0).edit().putString("captchaEnabled", "0").commit();
        // With the captcha policy off, each click is sent straight away with no dialog. Together
        // with the try above that makes five wrong passwords, and the sixth click brings the
        // temporary-ban dialog, the same count userAdapterLoginAnswersEachCode checks.
        for (int i = 0; i < 4; i++) {
            login.findViewById(R.id.button_sign_in).performClick();
            TestSupport.waitFor("password marked", () -> error(login, R.id.holder_password) != null);
        }
        login.findViewById(R.id.button_sign_in).performClick();
        TestSupport.waitFor("strike dialog", () -> dialogSays(R.string.login_temporarily_banned));
    }

    @Test
    public void switchingAndRemovingReachBothHalves() {
        start();
        // Two accounts signed in as LoginActivity does, each taken up when the app comes back
        for (String[] u : new String[][]{{"2", "mika"}, {"3", "reader"}}) {
            // Uid 2 signs in with question 1 and its answer, and uid 3 with no question (0); each
            // password is the name plus "-pass". The pause and resume after each sign-in make
            // MainActivity take up the new current user, so the drawer name is the wait condition.
            TestSupport.signIn(u[1], u[1] + "-pass", u[0].equals("2") ? 1 : 0, "sakura");
            mc.pause();
            mc.resume();
            TestSupport.waitFor("drawer", () -> u[1].equals(text(activity, R.id.navigationDrawerUsername)));
        }
        UserMgmtFragment accounts = openAccounts();
        assertEquals(2, accounts.list.size());
        // The list order is not assumed, so the index of uid 2 is looked up.
        int mika = accounts.list.get(0).get("uid").equals("2") ? 0 : 1;
        ListView lv = accounts.lv;
        // Notifications are turned on and earlier service records cleared, so the next started
        // service is the one this switch starts.
        activity.getPrefs().edit().putBoolean("enableBackgroundNotification", true).commit();
        ShadowApplication app = shadowOf(activity.getApplication());
        app.clearStartedServices();
        lv.performItemClick(lv.getAdapter().getView(mika, null, lv), mika, mika);
        assertEquals(2, activity.currentUid);
        assertEquals(2, UserAdapter.getCurrentUser());
        assertEquals("mika", text(activity, R.id.navigationDrawerUsername));
        // The background notifications now poll with mika's cookies
        assertEquals(RequestEx.cookieStrToMap(UserAdapter.getUserData(2).cookies),
                app.getNextStartedService().getSerializableExtra("cookieStorage"));
        while (app.getNextStoppedService() != null) ;

        // Removing: answering "no" keeps the account; "yes" forgets it in both stores
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        // The negative button keeps both accounts. The positive one then removes the current
        // account, uid 2: it shows the logout toast and sets both stores to uid 0.
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, accounts.list.size());
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(toastIs(R.string.prompt_logout));
        assertEquals(1, accounts.list.size());
        assertFalse(UserAdapter.isUserExist(2));
        assertEquals(0, activity.currentUid);
        assertEquals(0, UserAdapter.getCurrentUser());
        // The stopped-service queue was drained after the switch, so this entry comes from the
        // removal.
        assertEquals(NotificationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        // UsersActivity: a tap switches, the remove button forgets; the old half follows
        mc.pause();
        // UsersActivity is built without an intent. Idling the main looper lets the list bind its
        // rows before a view holder is looked up.
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 is the only account left, uid 3. Tapping it makes that account current, and
        // the resume below carries this into MainActivity.
        users.mList.findViewHolderForAdapterPosition(0).itemView.performClick();
        users.finish();
        mc.resume();
        assertEquals(3, activity.currentUid);
        assertEquals("reader", text(activity, R.id.navigationDrawerUsername));
        // Removing another account leaves the current one signed in and checked
        UserAdapter.addUser(5, cookiesOf("newbie", "newbie-pass"));
        mc.pause();
        users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The second row is removed here, and uid 3 stays current afterwards, so removing an
        // account other than the current one leaves the signed-in user alone.
        users.mList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_remove).performClick();
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, UserAdapter.getCurrentUser());
        // The list is laid out again after the removal so that position 0 has a bound view holder
        // to read.
        TestSupport.layout(users.mList, 800);
        assertTrue(((RadioButton) users.mList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rb_user_item_indicator)).isChecked());
        // Then the current account itself is removed. After the resume MainActivity is signed out,
        // the old store no longer holds uid 3, and UserAdapter lists nobody.
        users.mList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_remove).performClick();
        TestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        users.finish();
        mc.resume();
        assertEquals(0, activity.currentUid);
        assertFalse(UserDB.isValidUser(activity.userDbHelper.getReadableDatabase(), 3));
        assertTrue(UserAdapter.getUserList().isEmpty());
        assertEquals(activity.getString(R.string.ui_not_logged_in), text(activity, R.id.navigationDrawerUsername));
    }

    @Test
    public void qqSignInCompletesWithThePageCookies() {
        start();
        openAccounts();
        // Item 1 of the add chooser opens BrowserFragment on the connect.php page instead of the
        // sign-in form.
        addAccountBy(1);
        BrowserFragment browser = (BrowserFragment) shown(activity);
        assertTrue(browser.url, browser.url.contains("connect.php"));
        // "complete" before signing in on the page
        shadowOf(activity).clickMenuItem(R.id.action_complete);
        // No session cookie is in the WebView store yet, so the complete action is refused.
        TestSupport.waitFor("refusal", () -> toastIs(R.string.prompt_oauth_invalid));

        // A real session for uid 5 comes from the login call and is put into the WebView's
        // CookieManager. The complete action then reads it from there.
        String cookies = cookiesOf("newbie", "newbie-pass");
        CookieManager.getInstance().setCookie("http://www.belsalin.net/", cookies);
        shadowOf(activity).clickMenuItem(R.id.action_complete);
        TestSupport.waitFor("signed in", () -> activity.currentUid == 5);
        UserMgmtFragment accounts = (UserMgmtFragment) shown(activity);
        assertEquals("newbie", accounts.list.get(0).get("username"));
        assertEquals(5, UserAdapter.getCurrentUser());
        // The stored cookie string equals the one given to CookieManager exactly.
        assertEquals(cookies, UserAdapter.getUserData(5).cookies);
    }

    @Test
    public void userAdapterLoginAnswersEachCode() {
        start();
        // The arguments, as used across these tests, are credential type, credential, password,
        // question index, answer and captcha, where a null captcha means the right one. An empty
        // password comes back as InputError.
        assertEquals(ErrorCodes.InputError, TestSupport.login(0, "reader", "", 0, "", null));
        assertEquals(ErrorCodes.CaptchaError, TestSupport.login(0, "reader", "reader-pass", 0, "", "0000"));
        // An account with a security question that signs in without one gets the server's message
        // key back as is, not an ErrorCodes value.
        assertEquals("login_question_empty", TestSupport.login(0, "mika", "mika-pass", 0, "", null));
        // Five wrong passwords give LoginCredentialError, and the sixth gives
        // ConsecutiveLoginFailure.
        for (int i = 0; i < 5; i++)
            assertEquals(ErrorCodes.LoginCredentialError, TestSupport.login(0, "ghost7", "wrong", 0, "", null));
        assertEquals(ErrorCodes.ConsecutiveLoginFailure, TestSupport.login(0, "ghost7", "wrong", 0, "", null));
        // A successful answer starts with the uid and a colon, whichever credential type was used.
        assertTrue(TestSupport.login(1, "3", "reader-pass", 0, "", null).startsWith("3:tsdm_auth="));
        assertTrue(TestSupport.login(2, "mika@forum.example", "mika-pass", 1, "sakura", null).startsWith("2:tsdm_auth="));
        // Pointing baseUrl at a port the request cannot reach makes login return
        // GenericNetworkError.
        activity.getSharedPreferences("policies", 0).edit().putString("baseUrl", "http://localhost:9/").commit();
        assertEquals(ErrorCodes.GenericNetworkError, TestSupport.login(0, "reader", "reader-pass", 0, "", null));
    }

    @Test
    public void userDbValidUserAndMetaReads() throws Exception {
        SQLiteDatabase db = new UserDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Uid 7 has a meta row and no user row. It is not a valid user, its username reads null,
        // and its credit still reads 0.
        db.execSQL("INSERT INTO user_meta (uid, username) VALUES (7, 'orphan');");
        assertFalse(UserDB.isValidUser(db, 7));
        assertNull(UserDB.getStringMeta(db, 7, "username"));
        assertEquals(Integer.valueOf(0), UserDB.getIntegerMeta(db, 7, "credit"));
        // Uid 8 has a user row and no meta row. It is valid, but credit reads null until
        // ensureMetaRow adds the meta row; after that credit reads 0 and username stays null.
        db.execSQL("INSERT INTO user (uid, cookie) VALUES (8, 'tsdm_auth=x');");
        assertTrue(UserDB.isValidUser(db, 8));
        assertNull(UserDB.getIntegerMeta(db, 8, "credit"));
        UserDB.ensureMetaRow(db, 8);
        assertEquals(Integer.valueOf(0), UserDB.getIntegerMeta(db, 8, "credit"));
        assertNull(UserDB.getStringMeta(db, 8, "username"));
        UsercenterFragment.UserProfile p = new UsercenterFragment.UserProfile();
        p.username = "eight";
        p.credits = 42;
        // updateUserMeta returns true for uid 8, which has a user row, and false for uid 7, which
        // has only meta.
        assertTrue(UserDB.updateUserMeta(db, 8, p));
        assertFalse(UserDB.updateUserMeta(db, 7, p));
        assertEquals("eight", UserDB.getStringMeta(db, 8, "username"));
        assertEquals(Integer.valueOf(42), UserDB.getIntegerMeta(db, 8, "credit"));
        // eraseUser reports whether anything was deleted: true the first time, and false once uid
        // 8 is gone.
        assertTrue(UserDB.eraseUser(db, 8));
        assertFalse(UserDB.eraseUser(db, 8));

        // An upgrade of the new half's store starts it afresh
        UserAdapter.addUser(9, "tsdm_auth=y");
        // UserAdapter's helper is a private static field, reached by reflection so onUpgrade can
        // be called. Upgrading from 1 to 2 drops the user just added.
        java.lang.reflect.Field helperField = UserAdapter.class.getDeclaredField("mDBHelper");
        helperField.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) helperField.get(null);
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertTrue(UserAdapter.getUserList().isEmpty());
    }

    @Test
    public void cookiesFollowTheLatestSignInAcrossBothStores() {
        start();
        // The new half signs in; the old half takes the user and cookies up when it resumes
        String first = cookiesOf("reader", "reader-pass");
        UserAdapter.addUser(3, first);
        UserAdapter.setCurrentUser(3);
        mc.pause();
        mc.resume();
        assertEquals(RequestEx.cookieStrToMap(first), activity.cookieStorage);
        // The old half signs in again, storing as LoginFragment does: the new half gets its cookies
        String second = cookiesOf("reader", "reader-pass");
        // REPLACE overwrites uid 3's row in MainActivity's user table, and switchToUser then
        // copies those cookies into UserAdapter.
        activity.userDbHelper.getWritableDatabase().execSQL("REPLACE INTO user (uid,cookie) VALUES (?,?);", new Object[]{3, second});
        activity.switchToUser(3);
        assertEquals(second, UserAdapter.getUserData(3).cookies);
        // The new half signs the current user in again: the old half follows on resume
        String third = cookiesOf("reader", "reader-pass");
        UserAdapter.addUser(3, third);
        mc.pause();
        mc.resume();
        assertEquals(RequestEx.cookieStrToMap(third), activity.cookieStorage);
        // loadCookieStorage reads MainActivity's store, which the resume has already updated, so
        // it yields the third cookies too.
        activity.loadCookieStorage(3);
        assertEquals(RequestEx.cookieStrToMap(third), activity.cookieStorage);
    }
}
