/*
 * Hosts the app settings screen, backed by the tutprefs shared preferences file. onCreate loads
 * the preference layout and attaches change listeners. These start or stop the background service,
 * and they offer an activity restart when the theme or language actually changes.
 * onPreferenceTreeClick routes clicks on action entries by key to other screens, dialogs, a
 * prefilled feedback post or the system app info page, and every click ends by recomputing which
 * dependent entries are enabled. The fragment reports its title to MainActivity when its view is
 * created and again when it returns to the foreground.
 */
package net.belsalin.tut;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import name.galvirex.CrashHandler;
import name.galvirex.util;

public class SettingsFragment extends PreferenceFragment implements DZView {
    public static final String TAG = "SettingsFragment";

    /**
     * Counts taps on the about entry; the seventh tap toggles developer mode and resets the count
     * to 0.
     */
    int aboutClickCount = 0;

    public static SettingsFragment newInstance() {
        final SettingsFragment fragment = new SettingsFragment();
        // Retaining is requested here and again in onCreate, so it also holds for instances not
        // created by this factory.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // The file name must be set before addPreferencesFromResource so that the loaded entries
        // read and write tutprefs instead of the default file.
        getPreferenceManager().setSharedPreferencesName("tutprefs");
        addPreferencesFromResource(R.xml.settings);

        // The fragment is retained, so the listeners below ask for the activity it is attached
        // to when they run.

        final Preference prefEnableBackgroundNotification = findPreference("enableBackgroundNotification");
        prefEnableBackgroundNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // A checkbox preference delivers a Boolean, so equals(true) holds only when the
                // box is being ticked. The listener runs before the value is stored, so it is
                // stored first for the service to read it.
                ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                if (newValue.equals(true)) {
                    ((MainActivity) getActivity()).activateService();
                } else {
                    ((MainActivity) getActivity()).deactivateService();
                }
                return true;
            }
        });
        final Preference prefEnableNotificationSound = findPreference("enableNotificationSound");
        prefEnableNotificationSound
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                        final Preference preference, final Object newValue) {
                        // Any change to the sound setting calls activateService, whatever the new
                        // value is, once the new value is stored.
                        ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                        ((MainActivity) getActivity()).activateService();
                        return true;
                    }
                });
        final Preference prefNotificationSyncInterval = findPreference("notificationSyncInterval");
        prefNotificationSyncInterval
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                        final Preference preference, final Object newValue) {
                        // Any change to the sync interval likewise calls activateService, whatever
                        // the new value is, once the new value is stored.
                        ((ListPreference) preference).setValue((String) newValue);
                        ((MainActivity) getActivity()).activateService();
                        return true;
                    }
                });
        final Preference prefThemeColor = findPreference("theme");
        prefThemeColor
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                        final Preference preference, final Object newValue) {
                        // The restart prompt appears only when the selection differs from the
                        // current value, so picking the same entry again shows nothing; in both
                        // cases the new value is accepted.
                        if (!(((ListPreference) preference).getValue().equals(newValue))) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.wndtitle_restart_required)
                                    .setMessage(R.string.ui_restart_required)
                                    .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // The restart reuses the intent that launched the
                                            // activity; finish is called first, and startActivity
                                            // then runs through this fragment.
                                            final Intent intent = getActivity().getIntent();
                                            getActivity().finish();
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.action_no, null)
                                    .setCancelable(false)
                                    .show();
                        }
                        return true;
                    }
                });
        final Preference prefLanguage = findPreference("language");
        prefLanguage
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                        final Preference preference, final Object newValue) {
                        // Same restart prompt as the theme entry, shown only when a different
                        // language value is picked.
                        if (!(((ListPreference) preference).getValue().equals(newValue))) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.wndtitle_restart_required)
                                    .setMessage(R.string.ui_restart_required)
                                    .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            final Intent intent = getActivity()
                                                    .getIntent();
                                            getActivity().finish();
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.action_no, null)
                                    .setCancelable(false)
                                    .show();
                        }
                        return true;
                    }
                });
    }

    /**
     * This screen ignores all messages.
     */
    @Override
    public void onMessage(final String msg) {
    }

    @Override
    public String getContextTitle() {
        return getString(R.string.title_settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setContextTitle(this);

        // Once the views exist, the enabled states are derived from the stored checkbox values.
        enableControls();
    }

    /**
     * The title is set again here so that it matches this screen after another screen was shown.
     */
    @Override
    public void onForeground() {
        ((MainActivity) getActivity()).setContextTitle(this);
    }

    /**
     * Looks the key up on the current screen and ignores keys that are not present, so callers
     * need no check of their own.
     */
    private void enablePreference(final String key, final boolean enabled) {
        final PreferenceScreen screen = getPreferenceScreen();
        final Preference p = screen.findPreference(key);
        if (p != null) {
            p.setEnabled(enabled);
        }
    }

    /**
     * enableSSO follows useBuiltinBrowser, while the sync interval and sound entries follow
     * enableBackgroundNotification; both checkboxes must exist in the layout because their lookups
     * are cast and used directly.
     */
    public void enableControls() {
        final PreferenceScreen screen = getPreferenceScreen();
        final CheckBoxPreference prefUseBuiltinBrowser = (CheckBoxPreference) screen
                .findPreference("useBuiltinBrowser");
        final CheckBoxPreference prefEnableBackgroundNotification = (CheckBoxPreference) screen
                .findPreference("enableBackgroundNotification");

        enablePreference("enableSSO", prefUseBuiltinBrowser.isChecked());
        enablePreference("notificationSyncInterval",
            prefEnableBackgroundNotification.isChecked());
        enablePreference("enableNotificationSound",
            prefEnableBackgroundNotification.isChecked());
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
        final Preference preference) {
        final MainActivity mainActivity = (MainActivity) getActivity();

        final String key = preference.getKey();
        // A preference without a key still gets the base handling and the enabled-state refresh
        // below.
        if (key != null) {
            switch (key) {
            case "login":
                util.switchContent(getFragmentManager(), R.id.container,
                    UserMgmtFragment.newInstance());
                break;
            case "about":
                ++aboutClickCount;
                // Taps one to six each open the about dialog. The seventh tap flips devMode in the
                // same preference file and shows a toast naming the new state, without opening the
                // dialog.
                if (aboutClickCount >= 7) {
                    aboutClickCount = 0;
                    final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                    if (!prefs.getBoolean("devMode", false)) {
                        prefs.edit().putBoolean("devMode", true).apply();
                        Toast.makeText(mainActivity, R.string.prompt_dev_mode_on, Toast.LENGTH_SHORT).show();
                    } else {
                        prefs.edit().putBoolean("devMode", false).apply();
                        Toast.makeText(mainActivity, R.string.prompt_dev_mode_off, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    util.showAboutDialog(getActivity());
                }
                break;
            case "feedback":
                // Submit bug report
                final StringBuilder details = new StringBuilder();
                // Version information comes back as key and value pairs and is rendered as one key
                // = value line per pair.
                final ArrayList<Pair<String, String>> dest = new ArrayList<>();
                CrashHandler.getVersionInfo(mainActivity, dest);
                for (final Pair<String, String> p : dest) {
                    details.append(p.first).append(" = ").append(p.second)
                            .append("\n");
                }
                // Opens the post editor prefilled with a placeholder subject and body. The
                // listener puts a fixed prefix before the user's subject, then appends a separator
                // and the collected details to the message before sending.
                util.switchContent(
                    getFragmentManager(),
                    R.id.container,
                    PostFragment
                            .newInstance(0x10, 0, 0, PostFragment.PostType.NEW_THREAD, "",
                                "在此填写反馈标题",
                                "-----在此填写反馈内容-----\n", false,
                                new PostFragment.OnSubmitListener() {
                                    @Override
                                    public boolean onSubmit(
                                        final PostFragment.Submit submit) {
                                        // details is built when feedback is clicked, so the
                                        // appended information reflects the moment the editor was
                                        // opened.
                                        submit.subject = "【客户端反馈】"
                                                + submit.subject;
                                        submit.message = submit.message
                                                + "\n-----附加信息-----\n"
                                                + details.toString();
                                        return true;
                                    }

                                    // The outcome of the post is not acted on.
                                    @Override
                                    public void onResult(final boolean succeed) {

                                    }
                                }));
                break;
            case "log":
                util.switchContent(getFragmentManager(), R.id.container,
                    CrashReportFragment.newInstance());
                break;
            case "checkVersion":
                // The entry disables itself while the check runs; enableControls at the end does
                // not touch this key, so it stays disabled.
                enablePreference("checkVersion", false);
                mainActivity.doVersionCheck(true);
                mainActivity.updateMetaData();
                break;
            case "license":
                util.showLicenseDialog(mainActivity);
                break;
            case "clearCache":
                //Open the specific App Info page:
                final Intent intent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                // An explicit component targets the details screen of the system Settings app;
                // if it cannot be started, the same page is asked for without it.
                intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.applications.InstalledAppDetails"));

                // The package URI selects this app's own details page.
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                try {
                    startActivity(intent);
                } catch (final Exception ignored) {
                    startActivity(intent.setComponent(null));
                }
                break;
            default:
                break;
            }
        }

        // Runs after every click, so the dependent entries keep following the checkbox states.
        enableControls();
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
