/*
 * Shows a rating form for one forum post and submits it. loadContent asks the server for the rate
 * options for tid and pid. It fills list with the entries the user still has quota for, remembers
 * the form hash and also saves it to user_meta, and the adapter then renders one input row per
 * entry. Typing into a row writes the parsed number straight into that row's RateItem through the
 * view tag, so submit only has to walk list to build the score parameters. submit uses the form
 * hash from the last load, falling back to the stored copy, and can pop back and ask the previous
 * screen to reload.
 */
package net.belsalin.tut;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import name.galvirex.ProxyManager;
import name.galvirex.RequestEx;
import name.galvirex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateFragment extends DZFragment {
    /**
     * Thread and post ids, set by newInstance and sent with both the load request and the submit
     * request.
     */
    int tid, pid;
    /**
     * Form hash from the last load; it stays empty until then, and submit will not send a request
     * without one.
     */
    String formHash = "";
    RecyclerView lv;
    RateAdapter adapter;
    /**
     * Quota multiplier from the server, shown by onDataInvalidate; it is reset to 0 at the start
     * of each load.
     */
    int multiplier;
    /**
     * Entries shown in the form. The adapter reads this list directly, so it is created only once,
     * survives view recreation and is cleared in place on each load.
     */
    ArrayList<RateItem> list;
    View mView;

    public static RateFragment newInstance(final int tid, final int pid) {
        final RateFragment fragment = new RateFragment();
        fragment.tid = tid;
        fragment.pid = pid;
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discuz_rank_fragment, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        mView = inflater.inflate(R.layout.fragment_rate, container, false);

        if (list == null) {
            list = new ArrayList<>();
        }

        // A new adapter per view is enough because all row state lives in list, not in the
        // adapter.
        adapter = new RateAdapter();

        lv = mView.findViewById(R.id.rateItemListView);
        lv.setLayoutManager(new LinearLayoutManager(mainActivity));
        lv.setAdapter(adapter);

        return mView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_submit:
            submit();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessage(final String msg) {
        switch (msg) {
        case "reload":
            loadContent();
            break;
        case "submit":
            submit();
            break;
        default:
            break;
        }
    }

    @Override
    public String getContextTitle() {
        return getString(R.string.annotation_rate);
    }

    @Override
    public void onDataInvalidate() {
        // Rebinding all rows picks up a reloaded list, and the multiplier text is refreshed here
        // because its value only changes when a load finishes.
        adapter.notifyDataSetChanged();
        final TextView multiplierText = mView.findViewById(R.id.rateMultiplier);
        multiplierText.setText(String.format(getString(R.string.str_rate_quota_multiplier), multiplier));
    }

    @Override
    public void loadContent() {
        // A load requested after the fragment is detached would have no activity to cast below, so
        // it is dropped.
        if (!isAdded()) {
            return;
        }

        final MainActivity mainActivity = (MainActivity) getActivity();

        // Because the list is cleared before the request is sent, a failed load leaves an empty
        // form rather than the previous entries.
        list.clear();
        multiplier = 0;

        showProgressDlg(true);

        final RequestEx req = makeRequest(
            ProxyManager.makeUrl(String.format(Locale.US, "forum.php?mod=misc&action=rate&tid=%d&pid=%d&mobile=yes&tsdmapp=1", tid, pid)),
            Request.Method.GET, new OnQueryListener() {

            @Override
            protected boolean onParseJSON(final MainActivity mainActivity,
                final JSONObject mainObj) throws JSONException {
                // The form hash is optional in the reply and falls back to empty, but multiplier
                // and items are required: getInt and getJSONArray throw JSONException when the key
                // is missing.
                formHash = mainObj.optString("formhash", "");
                multiplier = mainObj.getInt("multiplier");

                final JSONArray items = mainObj.getJSONArray("items");
                for (int i = 0; i < items.length(); ++i) {
                    final RateItem item = new RateItem();
                    final JSONObject obj = items.getJSONObject(i);

                    item.id = obj.getInt("id");
                    item.name = obj.getString("name");
                    item.available = obj.getInt("available");
                    item.floor = obj.getInt("floor");
                    item.ceil = obj.getInt("ceil");
                    // Only entries with quota left are kept; for example, items with available 3,
                    // 0 and 5 give two rows.
                    if (item.available > 0) {
                        list.add(item);
                    }
                }

                return super.onParseJSON(mainActivity, mainObj);
            }

            @Override
            protected void onFinishQuery(final MainActivity mainActivity,
                final HashMap<String, String> cookies) {
                // The hash is stored so that submit can fall back to it. ensureMetaRow runs first
                // so the UPDATE has a row to change, and a uid that is missing from the user table
                // writes nothing.
                final SQLiteDatabase db = mainActivity.userDbHelper
                        .getWritableDatabase();
                if (!formHash.isEmpty() && UserDB.isValidUser(db, mainActivity.currentUid)) {
                    // Save form hash
                    UserDB.ensureMetaRow(db, mainActivity.currentUid);
                    db.execSQL("UPDATE user_meta SET formhash=? WHERE uid=?;",
                        new Object[] { formHash, mainActivity.currentUid });
                }

                super.onFinishQuery(mainActivity, cookies);
            }

            @Override
            protected void onError(final MainActivity mainActivity,
                final String errMsg, final boolean useDict) {
                super.onError(mainActivity, errMsg, useDict);

                // After the base error handling, the rate screen is popped off the back stack
                // because it has nothing to show.
                mainActivity.getSupportFragmentManager().popBackStack();
            }
        }, true, false, false);
        mainActivity.mQueue.add(req);
    }

    void submit() {
        final MainActivity mainActivity = (MainActivity) getActivity();

        // When no load has set the hash, the copy stored for the current user is used; if that is
        // also absent, submit returns without sending a request or showing a message.
        if (formHash == null || formHash.isEmpty()) {
            formHash = UserDB.getStringMeta(mainActivity.userDbHelper
                    .getReadableDatabase(), mainActivity.currentUid, "formhash");
        }

        if (formHash == null || formHash.isEmpty()) {
            return;
        }

        final EditText reasonInput = (EditText) mView
                .findViewById(R.id.rateReason);
        final CheckBox sendNotification = (CheckBox) mView
                .findViewById(R.id.rateNotifyTarget);
        final CheckBox autoReload = (CheckBox) mView
                .findViewById(R.id.rateAutoReload);

        final RequestEx req = makeRequest(
            ProxyManager.makeUrl("forum.php?mod=misc&action=rate&ratesubmit=yes&infloat=yes&mobile=yes&tsdmapp=1"),
            Request.Method.POST, new OnQueryListener() {
            @Override
            protected void onFinishQuery(final MainActivity mainActivity,
                final HashMap<String, String> cookies) {
                Toast.makeText(mainActivity, R.string.prompt_operation_succeeded, Toast.LENGTH_SHORT).show();

                // Reload to see the rate result
                if (autoReload.isChecked()) {
                    final FragmentManager fm = mainActivity
                            .getSupportFragmentManager();
                    // popBackStackImmediate finishes the pop synchronously, so findFragmentById on
                    // the next line already returns the screen underneath, which is then told to
                    // reload.
                    fm.popBackStackImmediate();

                    final Fragment fragment = fm.findFragmentById(R.id.container);
                    if (fragment != null && fragment instanceof DZFragment) {
                        ((DZFragment) fragment).onMessage("reload");
                    }
                }
            }
        }, false, false, false);
        req.addParam("formhash", formHash);
        req.addParam("tid", String.valueOf(tid));
        req.addParam("pid", String.valueOf(pid));
        req.addParam("reason", reasonInput.getText().toString());
        // The notify option is expressed only by the presence of sendreasonpm; when the box is
        // unchecked, the field is left out.
        if (sendNotification.isChecked()) {
            req.addParam("sendreasonpm", "on");
        }
        // Each entry becomes a field named score plus id plus one, so id 0 gives score1; rows left
        // blank or holding invalid text send 0.
        for (final RateItem item : list) {
            req.addParam("score" + (item.id + 1),
                String.valueOf(item.userInput));
        }
        req.addParam("ratesubmit", "true");
        mainActivity.mQueue.add(req);

        // Hide the IME
        util.hideIME(getView());
    }

    public static class RateItem {
        /**
         * floor, ceil and available come from the server and feed the row hint; userInput holds
         * the parsed value typed into the row, 0 when blank; id names the submitted score field.
         */
        int id, floor, ceil, available, userInput;
        String name;
    }

    class RateViewHolder extends RecyclerView.ViewHolder {
        TextView itemName;
        EditText valueInput;

        RateViewHolder(final View itemView) {
            super(itemView);
            itemName = itemView.findViewById(R.id.itemRateItemName);
            valueInput = itemView.findViewById(R.id.itemRateValue);
            // The watcher is attached once per holder and finds its target through the view tag,
            // so the same holder can be rebound to other items.
            valueInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s,
                    final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s,
                    final int start, final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Blank or non-numeric text counts as 0: abc gives 0 and -5 gives -5, and a
                    // number beyond the int range also fails to parse and gives 0.
                    int value = 0;
                    final String input = s.toString();
                    if (!input.isEmpty()) {
                        try {
                            value = Integer.parseInt(input);
                        } catch (final NumberFormatException ignored) {
                        }
                    }

                    // Since binding clears the tag, the text changes made by onBindViewHolder
                    // itself are not stored into any item.
                    if (valueInput.getTag() != null) {
                        final RateItem item = (RateItem) valueInput.getTag();
                        item.userInput = value;
                    }
                }
            });
        }
    }

    class RateAdapter extends RecyclerView.Adapter<RateViewHolder> {
        @Override
        public void onBindViewHolder(final RateViewHolder holder,
            final int position) {
            final RateItem item = list.get(position);
            // Detach the previous item so setText below does not overwrite its value
            holder.valueInput.setTag(null);
            holder.itemName.setText(item.name);
            // A stored 0 is shown as an empty field, so a blank row and an entered 0 look the same
            // and both submit 0.
            if (item.userInput != 0) {
                holder.valueInput.setText(String.valueOf(item.userInput));
            } else {
                holder.valueInput.setText("");
            }
            // The hint passes floor, ceil and available to the format string, so each row shows
            // its limits without a separate label.
            holder.valueInput.setHint(String.format(getString(R.string.ui_rate_info), item.floor, item.ceil, item.available));
            // The tag is set last, so only edits made after binding reach the item.
            holder.valueInput.setTag(item);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public RateViewHolder onCreateViewHolder(final ViewGroup parent,
            final int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_rate, parent, false);
            return new RateViewHolder(v);
        }
    }
}
