/*
 * Provides a screen for writing a new thread, a reply to a thread or post, or an edit of a post,
 * and sends it to the forum through requests queued on the activity's queue. loadContent fetches a
 * form hash plus data that depends on the post type into shared fields: categories, the existing
 * subject and text, or reply notice fields. It then fills the views and either focuses the input
 * or, with auto-submit set, calls submit at once. submit reads the views, rewrites the text per
 * the checkboxes, lets an optional OnSubmitListener veto or alter the outgoing Submit, and posts
 * the form. An empty form hash blocks submit, so loadContent must succeed first; on success the
 * screen may close and refresh the fragment beneath it.
 */
package net.belsalin.tut;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.galvirex.ProxyManager;
import name.galvirex.RequestEx;
import name.galvirex.TSDMProgressDialog;
import name.galvirex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for composing a reply or thread
 */

public class PostFragment extends DZFragment {
    /**
     * Log tag used by the Log calls in this class.
     */
    public static final String TAG = "PostFragment";

    /**
     * Categories
     */
    public static class ThreadCategory {
        /**
         * Category name
         */
        public String categoryName;

        /**
         * Category ID
         */
        public int categoryId;
    }
    
    /**
     * Drives the branches that pick the layout, the load URL, the server fields parsed, the submit
     * URL and the form parameters sent.
     */
    public enum PostType {
        /**
         * New thread (need forum id)
         */
        NEW_THREAD,

        /**
         * Reply to a thread (need thread id)
         */
        REPLY_THREAD,

        /**
         * Reply to a post (need post id, and quote it)
         */
        REPLY_POST,

        /**
         * Edit a post (need post id)
         */
        EDIT
    }

    /**
     * Auto submit flag
     */
    boolean autoSubmit;

    /**
     * Default title
     */
    String defTitle;

    /**
     * Default content
     */
    String defContent;

    /**
     * Forum ID, if applicable
     */
    int fid;

    /**
     * Thread ID
     */
    int tid;

    /**
     * Post ID
     */
    int pid;

    /**
     * Post type
     */
    PostType type;

    /**
     * To see if edit data has been queried
     */
    boolean editDataQueried = false;

    /**
     * Form hash
     */
    String formHash = "";

    /**
     * Current view
     */
    View mView;

    /**
     * Thread categories, if applicable
     */
    ArrayList<ThreadCategory> threadCategories;

    /**
     * Primary notification target
     */
    String notificationTarget = "";

    /**
     * Primary notification
     */
    String notificationMessage = "";

    /**
     * Primary notification quote
     */
    String notificationQuote = "";

    /**
     * Target username
     */
    String targetUsername = "";

    /**
     * Post edit: read permission
     */
    int editReadPermission;

    /**
     * Post edit: thread price
     */
    int editThreadPrice;

    /**
     * Listener of submission and its result
     */
    public interface OnSubmitListener {
        /**
         * Called by submit with the prepared Submit before the request is queued; returning false
         * keeps the request from being sent. Changes made to the Submit's message, subject or
         * category are what gets posted, because submit reads those fields back afterwards.
         */
        boolean onSubmit(@NonNull Submit submission);

        /**
         * Receives true after a successful post, once the toast is shown, and false from the
         * submit request's error path; a vetoed submission never reaches it.
         */
        void onResult(boolean result);
    }

    /**
     * Set only by the longest newInstance overload; it may be null, and each use checks for that.
     */
    OnSubmitListener listener;

    /**
     * Creates a new instance of the fragment
     * @param fid forum ID
     * @param pid post ID
     * @param tid thread ID
     * @param type requested reply type
     * @return the created fragment
     */
    static PostFragment newInstance(int fid, int tid, int pid, @NonNull PostType type) {
        Log.v(TAG, "function newInstance");
        // Fields are set directly on the new instance; onSaveInstanceState later copies the ids
        // and type into the bundle.
        PostFragment f = new PostFragment();
        f.fid = fid;
        f.tid = tid;
        f.pid = pid;
        f.type = type;
        // Auto-submit starts off; only the overload taking title and content can turn it on.
        f.autoSubmit = false;
        return f;
    }

    /**
     * Creates a new instance of the fragment
     * @param fid forum ID
     * @param pid post ID
     * @param tid thread ID
     * @param type requested reply type
     * @param target target username
     * @return the created fragment
     */
    static PostFragment newInstance(int fid, int tid, int pid, @NonNull PostType type, @NonNull String target) {
        // Builds on the base overload; a non-empty target name keeps the mention checkbox enabled,
        // and submit prefixes it as a mention tag.
        PostFragment f = newInstance(fid, tid, pid, type);
        f.autoSubmit = false;
        f.targetUsername = target;
        return f;
    }

    /**
     * Creates a new instance of the fragment
     * @param fid forum ID
     * @param pid post ID
     * @param tid thread ID
     * @param type requested reply type
     * @param target target username
     * @param title default title
     * @param content default content
     * @param autoSubmit auto submit flag
     * @param listener completion listener
     * @return the created fragment
     */
    static PostFragment newInstance(int fid, int tid, int pid, @NonNull PostType type,
                                    @NonNull String target, @NonNull String title,
                                    @NonNull String content, boolean autoSubmit,
                                    OnSubmitListener listener) {
        // Chains through both shorter overloads, then adds the default texts, the auto-submit flag
        // and the listener. onCreateView puts the title only into a new-thread form, while the
        // content fills any form.
        PostFragment f = newInstance(fid, tid, pid, type, target);
        f.defTitle = title;
        f.defContent = content;
        f.autoSubmit = autoSubmit;
        f.listener = listener;
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the ids, type, edit data, form hash and reply notice fields so onCreate can
        // restore them; the default texts, auto-submit flag, listener and category list are held
        // only on the instance.
        super.onSaveInstanceState(outState);
        outState.putInt("fid", fid);
        outState.putInt("tid", tid);
        outState.putInt("pid", pid);
        outState.putSerializable("type", type);
        outState.putBoolean("editDataQueried", editDataQueried);
        outState.putBoolean("editIsFirstFloor", editIsFirstFloor);
        outState.putInt("editReadPermission", editReadPermission);
        outState.putInt("editThreadPrice", editThreadPrice);
        outState.putString("formHash", formHash);
        outState.putString("notificationMessage", notificationMessage);
        outState.putString("notificationQuote", notificationQuote);
        outState.putString("notificationTarget", notificationTarget);
        outState.putString("targetUsername", targetUsername);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being recreated, so the saved values are copied
        // back; threadCategories stays null until loadContent parses again.
        if (savedInstanceState != null) {
            fid = savedInstanceState.getInt("fid");
            tid = savedInstanceState.getInt("tid");
            pid = savedInstanceState.getInt("pid");
            type = (PostType) savedInstanceState.getSerializable("type");
            editDataQueried = savedInstanceState.getBoolean("editDataQueried");
            editIsFirstFloor = savedInstanceState.getBoolean("editIsFirstFloor");
            editReadPermission = savedInstanceState.getInt("editReadPermission");
            editThreadPrice = savedInstanceState.getInt("editThreadPrice");
            formHash = savedInstanceState.getString("formHash");
            notificationMessage = savedInstanceState.getString("notificationMessage");
            notificationQuote = savedInstanceState.getString("notificationQuote");
            notificationTarget = savedInstanceState.getString("notificationTarget");
            targetUsername = savedInstanceState.getString("targetUsername");
        }
    }

    /**
     * Post edit: whether the edited post is the first floor
     */
    boolean editIsFirstFloor;

    /**
     * Edit command
     * @param itemId menu item id
     * @return true if edit command performed
     */
    public boolean onEditCommand(int itemId) {
        // Each case wraps the current selection in a pair of forum tags and replaces it in place;
        // an empty selection inserts an empty tag pair at the caret.
        boolean handled = true;
        final EditText tv = mView.findViewById(R.id.postEdit);
        final int start = tv.getSelectionStart();
        final int end = tv.getSelectionEnd();
        switch (itemId) {
            case R.id.action_edit_bold: {
                CharSequence selection = tv.getText().subSequence(start, end);
                selection = "[b]" + selection + "[/b]";
                tv.getText().replace(start, end, selection);
                // The new selection covers the whole wrapped text: "abc" selected at 4..7 becomes
                // "[b]abc[/b]", ten characters long, and 4..14 is selected.
                tv.setSelection(start, selection.length() + start);
                break;
            }
            case R.id.action_edit_italic: {
                CharSequence selection = tv.getText().subSequence(start, end);
                selection = "[i]" + selection + "[/i]";
                tv.getText().replace(start, end, selection);
                tv.setSelection(start, selection.length() + start);
                break;
            }
            case R.id.action_edit_underline: {
                CharSequence selection = tv.getText().subSequence(start, end);
                selection = "[u]" + selection + "[/u]";
                tv.getText().replace(start, end, selection);
                tv.setSelection(start, selection.length() + start);
                break;
            }
            case R.id.action_edit_strike: {
                CharSequence selection = tv.getText().subSequence(start, end);
                selection = "[s]" + selection + "[/s]";
                tv.getText().replace(start, end, selection);
                tv.setSelection(start, selection.length() + start);
                break;
            }
            case R.id.action_edit_size: {
                CharSequence selection = tv.getText().subSequence(start, end);
                selection = "[size=3]" + selection + "[/size]";
                tv.getText().replace(start, end, selection);
                // "[size=" is six characters long, so start+6..start+7 selects only the digit 3,
                // ready to be typed over.
                tv.setSelection(start + 6, start + 7);
                break;
            }
            case R.id.action_edit_color: {
                CharSequence selection = tv.getText().subSequence(start, end);
                selection = "[color=Red]" + selection + "[/color]";
                tv.getText().replace(start, end, selection);
                // "[color=" is seven characters long, so start+7..start+10 selects the word Red,
                // ready for another colour name.
                tv.setSelection(start + 7, start + 10);
                break;
            }
            case R.id.action_edit_url: {
                CharSequence selection = tv.getText().subSequence(start, end);
                selection = "[url]" + selection + "[/url]";
                tv.getText().replace(start, end, selection);
                // The selection skips the 5-character opening tag and the 6-character closing tag,
                // leaving the original text selected. With an empty selection at caret 0,
                // "[url][/url]" is 11 long and the caret lands at 5, between the tags.
                tv.setSelection(start + 5, selection.length() + start - 6);
                break;
            }
            case R.id.action_edit_at: {
                CharSequence selection = tv.getText().subSequence(start, end);
                selection = "[@]" + selection + "[/@]";
                tv.getText().replace(start, end, selection);
                // Same as the url case with 3- and 4-character tags, so the selected name sits
                // between [@] and [/@].
                tv.setSelection(start + 3, selection.length() + start - 4);
                break;
            }
            default:
                // Unknown ids return false, so onOptionsItemSelected and the selection toolbar can
                // fall through to other handling.
                handled = false;
                break;
        }
        return handled;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Activity reference captured for the selection action mode callback below.
        final MainActivity mainActivity = (MainActivity) getActivity();

        int id = 0;
        // New-thread and edit share the layout with title and category fields; both reply types
        // use the reply layout.
        switch (type) {
            case NEW_THREAD:
            case EDIT:
                id = R.layout.fragment_post_newthread;
                break;
            case REPLY_THREAD:
            case REPLY_POST:
                id = R.layout.fragment_post_reply;
                break;
        }

        mView = inflater.inflate(id, container, false);

        // The default title goes only into a new-thread form; an edit's title comes from the
        // server in loadContent.
        if (defTitle != null && type == PostType.NEW_THREAD) {
            TextView tv = mView.findViewById(R.id.postTitle);
            tv.setText(defTitle);
        }

        // The default content fills any form type; for edits, onFinishQuery later overwrites it
        // with the server's message.
        if (defContent != null) {
            TextView tv = mView.findViewById(R.id.postEdit);
            tv.setText(defContent);
        }

        EditText tv = mView.findViewById(R.id.postEdit);
        // Adds the same formatting commands to the text selection toolbar; clicks go to
        // onEditCommand, whose result tells the framework whether the item was handled.
        tv.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                mainActivity.getMenuInflater().inflate(R.menu.discuz_post_edit, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu needed no update.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return (onEditCommand(menuItem.getItemId()));
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });

        return mView;
    }

    @Override
    public void onMessage(String msg) {
        // "retry" and "submit" both resend through submit, and "reload" reruns loadContent; any
        // other message is ignored.
        switch (msg) {
            case "reload":
                loadContent();
                break;
            case "retry":
                submit();
                break;
            case "submit":
                submit();
                break;
        }
    }

    @Override
    public void onDataInvalidate() {
        // Runs only once loadContent has created threadCategories and while the fragment is
        // attached, since it reads views and string resources.
        if (threadCategories != null && isAdded()) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            // A new thread, or an edit of the first floor, gets one spinner row per category in
            // list order, so a row index equals a list index; an empty list shows a single "no
            // category" row.
            if (type == PostType.NEW_THREAD || (type == PostType.EDIT && editIsFirstFloor)) {
                Spinner sp = mView.findViewById(R.id.postCategory);
                ArrayList<String> options = new ArrayList<>();
                if (!threadCategories.isEmpty()) {
                    for (ThreadCategory t: this.threadCategories) {
                        options.add(t.categoryName);
                    }
                } else {
                    options.add(getString(R.string.ui_thread_no_category));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity,
                        android.R.layout.simple_spinner_dropdown_item, options);
                sp.setAdapter(adapter);
            } else if (type == PostType.EDIT) {
                Spinner sp = mView.findViewById(R.id.postCategory);
                ArrayList<String> options = new ArrayList<>();
                options.add(getString(R.string.ui_thread_no_category));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity,
                        android.R.layout.simple_spinner_dropdown_item, options);
                sp.setAdapter(adapter);
                sp.setEnabled(false);
            }
            // With no target name a mention is impossible, so the checkbox is disabled; submit
            // also skips the mention when the name is empty.
            if (targetUsername.isEmpty() && (type == PostType.REPLY_POST || type == PostType.REPLY_THREAD)) {
                CheckBox mentionAuthor = mView.findViewById(R.id.postMentionAuthor);
                mentionAuthor.setEnabled(false);
            }
            mainActivity.setContextTitle(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both the submit menu and the formatting menu are added; formatting items reach
        // onEditCommand through onOptionsItemSelected.
        inflater.inflate(R.menu.discuz_post_fragment, menu);
        inflater.inflate(R.menu.discuz_post_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Formatting ids are tried first. Anything else, including submit, is also passed to the
        // superclass, whose answer becomes the result; if the activity is gone, nothing runs and
        // true is returned.
        boolean handled = true;
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            int id = item.getItemId();
            if (!onEditCommand(id)) {
                switch (id) {
                    case R.id.action_submit:
                        submit();
                        break;
                }
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public String getContextTitle() {
        // Before edit data arrives, the generic edit title is shown; once editDataQueried is set,
        // the title tells editing a thread (first floor) from editing a post. A type matching none
        // of these gives an empty string.
        return type == PostType.NEW_THREAD ? getString(R.string.annotation_newthread) :
                (type == PostType.REPLY_POST || type == PostType.REPLY_THREAD) ? getString(R.string.annotation_reply) :
                    type == PostType.EDIT ? (editDataQueried ? (editIsFirstFloor ? getString(R.string.annotation_edit_thread) : getString(R.string.annotation_edit_post)) :
                            getString(R.string.annotation_edit)) : "";
    }

    @Override
    public void loadContent() {
        Log.i(TAG, "function loadContent");
        // mContentLoaded and isAdded guard against loading again and against loading while
        // detached.
        if (!mContentLoaded && isAdded()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            String requestUrl = "";
            // Each type's URL carries only the ids it needs, and a reply to a post adds repquote
            // with the post id; Locale.US keeps the %d digits ASCII whatever the device locale.
            switch (type) {
                case NEW_THREAD:
                    requestUrl = String.format(Locale.US, ProxyManager.makeUrl("forum.php?mod=post&action=newthread&fid=%d&mobile=yes&tsdmapp=1"), fid);
                    break;
                case EDIT:
                    requestUrl = String.format(Locale.US, ProxyManager.makeUrl("forum.php?mod=post&action=edit&fid=%d&tid=%d&pid=%d&mobile=yes&tsdmapp=1"), fid, tid, pid);
                    break;
                case REPLY_THREAD:
                    requestUrl = String.format(Locale.US, ProxyManager.makeUrl("forum.php?mod=post&action=reply&fid=%d&tid=%d&mobile=yes&tsdmapp=1"), fid, tid);
                    break;
                case REPLY_POST:
                    requestUrl = String.format(Locale.US, ProxyManager.makeUrl("forum.php?mod=post&action=reply&fid=%d&tid=%d&repquote=%d&mobile=yes&tsdmapp=1"), fid, tid, pid);
                    break;
            }
            showProgressDlg(true);
            RequestEx req = makeRequest(requestUrl, Request.Method.POST, new OnQueryListener() {
                @Override
                protected boolean onParseJSON(MainActivity mainActivity, JSONObject mainObj) throws JSONException {
                    formHash = mainObj.getString("formhash");
                    // A fresh list is made on each parse, so a repeated load does not append
                    // duplicate categories.
                    threadCategories = new ArrayList<>();
                    switch (type) {
                        case NEW_THREAD: {
                            // Each element of typeids is an object with typeid and name, and list
                            // order becomes spinner order.
                            JSONArray types = mainObj.getJSONArray("typeids");
                            for (int i = 0; i < types.length(); i++) {
                                JSONObject t = (JSONObject) types.get(i);
                                ThreadCategory category = new ThreadCategory();
                                category.categoryId = t.getInt("typeid");
                                category.categoryName = t.getString("name");
                                threadCategories.add(category);
                            }
                            break;
                        }
                        case EDIT: {
                            // isfirst equal to 1 marks the thread's first post; only that case
                            // later sends category, read permission and price on submit.
                            editIsFirstFloor = mainObj.getInt("isfirst") == 1;
                            editReadPermission = mainObj.getInt("readperm");
                            editThreadPrice = mainObj.getInt("price");

                            // Subject, message and type id are parked in data and read back in
                            // onFinishQuery to fill the views and select the category.
                            data.put("subject", mainObj.getString("subject"));
                            data.put("message", mainObj.getString("message"));
                            data.put("typeid", mainObj.getInt("typeid"));

                            // Unlike typeids, each element here is an object whose keys are the
                            // ids as strings and whose values are the names, so each key becomes
                            // one category.
                            JSONArray types = mainObj.getJSONArray("typeidjar");
                            for (int i = 0; i < types.length(); i++) {
                                JSONObject t = (JSONObject) types.get(i);
                                Iterator<String> keys = t.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    int typeId = Integer.parseInt(key);
                                    String typeName = t.getString(key);
                                    ThreadCategory category = new ThreadCategory();
                                    category.categoryId = typeId;
                                    category.categoryName = typeName;
                                    threadCategories.add(category);
                                }
                            }

                            // Set only after all edit fields have parsed; getContextTitle then
                            // switches from the generic edit title to thread or post.
                            editDataQueried = true;
                            break;
                        }
                        case REPLY_THREAD:
                        case REPLY_POST:
                            // These notice fields are stored unchanged and sent back with the
                            // reply in submit.
                            notificationTarget = mainObj.getString("noticeauthor");
                            notificationMessage = mainObj.getString("noticeauthormsg");
                            notificationQuote = mainObj.getString("noticetrimstr");
                            break;
                    }
                    return super.onParseJSON(mainActivity, mainObj);
                }

                @Override
                protected void onFinishQuery(MainActivity mainActivity, HashMap<String, String> cookies) {
                    // Update formhash
                    final SQLiteDatabase db = mainActivity.userDbHelper.getWritableDatabase();
                    // The hash is stored for the current user only when one was received and the
                    // uid is valid. ensureMetaRow runs first because an UPDATE on a missing row
                    // changes nothing.
                    if (!formHash.isEmpty() && UserDB.isValidUser(db, mainActivity.currentUid)) {
                        UserDB.ensureMetaRow(db, mainActivity.currentUid);
                        db.execSQL("UPDATE user_meta SET formhash=? WHERE uid=?;",
                        new Object[]{formHash, mainActivity.currentUid});
                    }
                    super.onFinishQuery(mainActivity, cookies);
                    // Selects the spinner row whose category id matches the post's typeid. The
                    // loop has no break, so with duplicate ids the last match wins, and with no
                    // match the selection is left as it was.
                    if (type == PostType.EDIT && editIsFirstFloor) {
                        Spinner sp = mView.findViewById(R.id.postCategory);
                        int cid = (int) data.get("typeid");
                        for (int i = 0; i < threadCategories.size(); i++) {
                            if (threadCategories.get(i).categoryId == cid) {
                                sp.setSelection(i);
                            }
                        }
                    }
                    // title stays null for replies, which is fine because only a new thread
                    // focuses it.
                    EditText title = null;
                    if (type == PostType.NEW_THREAD || type == PostType.EDIT) {
                        title = mView.findViewById(R.id.postTitle);
                        if (type == PostType.EDIT) title.setText((String) data.get("subject"));
                    }
                    EditText content = mView.findViewById(R.id.postEdit);
                    if (type == PostType.EDIT) content.setText((String) data.get("message"));

                    // With auto-submit, the loaded form is sent straight away without focusing any
                    // input.
                    if (autoSubmit) {
                        submit();
                    } else {
                        if (type == PostType.NEW_THREAD) {
                            util.prepareIME(title);
                        } else {
                            util.prepareIME(content);
                        }
                    }
                }

                @Override
                protected void onError(MainActivity mainActivity, String errMsg, boolean useDict) {
                    super.onError(mainActivity, errMsg, useDict);
                    // A failed load closes the composer by popping the back stack, as there is no
                    // form hash to post with.
                    mainActivity.getSupportFragmentManager().popBackStack();
                }
            }, true, false, false);
            // Results come back through the listener above; the request runs on the activity's
            // shared queue.
            mainActivity.mQueue.add(req);
        }
    }

    /**
     * Snapshot of one outgoing post handed to OnSubmitListener.onSubmit; category holds the
     * matched type id or -1.
     */
    public static class Submit {
        int fid;
        int tid;
        int pid;
        PostType type;
        int category;
        String subject;
        String message;
    }

    /**
     * Submit the current message.
     */
    private void submit() {
        // An empty form hash means loadContent has not succeeded, so nothing is sent; this also
        // covers a "retry" message that arrives before the data.
        if (formHash.isEmpty()) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        EditText tv = mView.findViewById(R.id.postEdit);
        String content = tv.getText().toString();
        // Empty text returns silently, before hideIME is reached, so the keyboard stays up.
        if (content.isEmpty()) return;
        CheckBox useSignature = mView.findViewById(R.id.postSignatureCheck);
        CheckBox autoReload = mView.findViewById(R.id.postAutoReloadCheck);
        CheckBox parseImageLink = mView.findViewById(R.id.postParseImageLinkCheck);
        // The checkboxes are looked up for every type, and the request callback below reads
        // autoReload when it runs.
        CheckBox parseUrl = mView.findViewById(R.id.postParseUrl);
        CheckBox mentionAuthor = mView.findViewById(R.id.postMentionAuthor);

        EditText title = null;
        // Title and category views exist only in the new-thread layout used by new threads and
        // edits, so both stay null for replies.
        if (type == PostType.NEW_THREAD || type == PostType.EDIT) {
            title = mView.findViewById(R.id.postTitle);
        }

        Spinner category = null;
        if (type == PostType.NEW_THREAD || type == PostType.EDIT) {
            category = mView.findViewById(R.id.postCategory);
        }

        String requestUrl = "";
        switch (type) {
            case NEW_THREAD:
                requestUrl = String.format(Locale.US, ProxyManager.makeUrl("forum.php?mod=post&action=newthread&fid=%d&topicsubmit=yes&mobile=yes&tsdmapp=1"), fid);
                break;
            case EDIT:
                // The edit URL carries no ids; fid, tid and pid are sent as form fields further
                // down instead.
                requestUrl = ProxyManager.makeUrl("forum.php?mod=post&action=edit&editsubmit=yes&mobile=yes&tsdmapp=1");
                break;
            case REPLY_THREAD:
            case REPLY_POST:
                requestUrl = String.format(Locale.US, ProxyManager.makeUrl("forum.php?mod=post&action=reply&fid=%d&tid=%d&replysubmit=yes&mobile=yes&tsdmapp=1"), fid, tid);
                break;
        }

        String subject = "";
        // Stays -1 when the list is empty, not yet parsed again after a recreation, or no name
        // matches. That value is still sent as typeid.
        int categoryId = -1;
        if ((type == PostType.NEW_THREAD || type == PostType.EDIT) && title != null) {
            subject = title.getText().toString();
            // The selected row's text is matched back to a category by name, and the first equal
            // name wins.
            if (this.threadCategories != null && !this.threadCategories.isEmpty() && category != null) {
                String typeStr = (String) category.getSelectedItem();
                for (ThreadCategory t : this.threadCategories) {
                    if (t.categoryName.equals(typeStr)) {
                        categoryId = t.categoryId;
                        break;
                    }
                }
            }
        }

        // The request is built here, but its form fields are added and it is queued only after the
        // listener allows it.
        RequestEx req = makeRequest(requestUrl, Request.Method.POST, new OnQueryListener() {
            @Override
            protected void onError(MainActivity mainActivity, String errMsg, boolean useDict) {
                super.onError(mainActivity, errMsg, useDict);
                if (listener != null) {
                    listener.onResult(false);
                }
            }

            @Override
            protected void onFinishQuery(final MainActivity mainActivity, HashMap<String, String> cookies) {
                super.onFinishQuery(mainActivity, cookies);
                FragmentManager fm = mainActivity.getSupportFragmentManager();
                // After a manual post with auto reload, the composer is popped at once so the
                // fragment beneath can be refreshed. With auto-submit, the composer is popped
                // without a refresh, and a manual post without auto reload leaves the composer
                // open.
                if (!autoSubmit) {
                    if (autoReload.isChecked()) {
                        fm.popBackStackImmediate();
                        Fragment f = fm.findFragmentById(R.id.container);
                        if (f != null) {
                            if ((type == PostType.REPLY_POST || type == PostType.REPLY_THREAD) && f instanceof ThreadFragment) {
                                // For a reply shown in a thread, the server is asked where the
                                // last post lands, and the page number is read from the redirect
                                // target.
                                String url = String.format(Locale.US, ProxyManager.makeUrl("forum.php?mod=redirect&tid=%d&goto=lastpost"), tid);
                                final TSDMProgressDialog dlg = new TSDMProgressDialog(mainActivity, true, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling the progress dialog cancels every queued
                                        // request tagged "redirect", which includes the request
                                        // below.
                                        mainActivity.mQueue.cancelAll("redirect");
                                    }
                                });
                                dlg.show();
                                RequestEx req = new RequestEx(url, new Response.Listener<RequestEx.DetailedResponse>() {
                                    @Override
                                    public void onResponse(RequestEx.DetailedResponse response) {
                                        try {
                                            // dismiss can throw IllegalArgumentException when the
                                            // dialog's window is already gone, and that is
                                            // ignored.
                                            dlg.dismiss();
                                        } catch (IllegalArgumentException ignored) {
                                        }
                                        // A redirect URL containing page=4 sets currentPage to 4;
                                        // with no match, or a number too big for int, the thread
                                        // loads page 1.
                                        Pattern pagePattern = Pattern.compile("page=([0-9]+)");
                                        Matcher m = pagePattern.matcher(response.redirectUrl);
                                        if (m.find()) {
                                            int page = 1;
                                            try {
                                                page = Integer.parseInt(m.group(1));
                                            } catch (NumberFormatException ignored) {
                                            }
                                            ((ThreadFragment) f).currentPage = page;
                                            ((ThreadFragment) f).loadData();
                                            ((ThreadFragment) f).pidAnchor = -1;
                                        } else {
                                            ((ThreadFragment) f).currentPage = 1;
                                            ((ThreadFragment) f).loadData();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        try {
                                            dlg.dismiss();
                                        } catch (IllegalArgumentException ignored) {
                                        }
                                        // The error dialog calls getString, which needs this
                                        // fragment attached, so it is skipped otherwise.
                                        if (isAdded()) {
                                            new AlertDialog.Builder(mainActivity).setTitle(R.string.wndtitle_error)
                                                    .setMessage(String.format(getString(R.string.errmsg_http_redirect), url))
                                                    .setPositiveButton(R.string.action_close, null)
                                                    .show();
                                        }
                                    }
                                });
                                req.addCookie(mainActivity.cookieStorage);
                                req.setTag("redirect");
                                // Redirects are not followed; the target is read from
                                // response.redirectUrl in the response handler above.
                                req.disableRedirect = true;
                                mainActivity.mQueue.add(req);
                            } else if (type == PostType.NEW_THREAD && f instanceof ForumFragment) {
                                ((ForumFragment) f).currentPage = 1;
                                ((ForumFragment) f).loadData(true);
                            } else if (type == PostType.EDIT && f instanceof ThreadFragment) {
                                ((ThreadFragment) f).loadData();
                            }
                        }
                    }
                } else {
                    fm.popBackStackImmediate();
                }
                // The toast and onResult(true) run for every successful post, whichever branch ran
                // above.
                Toast.makeText(mainActivity, R.string.prompt_sent, Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        });

        if (!autoSubmit && parseImageLink.isChecked()) {
            content = content.replaceAll("https?://\\S*\\.(?:jpg|jpeg|bmp|png|gif|tif|tiff)",
                    "[img]$0[/img]");
        }

        if (!autoSubmit && parseUrl.isChecked()) {
            content = content.replaceAll("(?<!\\[img\\]|\\[url\\])(https?://[^\\s\\[]*)(?!\\[/img\\])",
                    "[url]$0[/url]");
        }

        // Unlike the link rewrites, the mention also applies with auto-submit, and it goes on its
        // own first line.
        if (!targetUsername.isEmpty() && mentionAuthor.isChecked()) {
            content = String.format("[@]%s[/@]\n%s", targetUsername, content);
        }

        final Submit s = new Submit();
        s.fid = fid;
        s.tid = tid;
        s.pid = pid;
        s.type = type;
        s.category = categoryId;
        s.subject = subject;
        s.message = content;

        // Without a listener the post always goes; otherwise the listener's answer decides, and
        // false leaves the request unqueued.
        boolean allowSubmit = true;
        if (listener != null) {
            allowSubmit = listener.onSubmit(s);
        }
        if (allowSubmit) {
            req.addParam("formhash", formHash);
            req.addParam("clienthash", util.secHash(formHash));
            // The message comes from the Submit, so a listener's change to it is what gets posted.
            req.addParam("message", s.message);
            if (type == PostType.EDIT) {
                req.addParam("fid", String.valueOf(fid));
                req.addParam("tid", String.valueOf(tid));
                req.addParam("pid", String.valueOf(pid));
            }
            // Replies echo the notice fields from loadContent and name pid as the replied post;
            // for a thread reply pid is whatever the caller passed.
            if (type == PostType.REPLY_THREAD || type == PostType.REPLY_POST) {
                req.addParam("noticeauthor", notificationTarget);
                req.addParam("noticeauthormsg", notificationMessage);
                req.addParam("noticetrimstr", notificationQuote);
                req.addParam("reppid", String.valueOf(pid));
                req.addParam("reppost", String.valueOf(pid));
            }
            if (type == PostType.NEW_THREAD || type == PostType.EDIT) {
                req.addParam("subject", s.subject);
                // Only a new thread or a first-floor edit sends a type id, taken from the Submit.
                if (type == PostType.NEW_THREAD || (type == PostType.EDIT && editIsFirstFloor)) {
                    req.addParam("typeid", String.valueOf(s.category));
                }
                req.addParam("allownoticeauthor", "1");
            }
            if (!autoSubmit && useSignature.isChecked()) {
                req.addParam("usesig", "1");
            }
            // Auto-submitted posts add a fixed readperm value, and a first-floor edit also sends
            // the read permission and price parsed in loadContent.
            if (autoSubmit) {
                req.addParam("readperm", "255");
            }
            if (type == PostType.EDIT && editIsFirstFloor) {
                req.addParam("readperm", String.valueOf(editReadPermission));
                req.addParam("price", String.valueOf(editThreadPrice));
            }
            mainActivity.mQueue.add(req);
        }

        // The keyboard is hidden whether or not the listener allowed the post.
        util.hideIME(getView());
    }
}
