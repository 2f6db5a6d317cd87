package name.galvirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;


import net.belsalin.tut.BrowserFragment;
import net.belsalin.tut.MainActivity;
import net.belsalin.tut.R;

/**
 * Helpers of the old-style (DZFragment) screens
 */
public class util {
    public static final String TAG = "util";

    /**
     * User-Agent of every RequestEx and of BrowserFragment; starts as the one NetworkManager built
     * when ApplicationEx started
     */
    public static String userAgent = net.belsalin.tut.util.userAgent;

    public interface OnGotoPageListener {
        /**
         * @param page 1-based page number picked by the user
         */
        void onGotoPage(int page);
    }

    private util() {
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return net.belsalin.tut.util.byteArrayToHexString(bytes);
    }

    /**
     * Hash sent as "clienthash" next to the form hash of a post
     */
    public static String secHash(String formHash) {
        return net.belsalin.tut.util.md5("TSDM_APP_" + formHash);
    }

    public static String safe(String str) {
        return str == null ? "" : str;
    }

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Cancellable progress dialog; with exitWhenCancelled, cancelling it also leaves the screen
     * that is loading, as the back key would
     */
    @SuppressWarnings("deprecation")
    public static TSDMProgressDialog setupProgressDialog(final Context context, final boolean exitWhenCancelled) {
        return new TSDMProgressDialog(context, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (exitWhenCancelled && context instanceof Activity)
                    ((Activity) context).onBackPressed();
            }
        });
    }

    /**
     * Shows an error to the user. With useDict, errCode is taken as a server message code and
     * shown as the string resource of the same name, e.g. "login_invalid"; codes without one are
     * shown as they are.
     */
    public static void displayErrorMessage(Context context, String errCode, boolean useDict) {
        String text = safe(errCode);
        if (useDict && text.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            int id = context.getResources().getIdentifier(text, "string", context.getPackageName());
            if (id != 0)
                text = context.getString(id);
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Readable text for a Volley error
     */
    public static String translateConnectionError(Context context, VolleyError error) {
        if (error instanceof TimeoutError)
            return context.getString(R.string.errmsg_connection_timeout);
        if (error instanceof NoConnectionError)
            return context.getString(R.string.errmsg_no_connection);
        if (error instanceof ParseError)
            return context.getString(R.string.errmsg_parse_error);
        // Covers ClientError and AuthFailureError, which are answers from the server as well
        if (error instanceof ServerError || (error != null && error.networkResponse != null)) {
            String text = context.getString(R.string.errmsg_server_error);
            if (error.networkResponse != null)
                text += " (HTTP " + error.networkResponse.statusCode + ")";
            return text;
        }
        return context.getString(R.string.errmsg_network_error);
    }

    /**
     * Dialog builder showing a long text that scrolls and can be selected and copied
     */
    public static AlertDialog.Builder makeMassTextDialog(Context context, String title, String text) {
        int padding = dip2px(context, 16);
        TextView tv = new TextView(context);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextIsSelectable(true);
        tv.setText(text);
        ScrollView sv = new ScrollView(context);
        sv.addView(tv);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton(R.string.action_close, null);
    }

    /**
     * Page picker from 1 to total starting at current; OK passes the picked page to listener
     */
    public static AlertDialog makePageDialog(Context context, int current, int total, final OnGotoPageListener listener) {
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(1);
        picker.setMaxValue(Math.max(1, total));
        picker.setValue(Math.max(1, Math.min(current, total)));
        picker.setWrapSelectorWheel(false);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.title_dialog_go_to_page)
                .setView(picker)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a number typed into the picker's field
                        picker.clearFocus();
                        listener.onGotoPage(picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Shows fragment in the container, keeping the current one on the back stack
     */
    public static void switchContent(FragmentManager fm, int containerId, Fragment fragment) {
        fm.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commit();
    }

    public static void hideIME(View view) {
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and opens the keyboard for it, once the view is attached to a window
     */
    public static void prepareIME(final View view) {
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Whether optional background traffic should be skipped: on a cellular or metered network
     */
    public static boolean shouldRestrictTraffic(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return net.belsalin.tut.util.isMobileNetwork(context) || (cm != null && cm.isActiveNetworkMetered());
    }

    /**
     * @return true if the app opened url in its own screens, so a WebView must not load it
     */
    public static boolean urlTranslate(String url, MainActivity mainActivity) {
        return mainActivity.onUriAction(Uri.parse(url));
    }

    /**
     * Opens url in the app's own screens, web links as the browser settings say (see
     * MainActivity.onUriAction), and any other link outside the app
     */
    public static void urlAction(String url, MainActivity mainActivity) {
        if (!mainActivity.onUriAction(Uri.parse(url)))
            openUrlInBrowser(mainActivity, url);
    }

    /**
     * Opens url in an outside browser, or in the built-in one when the device has none
     */
    public static void openUrlInBrowser(MainActivity mainActivity, String url) {
        try {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            switchContent(mainActivity.getSupportFragmentManager(), R.id.container,
                    BrowserFragment.newInstance(url, null));
        }
    }

    /**
     * Makes the links of Html.fromHtml output open through urlAction
     */
    public static Spanned processHtmlLink(SpannableStringBuilder html, final MainActivity mainActivity) {
        return net.belsalin.tut.util.convertToURLSpanEx(html, new net.belsalin.tut.util.URLSpanEx.OnClickListener() {
            @Override
            public void onClick(String url) {
                urlAction(url, mainActivity);
            }
        });
    }

    /**
     * Opens the forum's daily check-in page
     */
    public static void doCheckIn(MainActivity mainActivity) {
        urlAction(ProxyManager.makeUrl("plugin.php?id=dsu_paulsign:sign&mobile=yes"), mainActivity);
    }

    /**
     * App name and version. The seventh tap on the "about" entry is counted by SettingsFragment,
     * which toggles devMode instead of calling this.
     */
    public static void showAboutDialog(Activity activity) {
        String versionName = "";
        try {
            versionName = safe(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.ui_about_version, versionName))
                .setPositiveButton(R.string.action_ok, null)
                .show();
    }

    /**
     * Open-source libraries the app is built on, with their licences
     */
    public static void showLicenseDialog(Context context) {
        String text = "Android Support Library - Apache License 2.0\n"
                + "Volley - Apache License 2.0\n"
                + "OkHttp - Apache License 2.0\n"
                + "jsoup - MIT License\n"
                + "CircleImageView (hdodenhof) - Apache License 2.0\n"
                + "NumberPicker (ShawnLin013) - MIT License\n"
                + "PreferenceFragment (machinarius) - Apache License 2.0\n"
                + "Android-HttpDownloadManager (coolerfall) - Apache License 2.0\n"
                + "RecyclerView-FlexibleDivider (yqritc) - Apache License 2.0\n";
        makeMassTextDialog(context, context.getString(R.string.wndtitle_license), text).show();
    }
}
