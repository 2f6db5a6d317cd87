/*
 * Shows the list of forum groups and opens a ForumDisplayFragment for the chosen group, passing on
 * its gid and title. loadContent parses the group array into the shared list, taking it either
 * from a response cached by ContentCacheManager under key 0 or from a network reply.
 * onDataInvalidate then refreshes the adapter. Unlike the per-group view, a cached list is shown
 * with no network refresh at all. Only a reload through the menu, or the reload and retry
 * messages, goes back to the server.
 */
package net.belsalin.tut;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

import name.galvirex.FakeMenuItem;
import name.galvirex.ProxyManager;
import name.galvirex.RequestEx;
import name.galvirex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group display fragment. Shows all forum groups
 */
public class GroupDisplayFragment extends DZFragment {
    /**
     * Instantiates a new instance of <code>GroupDisplayFragment</code>
     * @return GroupDisplayFragment instance
     */
    static GroupDisplayFragment newInstance() {
        GroupDisplayFragment f = new GroupDisplayFragment();
        return f;
    }
    /**
     * One row: the gid it opens and the group title it shows.
     */
    class GroupItem {
        int    gid;
        String title;
    }
    /**
     * Binds straight from the fragment's list, which onCreateView creates before the adapter is
     * attached.
     */
    class GroupAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.title.setText(list.get(position).title);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_display,
                    parent, false);
            return new ViewHolder(v);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemGroupDisplayTitle);
            // Make item view respond to clicks and long clicks
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row position indexes list directly, and the group's title is passed on
                    // as the next view's initial title in place of the "GID:" placeholder.
                    int pos = getPosition(); GroupItem item = list.get(pos);
                    Log.v(TAG, "selected gid " + String.valueOf(item.gid));
                    util.switchContent(getFragmentManager(), R.id.container,
                            ForumDisplayFragment.newInstance(item.gid, item.title));
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    // A long press only shows the group id as a toast and returns true to consume
                    // the event.
                    int pos = getPosition(); GroupItem item = list.get(pos);
                    Toast.makeText(mainActivity, String.format("GID:%d", item.gid),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    public GroupAdapter adapter;
    public ArrayList<GroupItem> list;
    public RecyclerView lv;
    /**
     * Only true during the synchronous loadContent call from onOptionsItemSelected, where it makes
     * loadContent skip the cache.
     */
    boolean forceReload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "function onCreateView");
        MainActivity mainActivity = (MainActivity)getActivity();
        // Inflate the layout for this fragment
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_group_display, container, false);
        // The retained instance keeps its list across view rebuilds, so rows survive without
        // reparsing.
        if (list == null) list = new ArrayList<>();
        TypedArray arr = mainActivity.obtainStyledAttributes(new int[]{R.attr.listDivider});
        // Theme listDivider colour with a white fallback; the TypedArray is recycled straight
        // after the read.
        int dividerColor = arr.getColor(0, Color.WHITE); arr.recycle();
        lv = v.findViewById(R.id.groupDisplayListView);
        adapter = new GroupAdapter();
        lv.setLayoutManager(new LinearLayoutManager(mainActivity));
        lv.addItemDecoration(
                // Simple divider in the theme's list divider colour
                new HorizontalDividerItemDecoration.Builder(mainActivity).color(dividerColor).build());
        lv.setAdapter(adapter);
        return v;
    }

    @Override
    public void onMessage(String msg) {
        switch (msg) {
            case "reload":
            case "retry":
                // Both reload and retry run the same path as the refresh menu item; any other
                // message is ignored.
                onOptionsItemSelected(new FakeMenuItem(R.id.action_reload));
                break;
        }
    }

    @Override
    public void onDataInvalidate() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discuz_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_reload:
                forceReload = true;
                // forceReload is read only inside the synchronous loadContent call, so clearing it
                // afterwards cannot affect the queued request.
                loadContent();
                forceReload = false;
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getContextTitle() {
        // A fixed title from resources, since the group list reply supplies no name that is read
        // here.
        return getString(R.string.title_forums);
    }

    @Override
    public void loadContent() {
        Log.v(TAG, "function loadContent");
        final MainActivity mainActivity = (MainActivity)getActivity();
        // Check if local cache exists
        String lastResponse = ContentCacheManager.getGroupContent(0);
        OnQueryListener listener = new OnQueryListener() {
            // Set only by network replies, because processResponse does not call onRawResponse; a
            // cached replay leaves it null, so onFinishQuery does not rewrite the cache.
            String currentResponse = null;

            @Override
            protected void onRawResponse(MainActivity mainActivity, String response) {
                super.onRawResponse(mainActivity, response);
                currentResponse = response;
            }

            @Override
            protected boolean onParseJSON(MainActivity mainActivity, JSONObject mainObj) throws JSONException {
                JSONArray arr = mainObj.getJSONArray("group");
                // Clearing first makes each parse replace the rows. A missing title or gid throws
                // JSONException, which processResponse reports as json_error.
                list.clear();
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject gp = arr.getJSONObject(i);
                    GroupItem item = new GroupItem();
                    item.title = gp.getString("title");
                    item.gid   = gp.getInt("gid");
                    list.add(item);
                }
                return super.onParseJSON(mainActivity, mainObj);
            }

            @Override
            protected void onFinishQuery(MainActivity mainActivity, HashMap<String, String> cookies) {
                if (currentResponse != null)
                    ContentCacheManager.putGroupContent(0, currentResponse);
                super.onFinishQuery(mainActivity, cookies);
            }
        };
        // The cache is used only when an entry exists, no reload is forced and enableContentCache
        // is on (default true). The cached text is replayed locally, and no request follows.
        if (lastResponse != null && !forceReload && getPrefs().getBoolean("enableContentCache", true)) {
            RequestEx.DetailedResponse dr = new RequestEx.DetailedResponse(); dr.data = lastResponse;
            processResponse(listener, dr);
        }
        else {
            String requestUrl = ProxyManager.makeUrl(
                    "forum.php?mobile=yes&tsdmapp=1");
            // This request shows the progress dialog, which its response or error handler
            // dismisses; the reply's raw text then refreshes the key 0 cache entry.
            RequestEx req = makeRequest(requestUrl, Request.Method.GET, listener);
            mainActivity.mQueue.add(req);
        }
    }
}
