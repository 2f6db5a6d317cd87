/*
 * Opens the settings page from MainActivity's drawer before each test, then taps its preferences
 * as a user would and checks what each tap leads to. The checks cover values in the app's prefs
 * and NotificationService start and stop intents with their extras. They also cover the restart
 * prompt for theme and language, the about, licence and update dialogs, where web links open, and
 * the screens or system page that login, feedback, log and clear cache open. signIn logs in with a
 * direct request to the forum server and writes the cookie into the user table, so the service and
 * browser tests have an account to carry. Dialog contents are read as the joined list of texts
 * under their window.
 */
package net.belsalin.tut;

import static net.belsalin.tut.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;

import net.belsalin.tut.toolbox.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The settings screen (drawer row 4) and what its entries start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reassigned to the recreated instance in the theme test, so pick and tapSetting always act on
     * the activity now shown.
     */
    MainActivity activity;

    @Before
    public void openSettings() {
        TestSupport.startServer();
        activity = TestSupport.startWithDrawerLearned();
        // Every test begins on the settings page, so tapSetting finds a SettingsFragment in the
        // container.
        TestSupport.openDrawerRow(activity, 4);
    }

    /** Taps a list entry, then picks the entry at index in its dialog. */
    void pick(String key, int index) {
        TestSupport.tapSetting(activity, key);
        // Picks by position among the dialog's items, and idling lets the work the choice posts
        // run before the caller checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texts(Dialog d) {
        // The list's toString joins the texts as "[a, b]", so contains can look across all of
        // them.
        return TestSupport.texts(d.getWindow().getDecorView()).toString();
    }

    /** Signs reader in at the stand-in and makes the account current, as LoginFragment does. */
    void signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.belsalin.net/member.php?mod=logging&action=login"
                + "&loginsubmit=yes&mobile=yes&tsdmapp=1").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("username=reader&password=reader-pass".getBytes("UTF-8"));
        // Keeps only the first name=value pair of the first Set-Cookie header; e.g. "a=b; path=/"
        // becomes "a=b".
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        // REPLACE overwrites any existing row for uid 3, so repeated sign-ins keep a single row.
        activity.userDbHelper.getWritableDatabase().execSQL("REPLACE INTO user (uid,cookie) VALUES (3,?);", new Object[]{cookie});
        // Switches after the write, so the account that is read carries the new cookie.
        activity.switchToUser(3);
    }

    @Test
    public void settingsScreenHoldsItsEntriesAndStoresInTutprefs() {
        assertEquals(activity.getString(R.string.title_settings), activity.mTitle);
        SettingsFragment settings = (SettingsFragment) shown(activity);
        for (String key : new String[]{"enableBackgroundNotification", "enableNotificationSound", "notificationSyncInterval",
                "useBuiltinBrowser", "theme", "language", "enableSSO", "checkVersion", "login", "about", "feedback", "log",
                "license", "clearCache", "enableContentCache", "reverseProxy", "useAvatarTint", "mobile_network_no_image",
                "mobile_network_no_avatar"})
            assertNotNull(key, settings.findPreference(key));
        TestSupport.tapSetting(activity, "enableContentCache");
        // The lookup defaults to true, so the assert only passes when false was actually stored.
        assertFalse(activity.getPrefs().getBoolean("enableContentCache", true));
        pick("reverseProxy", 2);
        // Entry 2 stores "MainProxy"; the default "0" would mean nothing was written.
        assertEquals("MainProxy", activity.getPrefs().getString("reverseProxy", "0"));
        TestSupport.tapSetting(activity, "useBuiltinBrowser");
        // Turning the built-in browser off also disables the enableSSO entry.
        assertFalse(settings.findPreference("enableSSO").isEnabled());
    }

    @Test
    public void backgroundNotificationSwitchStartsAndStopsTheService() throws Exception {
        // Signing in is needed because the service intent carries the current account's cookies,
        // checked below.
        signIn();
        TestSupport.tapSetting(activity, "enableBackgroundNotification");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // With nothing chosen yet, the interval extra is 60 and sound is on.
        assertEquals(60, started.getIntExtra("notificationSyncInterval", 0));
        assertTrue(started.getBooleanExtra("soundEnabled", false));
        // The cookie map's key is the cookie name taken from signIn, tsdm_auth.
        assertEquals("tsdm_auth", ((java.util.HashMap<?, ?>) started.getSerializableExtra("cookieStorage")).keySet().iterator().next());
        TestSupport.tapSetting(activity, "enableBackgroundNotification");
        // The second tap turns the switch off and stops the same service.
        assertEquals(NotificationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceIsRestartedWithTheNewSoundAndInterval() throws Exception {
        signIn();
        TestSupport.tapSetting(activity, "enableBackgroundNotification");
        // Drops the first start, so the next read is the restart caused by the interval change.
        shadowOf(activity).getNextStartedService();
        pick("notificationSyncInterval", 1);
        // Entry 1 of the interval list gives 300; changing it restarts the service with the new
        // value.
        assertEquals(300, shadowOf(activity).getNextStartedService().getIntExtra("notificationSyncInterval", 0));
        TestSupport.tapSetting(activity, "enableNotificationSound");
        Intent started = shadowOf(activity).getNextStartedService();
        assertFalse(started.getBooleanExtra("soundEnabled", true));
        // Each restart carries both settings: sound now off, interval still 300.
        assertEquals(300, started.getIntExtra("notificationSyncInterval", 0));
    }

    @Test
    public void themeAndLanguageAskForARestartAndApplyAtStart() {
        // Asked on a screen that was turned: the restart ends the screen shown now
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.openDrawerRow(turned.get(), 4);
        // The recreated instance is the one the restart has to finish; the instance from setup is
        // no longer current.
        activity = turned.recreate().get();
        // Theme entry 1 is the dark theme, as the item background check below shows.
        pick("theme", 1);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.wndtitle_restart_required), shadowOf(restart).getTitle().toString());
        TestSupport.press(restart, DialogInterface.BUTTON_POSITIVE);
        // Confirming finishes the current screen and starts MainActivity again.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Language entry 2 gives Chinese, checked through the locale and the title below.
        pick("language", 2);
        assertEquals(activity.getString(R.string.wndtitle_restart_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A fresh MainActivity stands for the restart and reads the choices stored above at start.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue v = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.itemBackgroundLight, v, true);
        assertEquals(restarted.getColor(R.color.dark_item_background_light), v.data);
        assertEquals("zh", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("版块", restarted.mTitle.toString());
    }

    @Test
    public void aboutShowsNameAndVersionAndLicenceTheLibraries() {
        TestSupport.tapSetting(activity, "about");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        // The message is built from the installed version name, 1.0.0 here.
        assertEquals("Version 1.0.0", shadowOf(about).getMessage().toString());
        TestSupport.tapSetting(activity, "license");
        Dialog licence = ShadowDialog.getLatestDialog();
        // The licence dialog lists the libraries, Volley among them, under its title.
        assertTrue(texts(licence), texts(licence).contains(activity.getString(R.string.wndtitle_license)));
        assertTrue(texts(licence), texts(licence).contains("Volley"));
    }

    @Test
    public void seventhTapOnAboutTogglesDeveloperModeInsteadOfTheDialog() {
        // Two rounds: the first seventh tap turns developer mode on, the second turns it off, so
        // the count of taps starts again after each toggle.
        for (boolean on : new boolean[]{true, false}) {
            for (int i = 1; i <= 6; i++) TestSupport.tapSetting(activity, "about");
            // The number of dialogs before the seventh tap; the same count after it means that tap
            // showed no about dialog.
            int dialogs = ShadowDialog.getShownDialogs().size();
            TestSupport.tapSetting(activity, "about");
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            // The lookup defaults to the opposite value, so the assert only passes when the new
            // value was stored.
            assertEquals(on, activity.getPrefs().getBoolean("devMode", !on));
            assertEquals(activity.getString(on ? R.string.prompt_dev_mode_on : R.string.prompt_dev_mode_off),
                    ShadowToast.getTextOfLatestToast());
            if (on) {
                // A DZFragment's failed request now shows the detailed dialog: feedback signed out.
                TestSupport.tapSetting(activity, "feedback");
                TestSupport.waitFor("detailed error", () -> texts(ShadowDialog.getLatestDialog()).contains("Error processing response"));
            }
        }
    }

    @Test
    public void checkForUpdatesOffersTheNewerVersion() {
        TestSupport.tapSetting(activity, "checkVersion");
        // Waits on the type, since the update offer is a support-library AlertDialog, unlike the
        // framework dialogs found through ShadowAlertDialog.
        TestSupport.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog update = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The server offers 1.1.0, which is newer than the installed 1.0.0.
        assertTrue(texts(update), texts(update).contains(activity.getString(R.string.wndtitle_update_available, "1.1.0")));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming opens the download link for 1.1.0 in a VIEW intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.belsalin.net/app/tut-1.1.0.apk", view.getDataString());
    }

    @Test
    public void anEqualOrOlderLatestVersionIsUpToDate() {
        // "1.1" has the same value as 1.1.0 and "1.2.0" is newer, so neither gets an offer.
        for (String installed : new String[]{"1.1", "1.2.0"}) {
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = installed;
            // PolicyManager is set up again after the version name changes, so the check uses the
            // new value.
            PolicyManager.initInstance(RuntimeEnvironment.getApplication());
            // The toast count is taken first, so the wait only ends on a new toast.
            int toasts = ShadowToast.shownToastCount();
            // Settings is reopened on each round, so tapSetting finds its rows.
            TestSupport.openDrawerRow(activity, 4);
            TestSupport.tapSetting(activity, "checkVersion");
            TestSupport.waitFor("answer for " + installed, () -> ShadowToast.shownToastCount() > toasts);
            assertEquals(activity.getString(R.string.prompt_up_to_date), ShadowToast.getTextOfLatestToast());
            // An up-to-date answer shows a toast and no update dialog.
            assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        }
    }

    @Test
    public void webLinksFollowTheBrowserSettings() throws Exception {
        // Signing in gives the link cookies it could carry.
        signIn();
        // Single sign-on off: the built-in browser opens the user centre's message link without cookies
        TestSupport.tapSetting(activity, "enableSSO");
        name.galvirex.util.switchContent(activity.getSupportFragmentManager(), R.id.container, UsercenterFragment.newInstance(2));
        UsercenterTest.centreOf(activity, "mika").getView().findViewById(R.id.sendPMBtn).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserAcrivity.class.getName(), browser.getComponent().getClassName());
        // With sign-on off, the browser gets no cookies extra.
        assertNull(browser.getStringExtra("cookies"));
        // Built-in browser off: the link goes to the outside browser
        activity.onBackPressed();
        TestSupport.tapSetting(activity, "useBuiltinBrowser");
        name.galvirex.util.switchContent(activity.getSupportFragmentManager(), R.id.container, UsercenterFragment.newInstance(2));
        UsercenterTest.centreOf(activity, "mika").getView().findViewById(R.id.sendPMBtn).performClick();
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The outside browser gets the user centre's message link for uid 2.
        assertEquals("http://www.belsalin.net/home.php?mod=spacecp&ac=pm&touid=2&mobile=yes", outside.getDataString());
    }

    @Test
    public void loginFeedbackLogAndClearCacheOpenTheirScreens() throws Exception {
        // Signed in, feedback opens PostFragment, unlike the error dialog shown when signed out in
        // developer mode.
        signIn();
        TestSupport.tapSetting(activity, "login");
        assertTrue(shown(activity) instanceof UserMgmtFragment);
        // Back after each screen returns to settings for the next tap.
        activity.onBackPressed();
        TestSupport.tapSetting(activity, "feedback");
        assertTrue(shown(activity) instanceof PostFragment);
        activity.onBackPressed();
        TestSupport.tapSetting(activity, "log");
        assertTrue(shown(activity) instanceof CrashReportFragment);
        activity.onBackPressed();
        TestSupport.tapSetting(activity, "clearCache");
        // Clear cache hands over to the system's details page for this package rather than opening
        // a screen of its own.
        Intent appInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:" + activity.getPackageName(), appInfo.getDataString());
    }
}
