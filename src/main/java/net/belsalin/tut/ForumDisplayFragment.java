/*
 * Shows the forums of one forum group (gid) as a clickable list and opens a ForumFragment for the
 * chosen forum. loadContent fills the shared list either from a server response cached by
 * ContentCacheManager under the gid or from a network request. In both cases the listener's
 * onParseJSON rebuilds list and the group title, then onDataInvalidate redraws through the
 * adapter. After a cached display, at most one background request per view creation is sent, and
 * its reply replaces both the list and the cache. gid and title survive recreation through the
 * saved state bundle.
 */
package net.belsalin.tut;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import java.util.Locale;

import name.galvirex.FakeMenuItem;
import name.galvirex.ProxyManager;
import name.galvirex.RequestEx;
import name.galvirex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forum display fragment. Generally shows all forums in 1 group
 */
public class ForumDisplayFragment extends DZFragment {
    /**
     * Static so that newInstance can log before any instance exists; inside this class it hides
     * the instance TAG inherited from DZFragment.
     */
    public static final String TAG = "ForumDisplayFragment";
    /**
     * Instantiates a new instance of <code>ForumDisplayFragment</code>
     * @param gid Parameter that will be assigned to <code>gid</code>
     * @return ForumDisplayFragment instance
     */
    public static ForumDisplayFragment newInstance(int gid) {
        // Until the server reply supplies groupname, the title is a placeholder built from the id,
        // e.g. gid 5 gives "GID:5".
        return newInstance(gid, "GID:" + String.valueOf(gid));
    }
    /**
     * Fields are set directly on the new instance rather than through arguments;
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    public static ForumDisplayFragment newInstance(int gid, String groupName) {
        Log.v(TAG, "function newInstance");
        ForumDisplayFragment f = new ForumDisplayFragment();
        f.gid = gid; f.title = groupName;
        return f;
    }

    /**
     * One row of the list, filled from one entry of the forum array; today holds that entry's
     * todaypost count.
     */
    class ForumItem {
        int    fid;
        String title;
        int   today;
    }

    /**
     * Reads the fragment's list directly, which onCreateView creates before the adapter is
     * attached, so getItemCount never sees null.
     */
    class ForumAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.title.setText(list.get(position).title);
            // The label is the tag_forum_today string followed directly by the count, with no
            // separator, so 12 posts gives that string then 12.
            holder.today.setText(String.format("%s%d", getString(R.string.tag_forum_today),
                    list.get(position).today));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forum_display,
                    parent, false);
            return new ViewHolder(v);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView today;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemForumDisplayTitle);
            today = itemView.findViewById(R.id.itemForumDisplayToday);
            // Make item view respond to clicks and long clicks
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click that lands during a list change has no position and does nothing.
                    int pos = getAdapterPosition(); if (pos == RecyclerView.NO_POSITION) return; ForumItem item = list.get(pos);
                    Log.v(TAG, "selected fid " + String.valueOf(item.fid));
                    // Replaces the fragment in R.id.container with the thread view of the tapped
                    // row's fid.
                    util.switchContent(getFragmentManager(), R.id.container,
                            ForumFragment.newInstance(item.fid));
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    // Returning true consumes the long press even when the row has no position, so
                    // no click follows it.
                    int pos = getAdapterPosition(); if (pos == RecyclerView.NO_POSITION) return true; ForumItem item = list.get(pos);
                    Toast.makeText(mainActivity, String.format("FID:%d", item.fid),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    public int gid;
    public String title;
    public RecyclerView lv;
    public ForumAdapter adapter;
    public ArrayList<ForumItem> list;
    /**
     * backgroundUpdate requests one network refresh after a cached display; forceReload makes
     * loadContent skip the cache and is only true during the synchronous call in
     * onOptionsItemSelected.
     */
    boolean backgroundUpdate = false, forceReload = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values only on recreation; a fresh instance gets them from newInstance
        // instead.
        if (savedInstanceState != null) {
            gid = savedInstanceState.getInt("gid");
            title = savedInstanceState.getString("title");
        }
    }

    @Override
    public void onMessage(String msg) {
        // Both reload and retry run the same path as the refresh menu item; any other message is
        // ignored.
        switch (msg) {
            case "reload":
            case "retry":
                onOptionsItemSelected(new FakeMenuItem(R.id.action_reload));
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("gid", gid);
        outState.putString("title", title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "function onCreateView");
        // Inflate the layout for this fragment
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_forum_display, container, false);
        MainActivity mainActivity = (MainActivity)getActivity();
        // The retained instance keeps its list when the view is rebuilt, so earlier rows reappear
        // without a reload.
        if (list == null) list = new ArrayList<>();
        TypedArray arr = mainActivity.obtainStyledAttributes(new int[]{R.attr.listDivider});
        // The divider colour comes from the theme's listDivider attribute, falling back to white;
        // the TypedArray is recycled straight after the read.
        int dividerColor = arr.getColor(0, Color.WHITE); arr.recycle();
        lv = v.findViewById(R.id.forumDisplayListView);
        adapter = new ForumAdapter();
        lv.setLayoutManager(new LinearLayoutManager(mainActivity));
        lv.addItemDecoration(
                // Simple divider in the theme's list divider colour
                new HorizontalDividerItemDecoration.Builder(mainActivity).color(dividerColor).build());
        lv.setAdapter(adapter);
        // The background refresh is allowed only when traffic is not restricted. The flag is set
        // again on each view creation and cleared by the first cached load that uses it.
        if (!util.shouldRestrictTraffic(mainActivity))
            backgroundUpdate = true;
        return v;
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
                // The flag is read only inside loadContent, before any request is queued, so
                // resetting it right after the call is enough.
                forceReload = true;
                loadContent();
                forceReload = false;
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataInvalidate() {
        // Both the cache path and the network path reach this through onFinishQuery, after list
        // has been rebuilt.
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getContextTitle() {
        return title;
    }

    @Override
    public void loadContent() {
        Log.v(TAG, "function loadContent");
        final MainActivity mainActivity = (MainActivity)getActivity();
        // Cached response text keyed by gid; null when this group has never been fetched.
        String lastResponse = ContentCacheManager.getGroupContent(gid);
        OnQueryListener listener = new OnQueryListener() {
            // Set only by network replies, because processResponse does not call onRawResponse; a
            // cached replay therefore leaves it null and does not rewrite the cache.
            String currentResponse = null;

            @Override
            protected void onRawResponse(MainActivity mainActivity, String response) {
                super.onRawResponse(mainActivity, response);
                currentResponse = response;
            }

            @Override
            protected boolean onParseJSON(MainActivity mainActivity, JSONObject mainObj) throws JSONException {
                // The server's group name replaces the placeholder title. A missing field throws
                // JSONException, which processResponse reports as json_error instead of finishing
                // the query.
                title = mainObj.getString("groupname");
                JSONArray forum = mainObj.getJSONArray("forum");
                // Clearing first means a background reply replaces the rows shown from cache
                // instead of adding to them.
                list.clear();
                for (int i = 0; i < forum.length(); ++i) {
                    JSONObject fm = (JSONObject) forum.get(i);
                    ForumItem item = new ForumItem();
                    item.fid   = fm.getInt("fid");
                    item.title = fm.getString("title");
                    item.today = fm.getInt("todaypost");
                    list.add(item);
                }
                return super.onParseJSON(mainActivity, mainObj);
            }

            @Override
            protected void onFinishQuery(MainActivity mainActivity, HashMap<String, String> cookies) {
                if (currentResponse != null)
                    ContentCacheManager.putGroupContent(gid, currentResponse);
                super.onFinishQuery(mainActivity, cookies);
                // The title is pushed to the activity after parsing, since it may have changed
                // from the placeholder.
                mainActivity.setContextTitle(ForumDisplayFragment.this);
            }
        };
        // The result of makeUrl is used as the format string, and Locale.US keeps the gid in ASCII
        // digits; e.g. gid 5 puts forum.php?gid=5&mobile=yes&tsdmapp=1 into the built URL.
        String requestUrl = String.format(Locale.US, ProxyManager.makeUrl(
                "forum.php?gid=%d&mobile=yes&tsdmapp=1"), gid);
        // The cache is used only when an entry exists, no reload is forced and enableContentCache
        // is on (default true). The cached text is then replayed through processResponse in a
        // response object that holds only the data.
        if (lastResponse != null && !forceReload && getPrefs().getBoolean("enableContentCache", true)) {
            RequestEx.DetailedResponse dr = new RequestEx.DetailedResponse(); dr.data = lastResponse;
            processResponse(listener, dr);
            if (backgroundUpdate) {
                backgroundUpdate = false;
                // With isBackground true, the request is tracked by the activity's ongoing
                // progress instead of the dialog, so the cached list stays usable while it runs.
                RequestEx req = makeRequest(requestUrl, Request.Method.GET, listener, false, false, true);
                mainActivity.mQueue.add(req);
            }
        }
        else {
            // Without a usable cache entry, the request shows the progress dialog, which the
            // response or error handler dismisses.
            RequestEx req = makeRequest(requestUrl, Request.Method.GET, listener);
            mainActivity.mQueue.add(req);
        }
    }
}
