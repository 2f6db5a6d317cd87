/*
 * Runs the login screen. onCreateView fills the credential-type and security-question spinners.
 * loadContent fetches a captcha image, and if the response headers carry X-Discuz-Session-Id it
 * shows the captcha input and keeps that id. login checks the inputs and posts the form through a
 * RequestEx on MainActivity's queue. On success it stores the uid, the cookies and the profile in
 * the user database, switches to that user, pops this fragment and tells the screen underneath to
 * reload. hasCaptcha and sessionId connect loadContent to login and are saved across recreation.
 */
package net.belsalin.tut;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import name.galvirex.FakeMenuItem;
import name.galvirex.ImageManager;
import name.galvirex.ProxyManager;
import name.galvirex.RequestEx;
import name.galvirex.util;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginFragment extends DZFragment {

    View mView;

    EditText credInput, passInput, answerInput;

    Spinner credentialSp, validationSp;

    /**
     * Only the captcha load sets hasCaptcha. sessionId is sent alongside the typed captcha as
     * tsdm_verify_prikey.
     */
    boolean hasCaptcha;
    String sessionId = "";

    public static LoginFragment newInstance() {
        LoginFragment f = new LoginFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final MainActivity mainActivity = (MainActivity) getActivity();

        mView = inflater.inflate(R.layout.fragment_login, container, false);

        credentialSp = mView.findViewById(R.id.loginCredentialSpinner);
        validationSp = mView.findViewById(R.id.loginValidationSpinner);
        credInput = mView.findViewById(R.id.loginCredInput);
        passInput = mView.findViewById(R.id.loginPassInput);
        answerInput = mView.findViewById(R.id.loginAnswerInput);

        // credential types
        ArrayList<String> credList = new ArrayList<String>();
        // login uses the spinner position to index credString, so this array must stay in the
        // order username, uid, email.
        credList.addAll(Arrays.asList(getResources().getStringArray(R.array.credentialType)));

        ArrayAdapter<String> credAdapter = new ArrayAdapter<String>(
                mainActivity,
                android.R.layout.simple_spinner_dropdown_item,
                credList);

        credentialSp.setAdapter(credAdapter);

        // secure questions
        ArrayList<String> valiList = new ArrayList<String>();
        // The selected position is sent as questionid, and position 0 leaves the answer field
        // disabled.
        valiList.addAll(Arrays.asList(getResources().getStringArray(R.array.validationType)));

        ArrayAdapter<String> valiAdapter = new ArrayAdapter<String>(
                mainActivity,
                android.R.layout.simple_spinner_dropdown_item,
                valiList);
        validationSp.setAdapter(valiAdapter);
        validationSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    answerInput.setEnabled(false);
                else
                    answerInput.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                answerInput.setEnabled(false);
            }
        });
        // Disabled before any selection callback has fired, matching position 0.
        answerInput.setEnabled(false);

        // Restoring here puts the captcha state from before recreation back in place for the next
        // login call.
        if (savedInstanceState != null) {
            hasCaptcha = savedInstanceState.getBoolean("hasCaptcha");
            sessionId = savedInstanceState.getString("sessionId");
        }

        util.prepareIME(credInput);

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasCaptcha", hasCaptcha);
        outState.putString("sessionId", sessionId);
    }

    @Override
    public void onMessage(String msg) {
        switch (msg) {
            case "reload":
                loadContent();
                break;

            case "submit":
            case "retry":
                // "submit" and "retry" follow the same path as the menu's login item, through a
                // FakeMenuItem that carries the action_login id.
                onOptionsItemSelected(new FakeMenuItem(R.id.action_login));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discuz_login, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_reload:
                loadContent();
                break;

            case R.id.action_login:
                login();
                break;

            default:
                break;
        }
        // Every item, including the handled ones, also passes to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getContextTitle() {
        return getString(R.string.annotation_login);
    }

    @Override
    public void onDataInvalidate() {

    }

    @Override
    public void loadContent() {

        Log.v(TAG, "function loadContent");

        // Whichever captcha callback arrives, loaded or error, dismisses this dialog.
        showProgressDlg(true);

        // Through ProxyManager, as the login is, so the session id belongs to the host the login goes to.
        String captchaUrl = ProxyManager.makeUrl("plugin.php?id=oracle:verify&mobile=yes&tsdmapp=1");

        // Dropping the cached captcha forces a fresh fetch, which brings a new image and a new
        // session header.
        ImageManager.invalidateImage(captchaUrl);

        // The same map is handed to getImage and read back in onImageLoaded for the session id
        // header.
        final HashMap<String, String> headers = new HashMap<String, String>();
        ImageManager.getImage(captchaUrl, new ImageManager.ImageListener() {
            @Override
            public void onImagePending(String requestUrl) {

            }

            @Override
            public void onImageLoaded(String requestUrl, Bitmap bitmap, boolean isFromCache) {

                // A null bitmap leaves the captcha state as it was.
                if (bitmap == null) {
                    dismissProgressDlg();
                    return;
                }

                // Whether the header is present decides if a captcha is needed. Without it the
                // layout is made INVISIBLE, which keeps its space on screen.
                if (headers.containsKey("X-Discuz-Session-Id")) {
                    hasCaptcha = true;
                    sessionId = headers.get("X-Discuz-Session-Id");
                    mView.findViewById(R.id.loginCaptchaLayout).setVisibility(View.VISIBLE);

                    ((ImageView) mView.findViewById(R.id.loginCaptchaDisplay)).setImageBitmap(bitmap);
                } else {
                    hasCaptcha = false;
                    mView.findViewById(R.id.loginCaptchaLayout).setVisibility(View.INVISIBLE);
                }

                dismissProgressDlg();
            }

            @Override
            public void onImageError(String requestUrl) {
                dismissProgressDlg();
            }
        }, headers);


    }

    public void login() {

        final MainActivity mainActivity = (MainActivity) getActivity();

        final String credVal = credInput.getText().toString();
        final String password = passInput.getText().toString();

        // An empty identifier or password gives a toast and no request is sent.
        if (credVal.isEmpty() || password.isEmpty()) {
            Toast.makeText(mainActivity, R.string.prompt_input_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String answer = answerInput.getText().toString();

        // Spinner positions map straight to request values: credential position 1 sends
        // fastloginfield=uid, and the question position becomes questionid.
        int credType = credentialSp.getSelectedItemPosition();
        int valiType = validationSp.getSelectedItemPosition();

        String[] credString = new String[]{"username", "uid", "email"};
        String credVar = credString[credType];

        String captcha = "";
        // The captcha field is read only when loadContent found a session id.
        if (hasCaptcha)
            captcha = ((EditText)mView.findViewById(R.id.loginCaptchaInput)).getText().toString();

        // ProxyManager turns the relative path into the full request URL.
        String requestUrl = ProxyManager.makeUrl("member.php?mod=logging&action=login&loginsubmit=yes&mobile=yes&tsdmapp=1");

        RequestEx req = new RequestEx(
                Request.Method.POST,
                requestUrl,
                new Response.Listener<RequestEx.DetailedResponse>() {

                    @Override
                    public void onResponse(RequestEx.DetailedResponse dr) {

                        // The dialog is dismissed before the isAdded check, so it closes even when
                        // the fragment has been detached.
                        dismissProgressDlg();

                        if (isAdded()) {
                            String response = dr.data;
                            Log.v(TAG, response);

                            // Status 0 means success. A nonzero server status keeps the server's
                            // message, and status 0 with any message other than
                            // location_login_succeed_mobile is turned into -1 with that message.
                            int status;
                            String errMessage;
                            int uid = 0;
                            String userName = null, userGroup = "";

                            try {
                                JSONTokener parser = new JSONTokener(response);
                                JSONObject obj = (JSONObject) parser.nextValue();
                                status = obj.getInt("status");
                                if (status != 0) {
                                    errMessage = obj.getString("message");
                                } else {
                                    errMessage = obj.getString("message");
                                    if (!errMessage.equals("location_login_succeed_mobile")) {
                                        status = -1;
                                    } else {
                                        // values must contain username and uid. usergroup is
                                        // optional and defaults to an empty string.
                                        JSONObject details = obj.getJSONObject("values");
                                        userName = details.getString("username");

                                        userGroup = "";
                                        if (details.has("usergroup"))
                                            userGroup = details.getString("usergroup");

                                        uid = details.getInt("uid");
                                    }
                                }
                            } catch (Exception e) {
                                // Any parse failure becomes status -1 with "json_error". This
                                // covers a non-object response failing the cast and a required
                                // field being absent.
                                status = -1;
                                errMessage = "json_error";
                            }

                            if (status == 0) {
                                // write to database
                                SQLiteDatabase db = mainActivity.userDbHelper.getWritableDatabase();
                                // Stores the response's Set-Cookie values as one string next to
                                // the uid. With REPLACE INTO, a row that conflicts on a key is
                                // overwritten, so logging in again refreshes the stored cookies.
                                db.execSQL("REPLACE INTO user (uid,cookie) VALUES (?,?);",
                                        new Object[]{
                                                uid, RequestEx.cookieMapToStr(dr.setCookie)
                                        });

                                db.execSQL("REPLACE INTO user_meta (uid,username,gtitle) VALUES (?,?,?);",
                                        new Object[]{
                                                uid, userName, userGroup
                                        });

                                // update current user id
                                mainActivity.currentUid = uid;
                                // Order matters here: set the uid, switch user and start the
                                // service before leaving this screen, then fetch the user's meta
                                // last.
                                mainActivity.switchToUser(mainActivity.currentUid);

                                mainActivity.activateService();

                                // hide ime
                                util.hideIME(getView());

                                FragmentManager fm = mainActivity.getSupportFragmentManager();
                                // The immediate pop removes this fragment synchronously, so
                                // findFragmentById then returns the screen underneath, which is
                                // asked to reload.
                                fm.popBackStackImmediate();

                                Fragment f = fm.findFragmentById(R.id.container);
                                if (f != null && f instanceof DZView) {
                                    DZView view = (DZView) f;
                                    view.onMessage("reload");
                                }

                                // start fetching user meta
                                mainActivity.fetchUserMeta();

                            } else {
                                // A generic toast is followed by the server's message, shown
                                // through displayErrorMessage.
                                Toast.makeText(getActivity(), R.string.prompt_request_invalid, Toast.LENGTH_SHORT).show();
                                util.displayErrorMessage(mainActivity, errMessage, true);
                                Log.e(TAG, response);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDlg();
                        if (isAdded()) {
                            Log.e(TAG, error.toString());
                            // Network failures are turned into readable text by
                            // translateConnectionError before being shown.
                            util.displayErrorMessage(mainActivity,
                                    util.translateConnectionError(mainActivity, error),
                                    false);
                        }
                    }
                });

        // The answer is sent even when question position 0 left the field disabled.
        req.addParam("fastloginfield", credVar);
        req.addParam("username", credVal);
        req.addParam("questionid", String.valueOf(valiType));
        req.addParam("answer", answer);
        req.addParam("password", password);

        // The captcha and its session key go out only when loadContent reported a captcha.
        if (hasCaptcha) {
            req.addParam("tsdm_verify", captcha);
            req.addParam("tsdm_verify_prikey", sessionId);
        }

        // The "query" tag lets Volley cancel this request together with others carrying the same
        // tag.
        req.setTag("query");

        // Shown just before queueing. Both the success listener and the error listener dismiss it.
        showProgressDlg();
        mainActivity.mQueue.add(req);
    }
}
