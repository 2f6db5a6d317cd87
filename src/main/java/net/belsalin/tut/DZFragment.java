package net.belsalin.tut;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import name.galvirex.RequestEx;
import name.galvirex.TSDMProgressDialog;
import name.galvirex.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Current/base class of discuz (fragment) views
 */
public abstract class DZFragment extends Fragment implements DZView {
    /**
     * HashMap-based generic &lt;query listener&gt; implementation
     * Used in <code>DZFragment</code>
     */
    public class OnQueryListener {
        /**
         * Filled by subclasses for their own use; the base listener never reads or writes it.
         */
        protected HashMap<String, Object> data = new HashMap<>();

        /**
         * Callback function when query has been finished fetching and processing
         * @param mainActivity Activity that initiates the query
         * @param cookies Cookies for later use (from server side)
         */
        protected void onFinishQuery(MainActivity mainActivity, HashMap<String, String> cookies) {
            // Default completion only refreshes the view; overrides must call super or the parsed
            // data is never shown.
            onDataInvalidate();
        }

        /**
         * Callback function when query is able to get a raw response
         * @param mainActivity Activity that initiates the query
         */
        protected void onRawResponse(MainActivity mainActivity, String response) {
        }

        /**
         * Callback function when query is able to get a JSON object
         * Normally, this is the function should be put your parsing functionality
         * (followed by <code>return super.onParseJSON(mainActivity, mainObj);</code>)
         * @param mainActivity Activity that initiates the query
         * @param mainObj Dictionary-structured root level JSON object
         * @return true if this function call is a success
         *         false if this function call is a failure, should abort
         * @throws JSONException Failed to parse or read JSON object
         */
        protected boolean onParseJSON(MainActivity mainActivity, JSONObject mainObj) throws JSONException {
            // Returning false makes processResponse treat the response as a failure ("json_error")
            // and call onError instead of onFinishQuery.
            return true;
        }

        /**
         * Callback function when query has encountered an error
         * The default method is display the error message
         * Before retrying, <b>invalidate current data</b> please
         * @param mainActivity Activity that initiates the query
         * @param errMsg Error information (def)
         * @param useDict Translate error information using internal dictionary
         */
        protected void onError(MainActivity mainActivity, String errMsg, boolean useDict) {
            Log.e(TAG, errMsg);
            // getPrefs() returns null once the fragment is detached, so this line assumes an
            // attached fragment.
            if (!getPrefs().getBoolean("devMode", false))
                util.displayErrorMessage(mainActivity, errMsg, useDict);
            else {
                Toast.makeText(mainActivity, "OnQueryListener.onError()", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Instance field, so each subclass logs under its own simple name; ForumDisplayFragment's
     * static TAG hides it only inside that class.
     */
    public final String TAG = this.getClass().getSimpleName();
    TSDMProgressDialog progressDialog;
    /**
     * Whether content has been loaded/changed by <code>loadContent()</code> function
     */
    protected boolean mContentLoaded = false;
    /**
     * Whether dialog should be shown when fragment returns from background and gets attached
     */
    private boolean mDialogShowing = false;

    /**
     * Display new data, contained in the fragment members which are (supposed to be)
     * modified by <code>loadContent</code>
     */
    public abstract void onDataInvalidate();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG ,"function onCreate");
        super.onCreate(savedInstanceState);
        // The instance survives activity recreation, so loaded lists, mContentLoaded and
        // mDialogShowing keep their values across rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "function onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // If this is a rebuild
        if (savedInstanceState != null) {
            // On a rebuild the container may already show another fragment; only the one on top
            // acts as foreground, the rest are hidden.
            MainActivity mainActivity = (MainActivity)getActivity();
            if (mainActivity == null) return;
            FragmentManager fm = mainActivity.getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.container);
            if (f == null) return;
            if (f != this) {
                if (!isHidden())
                    fm.beginTransaction().hide(this).commitAllowingStateLoss();
                return;
            }
            // Let's trigger switch-to event
            onForeground();
        }
        // mContentLoaded is kept by the retained instance, so a recreated view redraws existing
        // data instead of fetching it again.
        if (!mContentLoaded) {
            loadContent();
            ((MainActivity)getActivity()).setContextTitle(this);
            mContentLoaded = true;
        }
        else onDataInvalidate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Restores a dialog that was open when the fragment was detached; dismissProgressDlg(true)
        // keeps mDialogShowing set for this.
        if (mDialogShowing) showProgressDlg();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Abnormal interruption: the dialog is dropped with the old activity but stays marked as
        // showing so onAttach shows it again.
        dismissProgressDlg(true);
    }

    @Override
    public void onForeground() {
        Log.i(TAG, "Switch to " + TAG);
        // Loads at most once; later switches to this fragment only redraw and reset the title.
        if (!mContentLoaded) {
            loadContent();
            mContentLoaded = true;
        }
        onDataInvalidate();
        ((MainActivity)getActivity()).setContextTitle(this);
    }

    /**
     * Get app's user preferences (SharedPreferences)
     */
    public SharedPreferences getPrefs() {
        MainActivity mainActivity = (MainActivity)getActivity();
        return mainActivity != null? mainActivity.getPrefs() : null;
    }

    protected void showProgressDlg(boolean exitWhenCancelled) {
        // No activity to own the dialog while detached; mDialogShowing still records the intent.
        if (!isAdded()) return;
        MainActivity mainActivity = (MainActivity)getActivity();
        // One dialog per attachment; the exitWhenCancelled flag only takes effect when the dialog
        // is first created here.
        if (progressDialog == null) {
            progressDialog = util.setupProgressDialog(mainActivity, exitWhenCancelled);
        }
        progressDialog.show();
    }

    /**
     * Show default progress dialog
     * This dialog will not exit activity when cancelled
     */
    protected void showProgressDlg() {
        showProgressDlg(false);
        // Set after showing so a detach/attach cycle brings the dialog back until
        // dismissProgressDlg(false) clears it.
        mDialogShowing = true;
    }

    /**
     * Dismiss current progress dialog (dialog is switched to "inactive" state)
     */
    protected void dismissProgressDlg() {
        dismissProgressDlg(false);
    }

    /**
     * Dismiss current progress dialog; on an abnormal interruption it stays marked as showing
     * so that it is shown again when the fragment is re-attached
     */
    protected void dismissProgressDlg(boolean isAbnormalInterruption) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // In case that the current activity is destroyed but
            // this function call triggers an IllegalArgument exception
        } finally {
            // Nulled, even when dismiss threw, so the next show builds a fresh dialog for the
            // current activity.
            progressDialog = null;
            // Only a normal dismissal forgets the dialog; an interruption leaves it to be shown
            // again on attach.
            if (!isAbnormalInterruption)
                mDialogShowing = false;
        }
    }

    /**
     * Make a HTTP request, <code>RequestEx</code>-based
     * @param requestType Type of request (Method.GET/POST)
     * @param listener Query listener
     * @return Request instance, still to be added to the request queue by the caller
     */
    public RequestEx makeRequest(String url, int requestType, OnQueryListener listener) {
        return makeRequest(url, requestType, listener, false, false, false);
    }

    /**
     * Make a HTTP request, <code>RequestEx</code>-based
     * @param requestType Type of request (Method.GET/POST)
     * @param listener Query listener
     * @param noCreateProgressDialog Do not show progress dialog while initially creating this request
     * @param noDismissProgressDialog Do not dismiss progress dialog after successful or error response
     * @param isBackground Enable background network request, tracked by the activity's ongoing progress
     *                     instead of the progress dialog
     * @return Request instance, still to be added to the request queue by the caller
     */
    public RequestEx makeRequest(String url, int requestType, OnQueryListener listener,
                                 boolean noCreateProgressDialog, boolean noDismissProgressDialog,
                                 boolean isBackground) {
        return makeRequest(url, requestType, listener, noCreateProgressDialog, noDismissProgressDialog, isBackground, false);
    }

    /**
     * Make a HTTP request, <code>RequestEx</code>-based
     * @param requestType Type of request (Method.GET/POST)
     * @param listener Query listener
     * @param noCreateProgressDialog Do not show progress dialog while initially creating this request
     * @param noDismissProgressDialog Do not dismiss progress dialog after successful or error response
     * @param isBackground Enable background network request, tracked by the activity's ongoing progress
     *                     instead of the progress dialog
     * @param withoutCookies Do not apply cookies to this request
     * @return Request instance, still to be added to the request queue by the caller
     */
    public RequestEx makeRequest(String url, int requestType, OnQueryListener listener,
                                 boolean noCreateProgressDialog, boolean noDismissProgressDialog,
                                 boolean isBackground, boolean withoutCookies) {
        // Captured now; the callbacks use this activity even if the fragment has been re-attached
        // to another one since.
        final MainActivity mainActivity = (MainActivity)getActivity();
        if (!isBackground) {
            // Foreground requests use the dialog, background ones the activity's counter; each
            // response path must undo the same one.
            if (!noCreateProgressDialog) showProgressDlg();
        }
        else mainActivity.increaseOngoingProgress();
        Log.v(TAG, "fetching URL " + url);
        RequestEx req = new RequestEx(requestType, url,
                /* Listener to a successful response (JSON)
                 */
                new Response.Listener<RequestEx.DetailedResponse>() {
                    @Override
                    public void onResponse(RequestEx.DetailedResponse dr) {
                        if (!isBackground) {
                            // Must mirror the start of the request exactly, or the dialog stays up
                            // or the ongoing count drifts.
                            if (!noDismissProgressDialog) dismissProgressDlg();
                        }
                        else mainActivity.decreaseOngoingProgress();
                        listener.onRawResponse(mainActivity, dr.data);
                        processResponse(listener, dr);
                    }
                },
                /* Listener to error occurred pre-Response
                 */
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isBackground) {
                            if (!noDismissProgressDialog) dismissProgressDlg();
                        }
                        else mainActivity.decreaseOngoingProgress();
                        // The fragment may be detached by the time the error arrives; getPrefs()
                        // would then be null.
                        if (getActivity() == null) return;
                        if (getPrefs().getBoolean("devMode", false)) {
                            StringBuilder message = new StringBuilder();
                            message.append("Error: ").append(error.toString());
                            if (error.networkResponse != null)
                                message.append("\nHTTP status: ").append(error.networkResponse.statusCode);
                            util.makeMassTextDialog(mainActivity, "Error making request",
                                    message.toString()).show();
                        }
                        // onError runs in devMode as well, after the detailed dialog.
                        listener.onError(mainActivity, util.translateConnectionError(mainActivity, error), true);
                    }
                }
        );
        // Give this request a TAG so that it can be batch processed
        req.setTag("query");
        // Load cookies
        if (!withoutCookies) {
            // Cookies for the current user are reloaded for every request so a user switch takes
            // effect on the next one.
            mainActivity.loadCookieStorage(mainActivity.currentUid);
            req.addCookie(mainActivity.cookieStorage);
        }
        return req;
    }

    /**
     * Handle common server responds after making our request
     * @param listener Calling query listener instance
     * @param dr Detailed response
     */
    public void processResponse(OnQueryListener listener, RequestEx.DetailedResponse dr) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // The fragment was detached before the response came; nothing can be shown or parsed.
        if (mainActivity == null) return; // doomed
        String response = dr.data;
        // Parse JSON content
        int status;
        String errMessage = "", exceptionMessage = "";
        try {
            // Parse json text and use the data later
            JSONTokener tokener = new JSONTokener(response);
            // A non-object top-level value throws ClassCastException, caught below as
            // "json_error".
            JSONObject mainObj = (JSONObject) tokener.nextValue();
            status = mainObj.getInt("status");
            // -1 marks a server error; the two messages named here still continue as success.
            if (status == -1) {
                // Some error messages are not critical;
                // treat them as success so parsing goes on
                if (mainObj.has("message") && mainObj.getString("message").equals("post_flood_ctrl"))
                    status = 0;
                else if (mainObj.has("message") && mainObj.getString("message").equals("admin_succeed"))
                    status = 0;
            }
            // Any nonzero status, not only -1, is reported with the server's "message" field.
            if (status != 0)
                errMessage = mainObj.getString("message");
            else if (!listener.onParseJSON(mainActivity, mainObj))
                throw new JSONException("onParseJSON indicates an error");
        } catch (Exception e) {
            // Any failure, including a listener returning false or a missing field, ends in the
            // same "json_error" path.
            status = -1;
            errMessage = "json_error";
            exceptionMessage = e.toString();
        }
        if (status == 0)
            listener.onFinishQuery(mainActivity, dr.setCookie);
        else {
            listener.onError(mainActivity, errMessage, true);
            // A response built from the cache carries no status code or cookies; the dump shows
            // their default values.
            if (getPrefs().getBoolean("devMode", false)) {
                StringBuilder message = new StringBuilder();
                message.append("Status: ").append(status).append("\n");
                message.append("Exception: ").append(exceptionMessage).append("\n");
                message.append("Error code: ").append(errMessage).append("\n");
                message.append("HTTP status: ").append(dr.statusCode).append("\n");
                message.append("Cookie: ").append(RequestEx.cookieMapToStr(dr.setCookie)).append("\n");
                message.append("HTTP entity: ").append(dr.data);
                util.makeMassTextDialog(mainActivity, "Error processing response", message.toString()).show();
            }
        }

    }

    /**
     * A simple action that refers to users the current context information
     * Subclasses can override this function to change behaviour
     */
    public void onActionBarClicked() {
        MainActivity mainActivity = (MainActivity)getActivity();
        // Relies on an attached fragment; getActivity() returns null after detach.
        Toast.makeText(mainActivity, mainActivity.mTitle, Toast.LENGTH_SHORT).show();
    }

    /**
     * Load (screen) content. Also supposed to change the context title
     */
    public abstract void loadContent();
}
