package net.belsalin.tut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.belsalin.tut.toolbox.PolicyManager;
import net.belsalin.tut.toolbox.UserAdapter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in forum server once per JVM and waits for the app's asynchronous work
 * (Volley answers are delivered on the main looper, which Robolectric runs only when idled);
 * the helpers the tests share.
 */
public class TestSupport {
    public static void startServer() {
        stubserver.ForumServer.ensureStarted();
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
            assertTrue("timed out waiting for " + what, condition.call());
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** A request to the stand-in from outside the app, e.g. another reader opening a thread; gives its answer. */
    public static JSONObject server(String method, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://www.forum.example/" + path).openConnection();
            c.setRequestMethod(method);
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The page a browser shows for url with cookies, posting form when it is not null. */
    public static String page(String url, String cookies, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("Cookie", cookies);
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Reloads the stand-in's seed. */
    public static void resetServer() {
        server("POST", "stubserver/reset");
    }

    /** Waits until the app has synced its policies. */
    public static void waitForPolicies() {
        waitFor("policies", () -> !PolicyManager.get(PolicyManager.SITE_HOST).isEmpty());
    }

    /** Syncs the policies through PolicyManager.syncPolicy and waits for its answer. */
    public static void syncPolicies() {
        final boolean[] done = {false};
        PolicyManager.syncPolicy(((ApplicationEx) RuntimeEnvironment.getApplication()).mNetworkManager, false,
                new PolicyManager.PolicySyncListener() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }

                    @Override
                    public void onError(String message) {
                        throw new AssertionError(message);
                    }
                });
        waitFor("policies", () -> done[0]);
    }

    /** UserAdapter.login's answer: the error code, or "uid:cookies". */
    public static String login(int credType, String cred, String password, int question, String answer, String captcha) {
        final String[] got = {null};
        UserAdapter.login(((ApplicationEx) RuntimeEnvironment.getApplication()).mNetworkManager, new UserAdapter.LoginListener() {
            @Override
            public void onSuccess(int uid, String cookies) {
                got[0] = uid + ":" + cookies;
            }

            @Override
            public void onError(String message) {
                got[0] = message;
            }
        }, credType, cred, password, question, answer, captcha);
        waitFor("login answer", () -> got[0] != null);
        return got[0];
    }

    /** Signs in through UserAdapter.login, stores the account and makes it current, as LoginActivity does; gives the uid. */
    public static int signIn(String name, String password, int question, String answer) {
        String got = login(0, name, password, question, answer, null);
        assertTrue(got, got.contains(":tsdm_auth="));
        int uid = Integer.parseInt(got.substring(0, got.indexOf(':')));
        UserAdapter.addUser(uid, got.substring(got.indexOf(':') + 1));
        UserAdapter.setCurrentUser(uid);
        return uid;
    }

    /** Starts MainActivity for a user who knows the drawer: it does not open by itself, so Back goes to the screens. */
    public static MainActivity startWithDrawerLearned() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_drawer_learned", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The page in the container, once the main looper and pending transactions have run. */
    public static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a row of the drawer; gives the page it opens. */
    public static Fragment openDrawerRow(MainActivity activity, int row) {
        ListView rows = (ListView) activity.findViewById(R.id.navigationDrawerListView);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return shown(activity);
    }

    /** Taps the row with this key of the settings screen shown, as the user would. */
    public static void tapSetting(MainActivity activity, String key) {
        ListView list = ((SettingsFragment) shown(activity)).getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                shown(activity);
                return;
            }
        throw new AssertionError("no row " + key);
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays v out 480 px wide and height px tall. */
    public static void layout(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, height);
    }

    /** The texts shown under v, depth first. */
    public static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        collectTexts(v, texts);
        return texts;
    }

    /** Adds the non-empty texts of the visible views under v to out, depth first. */
    public static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first view of type under v, depth first, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
