/*
 * Lets the user sign in with a username, numeric UID or email, a password and an optional security
 * answer, and returns the resulting uid and cookies to the caller as the activity result. The
 * login button runs attemptLogin, which checks the fields locally and, when the captchaEnabled
 * policy is empty or "1", first shows a captcha dialog whose OK button stores the typed text in
 * the captcha field and calls attemptLogin again. That second pass consumes the stored captcha and
 * calls UserAdapter.login. The login callbacks then either register and select the user and
 * finish, or report the error on the form.
 */
package net.belsalin.tut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belsalin.tut.toolbox.ErrorCodes;
import net.belsalin.tut.toolbox.ImageAdapter;
import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.PolicyManager;
import net.belsalin.tut.toolbox.UserAdapter;

public class LoginActivity extends AppCompatActivity {
    static final String TAG = "LoginActivity";

    /** credential type */
    public static final int CRED_USERNAME = 0, CRED_UID = 1, CRED_EMAIL = 2;

    /**
     * View and input references looked up once in onCreate; attemptLogin, the spinner listener and
     * showProgress all read them, so they must be assigned before any of those run.
     */
    View mLoginFormView, mProgressView;
    Spinner mCredentialSpinner, mValidationSpinner;
    TextInputLayout mCredentialLayout, mPasswordLayout, mAnswerLayout;
    Button mLoginButton;

    /**
     * Captcha text typed in the dialog, held only between the dialog's OK button and the
     * re-entered attemptLogin. Null means the user has not yet been asked, and attemptLogin resets
     * it to null after reading it so every later attempt shows a fresh dialog.
     */
    String captcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        mCredentialSpinner = findViewById(R.id.spin_credential_type);
        mCredentialLayout = findViewById(R.id.holder_credential);
        mPasswordLayout = findViewById(R.id.holder_password);
        mValidationSpinner = findViewById(R.id.spin_validation_type);
        mAnswerLayout = findViewById(R.id.holder_answer);
        mLoginButton = findViewById(R.id.button_sign_in);

        // setup the credential type spinner
        ArrayAdapter<CharSequence> credAdapter = ArrayAdapter.createFromResource(this,
                R.array.credential_types, android.R.layout.simple_list_item_1);
        credAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mCredentialSpinner.setAdapter(credAdapter);

        // setup the validation spinner
        ArrayAdapter<CharSequence> validAdapter = ArrayAdapter.createFromResource(this,
                R.array.validation_types, android.R.layout.simple_list_item_1);
        validAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mValidationSpinner.setAdapter(validAdapter);
        // Position 0 of the validation list means no security question: the answer field is
        // hidden, and attemptLogin only requires an answer when the position is not 0.
        mValidationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    mAnswerLayout.setVisibility(View.GONE);
                } else {
                    mAnswerLayout.setVisibility(View.VISIBLE);
                    mAnswerLayout.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        // Clear errors left over from the previous attempt before validating again.
        mCredentialLayout.setError(null);
        mCredentialLayout.setErrorEnabled(false);
        mPasswordLayout.setError(null);
        mPasswordLayout.setErrorEnabled(false);
        mAnswerLayout.setError(null);
        mAnswerLayout.setErrorEnabled(false);

        int credType = mCredentialSpinner.getSelectedItemPosition();
        String credential = mCredentialLayout.getEditText().getText().toString();
        String password = mPasswordLayout.getEditText().getText().toString();
        int validType = mValidationSpinner.getSelectedItemPosition();
        String answer = mAnswerLayout.getEditText().getText().toString();
        View focusView = null;
        boolean cancel = false;

        // The checks run from the answer up to the credential and each overwrites focusView, so
        // when several fields fail focus lands on the last one checked. For example, an empty
        // password plus a bad email focuses the credential field, and both fields still show their
        // errors.
        if (validType != 0 && answer.isEmpty()) {
            mAnswerLayout.setError(getString(R.string.login_field_required));
            focusView = mAnswerLayout;
            cancel = true;
        }

        if (password.isEmpty()) {
            mPasswordLayout.setError(getString(R.string.login_field_required));
            focusView = mPasswordLayout;
            cancel = true;
        }

        if (!isCredentialValid(credential, credType)) {
            mCredentialLayout.setError(getString(R.string.login_invalid_credential));
            focusView = mCredentialLayout;
            cancel = true;
        }

        if (cancel) {
            // there's invalid field
            focusView.requestFocus();
        } else {
            String currentCaptcha = null;
            String captchaEnabled = PolicyManager.get("captchaEnabled");
            // A captcha is required when the policy value is empty or "1"; any other value skips
            // the dialog and sends currentCaptcha as null.
            if (captchaEnabled.isEmpty() || captchaEnabled.equals("1")) {
                if (captcha == null) { // show captcha dialog
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View dlgView = inflater.inflate(R.layout.dialog_captcha_input, null);
                    final ImageView captchaImage = dlgView.findViewById(R.id.iv_captcha);
                    final ProgressBar progressBar = dlgView.findViewById(R.id.progressBar);
                    final EditText textView = dlgView.findViewById(R.id.edit_captcha);

                    final ImageAdapter.Options opt = new ImageAdapter.Options();
                    // Caching is skipped so that every click on the image fetches a new captcha
                    // instead of showing the previous one again.
                    opt.skipCache = true;

                    // Clicking the image reloads it: the image is hidden behind the progress bar
                    // until the fetch either returns a bitmap or fails, in which case the image is
                    // cleared so the user can click again.
                    captchaImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            captchaImage.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            ImageAdapter.getImage(NetworkManager.makeUrl("plugin.php?id=oracle:verify"),
                                    new ImageAdapter.ImageListener() {
                                        @Override
                                        public void onData(Bitmap bmp) {
                                            captchaImage.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                            captchaImage.setImageBitmap(bmp);
                                        }

                                        @Override
                                        public void onError(String errorCode) {
                                            captchaImage.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                            captchaImage.setImageDrawable(null);
                                        }
                                    }, opt);
                        }
                    });

                    // Trigger the first captcha load as soon as the dialog view is built.
                    captchaImage.callOnClick();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.login_enter_captcha).setView(dlgView)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    captcha = textView.getText().toString();
                                    // Re-entering attemptLogin re-validates the fields and,
                                    // because captcha is now set, takes the branch that sends the
                                    // login request.
                                    attemptLogin();
                                }
                            }).show();
                    // Stop here; the login request is only sent from the second pass started by
                    // the dialog's OK button.
                    return;
                } else {
                    currentCaptcha = captcha;
                    captcha = null;
                }
            }

            util.hideKeyboard(this, getCurrentFocus());
            showProgress(true);

            UserAdapter.login(((ApplicationEx) getApplication()).mNetworkManager,
                    new UserAdapter.LoginListener() {
                @Override
                public void onSuccess(int uid, String cookies) {
                    // The response can arrive after the activity has been destroyed, so user
                    // registration and the result are skipped in that case.
                    if (!isDestroyed()) {
                        UserAdapter.addUser(uid, cookies);
                        UserAdapter.setCurrentUser(uid);

                        // The caller receives the uid and cookies as the "uid" and "cookies"
                        // extras with RESULT_OK.
                        Intent ret = new Intent();
                        ret.putExtra("uid", uid);
                        ret.putExtra("cookies", cookies);
                        setResult(RESULT_OK, ret);
                        finish();
                    }
                }

                @Override
                public void onError(String errorCode) {
                    Log.w(TAG, errorCode);
                    if (!isDestroyed()) {
                        showProgress(false);
                        // Both a wrong credential and repeated failures are shown as a wrong
                        // password; repeated failures also show the temporary ban dialog. A
                        // captcha error only shows a dialog, and any other error code just hides
                        // the progress view, leaving the form as it was.
                        if (errorCode.equals(ErrorCodes.LoginCredentialError) ||
                                errorCode.equals(ErrorCodes.ConsecutiveLoginFailure)) {
                            mPasswordLayout.setError(getString(R.string.login_password_incorrect));
                            mPasswordLayout.requestFocus();
                            if (errorCode.equals(ErrorCodes.ConsecutiveLoginFailure))
                                new AlertDialog.Builder(LoginActivity.this)
                                        .setMessage(R.string.login_temporarily_banned)
                                        .setPositiveButton(R.string.action_ok, null).show();
                        } else if (errorCode.equals(ErrorCodes.CaptchaError)) {
                            new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.login_captcha_error)
                                    .setPositiveButton(R.string.action_ok, null).show();
                        }
                    }
                }
            }, credType, credential, password, validType, answer, currentCaptcha);
        }
    }

    /**
     * Checks the credential against the selected type and returns false for any unknown type. UID
     * needs at least one character and digits only; the length test is needed because isDigitsOnly
     * accepts an empty string. For example "123" passes and "12a" fails. A username only has to be
     * non-empty.
     */
    private boolean isCredentialValid(String cred, int credType) {
        boolean ret = true;
        switch (credType) {
            case CRED_UID:
                if (cred.length() <= 0 || !TextUtils.isDigitsOnly(cred))
                    ret = false;
                break;
            case CRED_EMAIL:
                // The email needs a local part from the listed characters, an "@", then
                // dot-separated domain labels of letters, digits or hyphens. "a.b@x-y.org"
                // matches; "a@b..c" fails because of the empty label.
                Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9#_~!$&'()*+,;=:.\"<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$");
                Matcher matcher = emailPattern.matcher(cred);
                ret = matcher.matches();
                break;
            case CRED_USERNAME:
                if (cred.length() <= 0)
                    ret = false;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Cross-fades the form and the progress view: the form fades to 0.8 alpha while the progress
     * view fades in, or the reverse. The visibility is switched only when each animation ends, so
     * each view stays visible during its fade.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0.8f : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
