/*
 * Lets the user give scores to one post, named by the "tid" and "pid" intent extras, against a
 * rating form loaded through RateApi. loadForm fills ratingForm, and the RecyclerView adapter
 * shows one row per RatingItem. Tapping a row opens a number-picker dialog, and its OK button
 * writes the value into selectedScores. The toolbar OK action sends formHash, reason, notification
 * flag and every entry of selectedScores through NetworkManager. On success it either finishes with
 * the ids as a result or, when consecutive operation is checked, reloads the form. selectedScores
 * is the one state shared by the list, the dialog, the submit and saved instance state.
 */
package net.belsalin.tut;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.shawnlin.numberpicker.NumberPicker;

import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.RateApi;
import net.belsalin.tut.toolbox.RateApi.RateCallback;
import net.belsalin.tut.toolbox.RateApi.RateRequest;
import net.belsalin.tut.toolbox.RateApi.RatingForm;
import net.belsalin.tut.toolbox.RateApi.RatingFormListener;
import net.belsalin.tut.toolbox.RateApi.RatingItem;
import net.belsalin.tut.toolbox.RateErrorListener;
import net.belsalin.tut.toolbox.RateSuccessListener;
import net.belsalin.tut.toolbox.RequestEx;
import net.belsalin.tut.toolbox.UserAdapter;

public class RateActivity extends AppCompatActivity {
    /**
     * Read from the theme's colorAccent in onCreate.
     */
    int accentColor;
    /**
     * Stays null until a RatingFormListener delivers a form. getItemCount, the submit guard and
     * onStart all test it for null.
     */
    private RatingForm ratingForm;
    int postId;
    int threadId;
    /**
     * Mode codes for loadForm. Only their equality with the argument matters, so the three values
     * must stay distinct.
     */
    int loadMode = 1;
    RatingAdapter adapter;
    View contentView;
    CoordinatorLayout coordinatorLayout;
    CheckBox consecutiveCheck;
    RecyclerView ratingList;
    EditText reasonInput;
    int refreshMode = 2;
    int retryMode = 3;
    CheckBox sendNotificationCheck;
    /**
     * Chosen score per RatingItem.id. An item with no entry counts as 0 in the list and in the
     * dialog, and only entries present here are submitted.
     */
    SparseIntArray selectedScores = new SparseIntArray();
    ProgressBar progressBar;

    /**
     * Binds ratingForm.items to rows. It reads the activity's form and selections directly, so
     * notifyDataSetChanged is the only refresh path once either changes.
     */
    final class RatingAdapter extends RecyclerView.Adapter<RatingViewHolder> {
        private RatingAdapter() {
        }

        @Override
        public final int getItemCount() {
            // Returns 0 while no form is loaded, so onBindViewHolder never indexes a null form.
            return RateActivity.this.ratingForm == null ? 0 : RateActivity.this.ratingForm.items.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // Every row has the same type, and onCreateViewHolder and RatingViewHolder both branch
            // on this value 1.
            return 1;
        }


        @Override
        public final RatingViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            int layoutRes = 0;
            switch (viewType) {
                case 1:
                    layoutRes = R.layout.item_rating_item;
                    break;
            }
            return new RatingViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false), viewType);
        }

        @Override
        public final void onBindViewHolder(RatingViewHolder ratingViewHolder, int position) {
            RatingItem ratingItem = RateActivity.this.ratingForm.items.get(position);
            ratingViewHolder.scoreName.setText(ratingItem.name);
            // Shows the bounds in the order the form gives them. The dialog sorts them separately,
            // so a form with min above max still displays as given.
            ratingViewHolder.rangeText.setText(RateActivity.this.getString(R.string.rate_range, ratingItem.minScore, ratingItem.maxScore));
            ratingViewHolder.remainingText.setText(RateActivity.this.getString(R.string.rate_today_remaining, ratingItem.remaining));
            // An item never chosen shows "0", the same default the dialog starts from.
            ratingViewHolder.currentScoreText.setText(String.valueOf(RateActivity.this.selectedScores.get(ratingItem.id, 0)));
            // The click listener is attached once per holder, so the bound item travels in the
            // tag. A recycled row then opens the dialog for the item now shown, not the one first
            // bound.
            ratingViewHolder.itemLayout.setTag(ratingItem);
        }
    }

    /**
     * Holds a row's views. Its constructor also attaches the click handler that opens the score
     * dialog for the tagged RatingItem.
     */
    final class RatingViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView scoreName;
        TextView rangeText;
        TextView remainingText;
        TextView currentScoreText;

        RatingViewHolder(View view, int viewType) {
            super(view);
            this.itemLayout = view.findViewById(R.id.layout_rating_item);
            this.itemLayout.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    final RatingItem ratingItem = (RatingItem) view.getTag();
                    // The selectable range is limited by what is left for today.
                    int abs = Math.abs(ratingItem.remaining);
                    // Taking max and min makes upper at least lower even if the form lists them
                    // reversed. For example maxScore -5 and minScore 3 give upper 3 and lower -5.
                    Integer upper = Math.max(ratingItem.maxScore, ratingItem.minScore);
                    Integer lower = Math.min(ratingItem.maxScore, ratingItem.minScore);
                    // Both picker bounds go through util.clamp together with -abs and
                    // abs, using the absolute value of remaining.
                    final int maxValue = util.clamp(upper, -abs, abs);
                    final int minValue = util.clamp(lower, -abs, abs);
                    AlertDialog.Builder builder = new AlertDialog.Builder(RateActivity.this);
                    View dialogView = LayoutInflater.from(RateActivity.this).inflate(R.layout.dialog_rating_input, null, false);
                    final NumberPicker numberPicker = dialogView.findViewById(R.id.number_picker);
                    numberPicker.setMaxValue(maxValue);
                    numberPicker.setMinValue(minValue);
                    // Starts from the item's current selection, or 0 if none.
                    numberPicker.setValue(RateActivity.this.selectedScores.get(ratingItem.id, 0));
                    int[] buttonIds = new int[]{R.id.btn_rate_opposite_number, R.id.btn_rate_plus_1, R.id.btn_rate_plus_5, R.id.btn_rate_plus_10, R.id.btn_rate_plus_50, R.id.btn_rate_plus_100, R.id.btn_rate_plus_500, R.id.btn_rate_max};
                    // Step size for each increment button, keyed by view id. The opposite and max
                    // buttons have no entry here.
                    final SparseIntArray steps = new SparseIntArray();
                    steps.append(R.id.btn_rate_plus_1, 1);
                    steps.append(R.id.btn_rate_plus_5, 5);
                    steps.append(R.id.btn_rate_plus_10, 10);
                    steps.append(R.id.btn_rate_plus_50, 50);
                    steps.append(R.id.btn_rate_plus_100, 100);
                    steps.append(R.id.btn_rate_plus_500, 500);
                    // A click adds the step, jumps to the limit or negates the value.
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        public final void onClick(View view) {
                            int value = numberPicker.getValue();
                            switch (view.getId()) {
                                case R.id.btn_rate_plus_1:
                                    value += steps.get(R.id.btn_rate_plus_1);
                                    break;
                                case R.id.btn_rate_plus_5:
                                    value += steps.get(R.id.btn_rate_plus_5);
                                    break;
                                case R.id.btn_rate_plus_10:
                                    value += steps.get(R.id.btn_rate_plus_10);
                                    break;
                                case R.id.btn_rate_plus_50:
                                    value += steps.get(R.id.btn_rate_plus_50);
                                    break;
                                case R.id.btn_rate_plus_100:
                                    value += steps.get(R.id.btn_rate_plus_100);
                                    break;
                                case R.id.btn_rate_plus_500:
                                    value += steps.get(R.id.btn_rate_plus_500);
                                    break;
                                case R.id.btn_rate_opposite_number:
                                    value = -value;
                                    break;
                                case R.id.btn_rate_max:
                                    // Jumps to the bound on the side of the current sign. A value
                                    // of -3 goes to minValue, while 0 or any positive value goes
                                    // to maxValue.
                                    value = value < 0 ? minValue : maxValue;
                                    break;
                            }
                            numberPicker.setValue(value);
                        }
                    };
                    // A long click subtracts the step or resets the value to zero.
                    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                        public final boolean onLongClick(View view) {
                            int value = numberPicker.getValue();
                            switch (view.getId()) {
                                case R.id.btn_rate_plus_1:
                                    value -= steps.get(R.id.btn_rate_plus_1);
                                    break;
                                case R.id.btn_rate_plus_5:
                                    value -= steps.get(R.id.btn_rate_plus_5);
                                    break;
                                case R.id.btn_rate_plus_10:
                                    value -= steps.get(R.id.btn_rate_plus_10);
                                    break;
                                case R.id.btn_rate_plus_50:
                                    value -= steps.get(R.id.btn_rate_plus_50);
                                    break;
                                case R.id.btn_rate_plus_100:
                                    value -= steps.get(R.id.btn_rate_plus_100);
                                    break;
                                case R.id.btn_rate_plus_500:
                                    value -= steps.get(R.id.btn_rate_plus_500);
                                    break;
                                case R.id.btn_rate_opposite_number:
                                    value = -value;
                                    break;
                                case R.id.btn_rate_max:
                                    // Long-pressing the max button clears the value to 0. The
                                    // opposite button negates on both click and long click.
                                    value = 0;
                                    break;
                            }
                            numberPicker.setValue(value);
                            // Returning true consumes the long press, so the plain click does not
                            // also fire and apply the step in the other direction.
                            return true;
                        }
                    };
                    // Every button gets both listeners, and each listener branches on the view id.
                    for (int i = 0; i < buttonIds.length; i++) {
                        Button button = dialogView.findViewById(buttonIds[i]);
                        button.setOnClickListener(clickListener);
                        button.setOnLongClickListener(longClickListener);
                    }
                    builder.setView(dialogView);
                    builder.setTitle(ratingItem.name);
                    builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // A value is stored only on OK; dismissing the dialog leaves the
                            // previous selection. A chosen 0 is still stored and later sent as a
                            // score field.
                            RateActivity.this.selectedScores.append(ratingItem.id, numberPicker.getValue());
                            // Redraws all rows so the row's current-score text shows the new
                            // value.
                            RateActivity.this.adapter.notifyDataSetChanged();
                        }
                    });
                    builder.create().show();
                }
            });
            // Only type 1 has text views to look up. The click listener above is set before the
            // lookups for every type.
            switch (viewType) {
                case 1:
                    this.scoreName = view.findViewById(R.id.tv_rate_score_name);
                    this.rangeText = view.findViewById(R.id.tv_rate_range);
                    this.remainingText = view.findViewById(R.id.tv_rate_remaining);
                    this.currentScoreText = view.findViewById(R.id.tv_rate_current_score);
                    break;
            }
        }
    }

    /**
     * Loads the rating form in one of three modes. All replies go to one listener that replaces
     * ratingForm and refreshes the list, and on failure offers a refresh that calls this method
     * again with refreshMode.
     */
    final void loadForm(int mode) {
        ApplicationEx applicationEx = (ApplicationEx) getApplication();
        String cookie = UserAdapter.getCurrentUserData().cookies;
        // Captured as final so the listener stores the form hash under the uid read at call time.
        final int uid = UserAdapter.getCurrentUser();
        RatingFormListener formListener = new RatingFormListener() {
            @Override
            public final void onLoaded(RatingForm ratingForm) {
                // Each reply replaces the form, so when a mode issues two fetches, whichever reply
                // comes later is the one kept.
                RateActivity.this.ratingForm = ratingForm;
                UserAdapter.updateExtraString(uid, "form_hash", ratingForm.formHash);
                RateActivity.this.adapter.notifyDataSetChanged();
                // The bar is also hidden on failure, so a visible bar means a
                // fetch or submit is still running.
                RateActivity.this.progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onFailure(String message) {
                RateActivity.this.progressBar.setVisibility(View.GONE);
                // The message stays until the user acts. Its text comes from util.errorMessage
                // with the server message and R.string.rate_preload_error.
                Snackbar.make(RateActivity.this.coordinatorLayout, util.errorMessage(RateActivity.this, message, R.string.rate_preload_error), Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_refesh, new View.OnClickListener() {
                    public final void onClick(View view) {
                        RateActivity.this.loadForm(RateActivity.this.refreshMode);
                    }
                }).show();
            }
        };
        // Initial load fetches cached and fresh data; retry only goes to the network when nothing is cached.
        if (mode == this.loadMode) {
            RateApi.fetchForm(applicationEx.mNetworkManager, this.threadId, this.postId, cookie, true, formListener);
            // The bar is shown only around the fetches passed false, which in turn
            // disables the submit action until a reply hides it.
            this.progressBar.setVisibility(View.VISIBLE);
            RateApi.fetchForm(applicationEx.mNetworkManager, this.threadId, this.postId, cookie, false, formListener);
        } else if (mode == this.refreshMode) {
            this.progressBar.setVisibility(View.VISIBLE);
            RateApi.fetchForm(applicationEx.mNetworkManager, this.threadId, this.postId, cookie, false, formListener);
        } else if (mode == this.retryMode && !RateApi.fetchForm(applicationEx.mNetworkManager, this.threadId, this.postId, cookie, true, formListener)) {
            this.progressBar.setVisibility(View.VISIBLE);
            RateApi.fetchForm(applicationEx.mNetworkManager, this.threadId, this.postId, cookie, false, formListener);
        }
    }

    /**
     * Reads the target ids, restores selections saved by onSaveInstanceState, and wires the list.
     * The form itself is loaded later from onStart.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // A missing extra becomes 0, and that 0 is sent as tid or pid on submit.
        this.threadId = intent.getIntExtra("tid", 0);
        this.postId = intent.getIntExtra("pid", 0);
        if (bundle != null) {
            // The two arrays are parallel: keys[i] is an item id and values[i] its score, as
            // written by onSaveInstanceState.
            this.selectedScores.clear();
            int[] keys = bundle.getIntArray("selectionKey");
            int[] values = bundle.getIntArray("selectionVal");
            for (int i = 0; i < keys.length; i++) {
                this.selectedScores.put(keys[i], values[i]);
            }
        }
        setContentView(R.layout.activity_rate);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TypedArray attributes = obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        this.accentColor = attributes.getColor(0, 0);
        // A TypedArray must be recycled after reading, so the color is copied out first.
        attributes.recycle();
        this.contentView = findViewById(android.R.id.content);
        this.coordinatorLayout = findViewById(R.id.coordinator_layout);
        this.progressBar = this.contentView.findViewById(R.id.rate_progress);
        this.sendNotificationCheck = this.contentView.findViewById(R.id.check_send_notification);
        this.consecutiveCheck = this.contentView.findViewById(R.id.check_consecutive_operation);
        this.reasonInput = this.contentView.findViewById(R.id.edit_reason);
        this.ratingList = this.contentView.findViewById(R.id.rating_item_list);
        this.adapter = new RatingAdapter();
        this.ratingList.setLayoutManager(new LinearLayoutManager(this));
        this.ratingList.setAdapter(this.adapter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rate, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the toolbar OK action by submitting the rating. Every other item goes to the
     * superclass, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.action_ok:
                // A visible progress bar means a load or submit is in flight, so the tap is
                // ignored but still reported as handled.
                if (this.progressBar.getVisibility() != View.VISIBLE) {
                    util.hideKeyboard(this, getCurrentFocus());
                    if (this.ratingForm == null) {
                        // With no form there is no formHash to send, so the user is offered a
                        // reload instead.
                        Snackbar.make(this.coordinatorLayout, R.string.rate_preload_error, Snackbar.LENGTH_LONG).setAction(R.string.action_refesh, new View.OnClickListener() {
                            public final void onClick(View view) {
                                RateActivity.this.loadForm(RateActivity.this.refreshMode);
                            }
                        }).show();
                        break;
                    }
                    ApplicationEx applicationEx = (ApplicationEx) getApplication();
                    String cookie = UserAdapter.getCurrentUserData().cookies;
                    RateCallback rateCallback = new RateCallback() {
                        @Override
                        public final void onSuccess() {
                            RateActivity.this.progressBar.setVisibility(View.GONE);
                            Intent intent = new Intent();
                            intent.putExtra("tid", RateActivity.this.threadId);
                            intent.putExtra("pid", RateActivity.this.postId);
                            // The result is set before the consecutive branch, so it holds even if
                            // the user leaves later.
                            RateActivity.this.setResult(RESULT_OK, intent);
                            if (RateActivity.this.consecutiveCheck.isChecked()) {
                                // The activity stays open and fetches a fresh form, keeping
                                // selectedScores for the next submission.
                                Snackbar.make(RateActivity.this.coordinatorLayout, R.string.rate_succeeded, Snackbar.LENGTH_SHORT).show();
                                RateActivity.this.loadForm(RateActivity.this.refreshMode);
                                return;
                            }
                            RateActivity.this.finish();
                        }

                        @Override
                        public final void onFailure(String message) {
                            RateActivity.this.progressBar.setVisibility(View.GONE);
                            // The refresh action reloads the form rather than resending, so the
                            // user must tap OK again after it arrives.
                            Snackbar.make(RateActivity.this.coordinatorLayout, util.errorMessage(RateActivity.this, message, R.string.rate_failed), Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_refesh, new View.OnClickListener() {
                                public final void onClick(View view) {
                                    RateActivity.this.loadForm(RateActivity.this.refreshMode);
                                }
                            }).show();
                        }
                    };
                    RateRequest rateRequest = new RateRequest();
                    rateRequest.formHash = this.ratingForm.formHash;
                    rateRequest.tid = this.threadId;
                    rateRequest.pid = this.postId;
                    // The request gets its own copy of the selections, so changes made while it is
                    // in flight do not alter what is sent.
                    rateRequest.scores = this.selectedScores.clone();
                    rateRequest.reason = this.reasonInput.getText().toString();
                    rateRequest.sendReasonPm = this.sendNotificationCheck.isChecked();
                    NetworkManager networkManager = applicationEx.mNetworkManager;
                    RateSuccessListener rateSuccessListener = new RateSuccessListener(rateCallback);
                    RateErrorListener rateErrorListener = new RateErrorListener(rateCallback);
                    // Both listeners wrap the same rateCallback, so success and error replies end
                    // in onSuccess or onFailure above.
                    RequestEx newRequest = NetworkManager.makeRequest(NetworkManager.makeUrl("forum.php?mobile=yes&tsdmapp=1&mod=misc&action=rate&ratesubmit=yes&infloat=yes"), Request.Method.POST, rateSuccessListener, rateErrorListener);
                    // With no saved session cookie the request goes out without cookies.
                    if (cookie != null) {
                        newRequest.addCookie(RequestEx.cookieStrToMap(cookie));
                    }
                    newRequest.addParam("formhash", rateRequest.formHash);
                    newRequest.addParam("tid", String.valueOf(rateRequest.tid));
                    newRequest.addParam("pid", String.valueOf(rateRequest.pid));
                    newRequest.addParam("reason", rateRequest.reason);
                    // The notification field is added only when checked; an unchecked box sends no
                    // field at all.
                    if (rateRequest.sendReasonPm) {
                        newRequest.addParam("sendreasonpm", "on");
                    }
                    // Entries are walked by index in ascending key order. Items never picked in
                    // the dialog are left out of the request.
                    int size = rateRequest.scores.size();
                    for (int i = 0; i < size; i++) {
                        int itemId = rateRequest.scores.keyAt(i);
                        int score = rateRequest.scores.get(itemId);
                        // Score fields are numbered from 1.
                        newRequest.addParam("score" + (itemId + 1), String.valueOf(score));
                    }
                    networkManager.startRequest(newRequest);
                    // Shown after send, so a second OK tap is blocked by the check at the top
                    // until a callback hides the bar.
                    this.progressBar.setVisibility(View.VISIBLE);
                    break;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    protected void onPause() {
        super.onPause();
        // Closes the soft keyboard opened for the reason field when the activity is no longer in
        // front.
        util.hideKeyboard(this, getCurrentFocus());
    }

    /**
     * Writes selectedScores as two parallel int arrays, read back in onCreate. An empty map gives
     * two empty arrays and restores nothing.
     */
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        int size = this.selectedScores.size();
        int[] keys = new int[size];
        int[] values = new int[size];
        int i = 0;
        while (i < size) {
            keys[i] = this.selectedScores.keyAt(i);
            values[i] = this.selectedScores.get(keys[i]);
            i++;
        }
        bundle.putIntArray("selectionKey", keys);
        bundle.putIntArray("selectionVal", values);
    }

    /**
     * Loads the form only when none is held. Returning from the background keeps the current form,
     * while a recreated instance starts with null and loads again with the restored selections.
     */
    protected void onStart() {
        super.onStart();
        if (this.ratingForm == null) {
            loadForm(this.loadMode);
        }
    }
}
