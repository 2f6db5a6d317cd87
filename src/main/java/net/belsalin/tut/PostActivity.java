/*
 * Composes either a new forum thread or a reply to a thread, chosen once in onCreate from the
 * "type" intent extra. On start, loadData asks PostAdapter for preload data: form hash, categories
 * and reply context. The result is kept in data, and submit later combines it with the edit fields
 * to send the post, returning the new tid and pid to the caller. Three toolbar buttons open
 * dialogs that set readPermission and threadPrice, or insert @-mentions from a cached friend list.
 * The progress bar's visibility doubles as the busy flag that submit checks before doing anything.
 */
package net.belsalin.tut;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;

import net.belsalin.tut.toolbox.ContentCacheManager;
import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.PostAdapter;
import net.belsalin.tut.toolbox.RequestEx;
import net.belsalin.tut.toolbox.UserAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PostActivity extends AppCompatActivity {
    public static final String TAG = "PostActivity";


    /**
     * Type values are single bits because updateButtons and updateCategories test them with
     * bitwise AND. onCreate's switch, however, only accepts exactly TYPE_NEW_THREAD or
     * TYPE_NEW_POST; any other value, TYPE_EDIT included, throws.
     */
    public static final int TYPE_NEW_THREAD = 0x02;
    public static final int TYPE_NEW_POST = 0x04;

    public static final int TYPE_THREAD = TYPE_NEW_THREAD;
    public static final int TYPE_POST = TYPE_NEW_POST;
    public static final int TYPE_EDIT = 0x01;

    ProgressBar progressBar;
    EditText titleEdit;
    EditText textEdit;
    View categoryLayout;
    Spinner categorySpinner;
    ArrayAdapter<String> categoryAdapter;
    View contentView;
    ImageButton btnPermission;
    ImageButton btnPrice;
    ImageButton btnAt;

    ArrayList<String> categories;
    String noCategory;

    int colorAccent;

    /**
     * Set once in onCreate and never changed afterwards, so it selects both the preload call and
     * the submit call for the activity's whole life.
     */
    private int type;
    /**
     * Stays null until a preload succeeds. onStart reloads only while it is null, and submit
     * refuses to send while it is null.
     */
    private PostAdapter.PreloadData data;

    /**
     * fid is read only for new threads, and tid and replyPid only for replies. All default to 0
     * when the extra is missing.
     */
    int fid;
    int tid;
    int replyPid;
    int categoryId;
    String title;
    String text;

    /**
     * Both start at 0, which leaves the matching button untinted. The permission picker limits
     * readPermission to 0..255 and the price picker limits threadPrice to 0..65535.
     */
    int readPermission;
    int threadPrice;

    /**
     * Builds a fresh dialog on every click. description always points at the most recently
     * inflated dialog, which is the one updateText writes to.
     */
    View.OnClickListener btnPermissionListener = new View.OnClickListener() {
        TextView description;

        void updateText(int value) {
            description.setText(String.format(getString(R.string.post_dlg_permission_desc), value));
        }

        @Override
        public void onClick(View v) {
            View dlgView = LayoutInflater.from(PostActivity.this).inflate(R.layout.dialog_number_picker_and_text, null);
            final NumberPicker picker = dlgView.findViewById(R.id.number_picker);
            description = dlgView.findViewById(R.id.tv_description);
            picker.setMinValue(0);
            picker.setMaxValue(255);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    updateText(newVal);
                }
            });
            // updateText is called explicitly after setValue so the description matches the
            // starting value before the user touches the picker.
            picker.setValue(readPermission);
            updateText(picker.getValue());
            new AlertDialog.Builder(PostActivity.this)
                    .setTitle(R.string.post_dlg_permission_title)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK commits the value. Dismissing the dialog leaves
                            // readPermission unchanged, and updateButtons retints the button to
                            // show whether a restriction is set.
                            readPermission = picker.getValue();
                            updateButtons();
                        }
                    })
                    .setView(dlgView)
                    .show();
        }
    };

    View.OnClickListener btnPriceListener = new View.OnClickListener() {
        TextView description;

        void updateText(int value) {
            description.setText(String.format(getString(R.string.post_dlg_price_desc), value));
        }

        @Override
        public void onClick(View v) {
            View dlgView = LayoutInflater.from(PostActivity.this).inflate(R.layout.dialog_number_picker_and_text, null);
            final NumberPicker picker = dlgView.findViewById(R.id.number_picker);
            description = dlgView.findViewById(R.id.tv_description);
            picker.setMinValue(0);
            // Same dialog pattern as the permission button, but with a wider range. The chosen
            // value is later sent as the thread price.
            picker.setMaxValue(65535);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    updateText(newVal);
                }
            });
            picker.setValue(threadPrice);
            updateText(picker.getValue());
            new AlertDialog.Builder(PostActivity.this)
                    .setTitle(R.string.post_dlg_price_title)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Committing a nonzero price tints the price button with the accent
                            // colour through updateButtons.
                            threadPrice = picker.getValue();
                            updateButtons();
                        }
                    })
                    .setView(dlgView)
                    .show();

        }
    };

    /**
     * cookies is captured at click time, so the cache lookup, the network request, the cache store
     * and the refresh purge all use the same account key.
     */
    View.OnClickListener btnAtListener = new View.OnClickListener() {
        String cookies;
        final String requestUrl =  NetworkManager.makeUrl("plugin.php?id=minerva:friend");

        // Returns true only when the JSON has status 0 and the dialog was shown. Any parse error
        // or nonzero status returns false, so the caller does not cache that response. A status-0
        // reply with an empty friend_list still shows an empty dialog and returns true.
        boolean onData(String data) {
            String[] friends = null;

            try {
                JSONTokener tokener = new JSONTokener(data);
                JSONObject json = (JSONObject) tokener.nextValue();
                int status = json.getInt("status");
                if (status == 0) {
                    JSONArray jsonFriendList = json.getJSONArray("friend_list");
                    friends = new String[jsonFriendList.length()];
                    for (int i = 0; i < jsonFriendList.length(); ++i) {
                        JSONObject item = jsonFriendList.getJSONObject(i);
                        // The result is discarded, but a missing or non-integer uid throws
                        // JSONException here, which rejects the whole list.
                        item.getInt("uid");
                        friends[i] = item.getString("username");
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }

            if (friends == null) {
                return false;
            }

            Collator comparator = Collator.getInstance();

            // Sorting with the locale's Collator happens before the dialog is built. Checked
            // positions therefore index straight into this sorted array.
            Arrays.sort(friends, comparator);

            final String[] friendsRef = friends;

            new AlertDialog.Builder(PostActivity.this)
                    .setTitle(R.string.post_dlg_at_title)
                    .setMultiChoiceItems(friendsRef, null, null)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // insert @name to edit text
                            AlertDialog dlg = (AlertDialog) dialog;
                            // The sparse array can also hold entries for items that were checked
                            // and then unchecked, with the value false. That is why each key's
                            // value is tested, not just its presence.
                            SparseBooleanArray array = dlg.getListView().getCheckedItemPositions();
                            StringBuilder builder = new StringBuilder();
                            for (int i=0; i<array.size(); ++i) {
                                int key = array.keyAt(i);
                                if (array.get(key)) {
                                    // Checking friends "a" and "b" yields "[@]a[/@] [@]b[/@] ",
                                    // with a trailing space after each mention so typing can
                                    // continue.
                                    builder.append(String.format("[@]%s[/@] ", friendsRef[key]));
                                }
                            }

                            // getSelectionStart is -1 when the field has no cursor. Both that case
                            // and a cursor at the very end append; otherwise the mentions are
                            // inserted at the cursor position.
                            int index = textEdit.getSelectionStart();
                            Editable edit = textEdit.getEditableText();
                            if (index < 0 || index >= edit.length())
                                edit.append(builder);
                            else
                                edit.insert(index, builder);
                        }
                    })
                    .setNeutralButton(R.string.action_refesh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Refresh drops the cached list and re-runs this listener. Because the
                            // cache is now empty, the click goes to the network and shows the
                            // loading dialog again.
                            ContentCacheManager.purge(requestUrl, cookies);
                            btnAt.callOnClick();
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public void onClick(View v) {
            cookies = UserAdapter.getCurrentUserData().cookies;
            ApplicationEx app = (ApplicationEx)getApplication();
            // On a cache hit the friend dialog opens at once, with no request and no loading
            // dialog.
            String cache = ContentCacheManager.get(requestUrl, cookies);
            if (cache != null) {
                onData(cache);
            }
            else {
                final AlertDialog loadingDlg = new AlertDialog.Builder(PostActivity.this).setMessage(R.string.post_dlg_loading_friend_list).show();
                RequestEx req = NetworkManager.makeRequest(requestUrl,
                        Request.Method.GET,
                        new Response.Listener<RequestEx.ResponseEx>() {
                            @Override
                            public void onResponse(RequestEx.ResponseEx response) {
                                // If the user has already dismissed the loading dialog, the
                                // response is ignored entirely: no friend dialog appears and
                                // nothing is cached.
                                if (loadingDlg.isShowing()) {
                                    loadingDlg.dismiss();
                                    // Only a response that parsed and displayed is cached, so a
                                    // failed or nonzero-status reply is fetched again next time.
                                    if (onData(response.data)) {
                                        ContentCacheManager.put(requestUrl, cookies, response.data);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network error only closes the loading dialog. The user gets no
                                // message and can tap the button again.
                                loadingDlg.dismiss();
                            }
                        });
                // With no cookies the request goes out without a cookie header.
                if (cookies != null)
                    req.addCookie(RequestEx.cookieStrToMap(cookies));

                app.mNetworkManager.startRequest(req);
            }
        }
    };

    /**
     * Any type other than the two handled ones logs and throws IllegalArgumentException, so the
     * activity fails during creation instead of showing a half-set-up screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);

        switch (type) {
            case TYPE_NEW_THREAD:
                setContentView(R.layout.activity_new_thread);
                setTitle(getString(R.string.title_activity_new_thread));
                fid = intent.getIntExtra("fid", 0);
                break;
            case TYPE_NEW_POST:
                setContentView(R.layout.activity_new_post);
                setTitle(getString(R.string.title_activity_new_post));
                tid = intent.getIntExtra("tid", 0);
                replyPid = intent.getIntExtra("pid", 0);
                break;
            default:
                Log.e(TAG, "invalid layout type");
                throw new IllegalArgumentException();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Resolves the theme's accent colour once for updateButtons. The TypedArray must be
        // recycled after use.
        TypedArray arr = obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        colorAccent = arr.getColor(0, 0);
        arr.recycle();

        noCategory = getString(R.string.post_category_none);
        contentView = findViewById(android.R.id.content);
        progressBar = contentView.findViewById(R.id.post_progress);
        titleEdit = contentView.findViewById(R.id.edit_title);
        textEdit = contentView.findViewById(R.id.edit_text);
        categorySpinner = contentView.findViewById(R.id.spin_category);
        categoryLayout = contentView.findViewById(R.id.layout_post_category);
        categories = new ArrayList<>();
        categoryAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, categories);
        // Each optional view is null-checked, so a layout without a spinner or one of the buttons
        // simply skips wiring it. updateButtons and updateCategories only dereference these views
        // for the thread type.
        if (categorySpinner != null)
            categorySpinner.setAdapter(categoryAdapter);

        btnPermission = contentView.findViewById(R.id.btn_post_permission);
        if (btnPermission != null) {
            btnPermission.setOnClickListener(btnPermissionListener);
        }
        btnPrice = contentView.findViewById(R.id.btn_post_price);
        if (btnPrice != null) {
            btnPrice.setOnClickListener(btnPriceListener);
        }
        btnAt = contentView.findViewById(R.id.btn_post_at);
        if (btnAt != null) {
            btnAt.setOnClickListener(btnAtListener);
        }
    }

    /**
     * Because the check runs on every start, leaving and returning after a failed preload retries
     * it automatically. A successful load is kept.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (data == null)
            loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post, menu);
        // The menu supplies action_submit, which onOptionsItemSelected routes to submit; every
        // other item falls through to the superclass.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
            case R.id.action_submit:
                submit();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    /**
     * Runs only for threads. Nonzero values tint the button with the accent colour; otherwise the
     * filter is Color.WHITE.
     */
    void updateButtons() {
        if ((type & TYPE_THREAD) != 0) {
            if (readPermission > 0)
                btnPermission.setColorFilter(colorAccent);
            else
                btnPermission.setColorFilter(Color.WHITE);

            if (threadPrice > 0)
                btnPrice.setColorFilter(colorAccent);
            else
                btnPrice.setColorFilter(Color.WHITE);
        }
    }

    /**
     * Builds the spinner list in the order submit depends on: an optional "none" entry at position
     * 0 when a category is not required, then category names in data order. With categories
     * [(5,"A"),(7,"B")] and none required, the list is ["none","A","B"].
     */
    void updateCategories() {
        if (data == null || (type & TYPE_THREAD) == 0)
            return;

        categories.clear();
        if (data.categories.isEmpty()) {
            // With no categories the whole category row is hidden, so the spinner stays empty and
            // submit sees no selection.
            categoryLayout.setVisibility(View.GONE);
        }
        else {
            categoryLayout.setVisibility(View.VISIBLE);
            if (!data.categoryRequired) {
                categories.add(noCategory);
            }
            for (Pair<Integer, String> p : data.categories) {
                categories.add(p.second);
            }
        }
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * The progress bar becomes visible here, so submit ignores taps until one of the callbacks
     * hides it. Both branches record the new form hash in the current user's extra strings under
     * "form_hash".
     */
    public void loadData() {
        final ApplicationEx app = (ApplicationEx)getApplication();
        final String cookies = UserAdapter.getCurrentUserData().cookies;
        final int uid = UserAdapter.getCurrentUser();
        progressBar.setVisibility(View.VISIBLE);

        switch (type) {
            case TYPE_NEW_THREAD:
                PostAdapter.prepareNewThread(app.mNetworkManager, fid, cookies, new PostAdapter.PreloadListener() {
                    @Override
                    public void onData(PostAdapter.PreloadData data) {
                        PostActivity.this.data = data;
                        // Only the thread branch refreshes categories and button tints, because
                        // the reply layout does not use them.
                        updateCategories();
                        updateButtons();

                        UserAdapter.updateExtraString(uid, "form_hash", data.formHash);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String errCode) {
                        progressBar.setVisibility(View.GONE);
                        // The snackbar's refresh action simply calls loadData again, which repeats
                        // the same preload request.
                        Snackbar.make(contentView, R.string.post_preload_error, Snackbar.LENGTH_LONG)
                                .setAction(R.string.action_refesh, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadData();
                                    }
                                })
                                .show();
                    }
                });
                break;
            case TYPE_NEW_POST:
                PostAdapter.prepareNewPost(app.mNetworkManager, tid, replyPid, cookies, new PostAdapter.PreloadListener() {
                    @Override
                    public void onData(PostAdapter.PreloadData data) {
                        PostActivity.this.data = data;

                        UserAdapter.updateExtraString(uid, "form_hash", data.formHash);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String errCode) {
                        progressBar.setVisibility(View.GONE);
                        Snackbar.make(contentView, R.string.post_preload_error, Snackbar.LENGTH_LONG)
                                .setAction(R.string.action_refesh, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadData();
                                    }
                                })
                                .show();
                    }
                });
                break;
        }
    }

    /**
     * Returns early while a preload or submit is in flight, because either one leaves the progress
     * bar visible.
     */
    void submit() {
        if (progressBar.getVisibility() == View.VISIBLE)
            return;

        util.hideKeyboard(this, textEdit);

        // Without preload data there is no form hash to send, so the user is offered a reload
        // instead.
        if (data == null) {
            Snackbar.make(contentView, R.string.post_preload_error, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_refesh, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadData();
                        }
                    })
                    .show();
            return;
        }

        ApplicationEx app = (ApplicationEx) getApplication();
        String cookies = UserAdapter.getCurrentUserData().cookies;
        // On success the new tid and pid go back to the caller with RESULT_OK and the activity
        // finishes. On failure the snackbar action reloads preload data, and the user must press
        // submit again.
        PostAdapter.ResultListener listener = new PostAdapter.ResultListener() {
            @Override
            public void onData(int tid, int pid) {
                progressBar.setVisibility(View.GONE);
                Intent intent = new Intent();
                intent.putExtra("tid", tid);
                intent.putExtra("pid", pid);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(String errCode) {
                progressBar.setVisibility(View.GONE);
                Snackbar.make(contentView, R.string.post_failed, Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_refesh, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadData();
                            }
                        })
                        .show();
            }
        };

        switch (type) {
            case TYPE_NEW_THREAD: {
                title = titleEdit.getText().toString();
                text = textEdit.getText().toString();
                // Maps the spinner position back through updateCategories' layout. With required
                // categories, index 1 gives categories[1].first. Without them, index 0 gives 0,
                // meaning none, and index 2 with [(5,"A"),(7,"B")] gives 7. An index of -1 (no
                // selection) or one out of range leaves categoryId at its previous value.
                int spinnerIndex = categorySpinner.getSelectedItemPosition();
                if (spinnerIndex >= 0) {
                    if (data.categoryRequired) {
                        if (spinnerIndex < data.categories.size())
                            categoryId = data.categories.get(spinnerIndex).first;
                    } else {
                        if (spinnerIndex < data.categories.size() + 1) {
                            if (spinnerIndex == 0)
                                categoryId = 0;
                            else
                                categoryId = data.categories.get(spinnerIndex - 1).first;
                        }
                    }
                }
                PostAdapter.ThreadData sd = new PostAdapter.ThreadData();
                sd.formHash = data.formHash;
                sd.fid = fid;
                sd.categoryId = categoryId;
                sd.title = title;
                sd.text = text;
                sd.readPermission = readPermission;
                sd.threadPrice = threadPrice;
                PostAdapter.submitNewThread(app.mNetworkManager, sd, cookies, listener);
                break;
            }
            case TYPE_NEW_POST: {
                text = textEdit.getText().toString();
                PostAdapter.PostData sd = new PostAdapter.PostData();
                sd.formHash = data.formHash;
                sd.tid = tid;
                sd.pid = replyPid;
                sd.text = text;
                // Reply context comes from the preload data, not from the user's input.
                sd.notificationTarget = data.notificationTarget;
                sd.quoteContent = data.quoteContent;
                PostAdapter.submitNewPost(app.mNetworkManager, sd, cookies, listener);
                break;
            }
        }

        // Marks the activity busy after the request is issued. Each listener callback hides the
        // bar again, which re-enables submit.
        progressBar.setVisibility(View.VISIBLE);
    }
}
