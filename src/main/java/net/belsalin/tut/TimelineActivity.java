/*
 * Shows the signed-in user's timeline of notifications, private messages and public messages in a
 * pull-to-refresh list, and clears the unread counter and notification whenever the screen is
 * shown. loadData reads entries from TimelineManager's local store, sorts them into the shared
 * data list and tells the adapter to redraw. A forced refresh first asks TimelineManager to update
 * that store over the network from the timestamp saved in this activity's preferences. The adapter
 * binds each entry by its type, and tapping a link or a message opens MainActivity or
 * BrowserAcrivity.
 */
package net.belsalin.tut;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.TimelineManager;
import net.belsalin.tut.toolbox.UserAdapter;

public class TimelineActivity extends AppCompatActivity
{
    public final static String TAG = "TimelineActivity";
    TimelineViewAdapter adapter;
    /**
     * Stays null until the first load, which onStart uses to load only once and getItemCount uses
     * to report an empty list.
     */
    List<TimelineManager.TimelineData> data = null;
    RecyclerView timelineView;
    SwipeRefreshLayout srl;
    int colorAccent;
    int colorPrimary;
    int destructiveColor;
    View contentView;

    /**
     * Used for links in notification HTML: each tapped URL goes to MainActivity as an ACTION_VIEW
     * intent with the URL as its data, not to an outside browser.
     */
    util.URLSpanEx.OnClickListener onURLClickListener = new util.URLSpanEx.OnClickListener() {
        @Override
        public void onClick(String url)
        {
            Log.i(TAG, url);
            Intent intent=new Intent(TimelineActivity.this, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);
        contentView = findViewById(android.R.id.content);
        timelineView = contentView.findViewById(R.id.timeline_list);
        srl = contentView.findViewById(R.id.srl);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Values come back in the order the attributes are listed, so indexes 0, 1 and 2 match
        // accent, primary and destructive; a missing attribute gives 0. The TypedArray must be
        // recycled once read.
        TypedArray arr = obtainStyledAttributes(new int[] {
                android.R.attr.colorAccent,
                android.R.attr.colorPrimary,
                R.attr.colorDestructive
        });
        colorAccent = arr.getColor(0, 0);
        colorPrimary = arr.getColor(1, 0);
        destructiveColor = arr.getColor(2, 0);
        arr.recycle();

        adapter = new TimelineViewAdapter();
        timelineView.setLayoutManager(new LinearLayoutManager(this));
        timelineView.setAdapter(adapter);
        srl.setColorSchemeColors(colorPrimary);
        // A pull-down always does a network refresh, not just a reread of the local store.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadData(true);
            }
        });
    }

    /**
     * Writes 0 to "unreadCount" in this activity's own preference file and cancels the
     * notification with id 1; it runs on every start and every focus gain.
     */
    void clearUnread()
    {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        pref.edit().putInt("unreadCount", 0).apply();
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // Only the first start reads the local store; later starts keep the current list and rely
        // on a refresh to update it.
        if (data == null)
            loadData(false);
        clearUnread();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back without onStart, for example after a dialog or the notification shade
        // closes, so the unread state is cleared here too.
        if (hasFocus)
        {
            Log.i(TAG, "activity visible");
            clearUnread();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.timeline, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case R.id.action_refresh:
                loadData(true);
                result = true;
                break;
            case R.id.action_clear:
                {
                    // Two dialogs: the first picks an option from the string array, the second
                    // asks for confirmation. selectedIndex is final so the inner listener can read
                    // it after the first dialog has closed.
                    String [] array = getResources().getStringArray(R.array.timeline_clear_options);
                    new AlertDialog.Builder(this)
                            .setItems(array, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int selectedIndex) {
                                    new AlertDialog.Builder(TimelineActivity.this)
                                            .setMessage(R.string.timeline_clear_confirm)
                                            .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    int uid = UserAdapter.getCurrentUser();
                                                    // Menu positions map to types out of order: position
                                                    // 3 clears all (0), and positions 0, 1 and 2 clear
                                                    // their own type. Any other position clears nothing
                                                    // but still reloads.
                                                    if (selectedIndex == 3)
                                                        TimelineManager.clear(uid, 0);
                                                    else if (selectedIndex == 0)
                                                        TimelineManager.clear(uid, TimelineManager.TYPE_NOTIFICATION);
                                                    else if (selectedIndex == 1)
                                                        TimelineManager.clear(uid, TimelineManager.TYPE_PRIVATE_MESSAGE);
                                                    else if (selectedIndex == 2)
                                                        TimelineManager.clear(uid, TimelineManager.TYPE_PUBLIC_MESSAGE);
                                                    // Only the local store is reread after clearing; no
                                                    // network request is made.
                                                    loadData(false);
                                                }
                                            })
                                            .setNegativeButton(R.string.action_no, null)
                                            .show()
                                            .getButton(AlertDialog.BUTTON_POSITIVE)
                                            .setTextColor(destructiveColor);
                                }
                            })
                            .show();
                    result = true;
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Sorts in place by TimelineData's own compareTo; a null list is left alone.
     */
    void sortItems()
    {
        if (data != null)
            Collections.sort(data);
    }

    /**
     * With forceRefresh false the list is replaced at once from the local store. With true, the
     * store is updated over the network first, and the list, saved timestamp and spinner change
     * only in the listener callbacks.
     */
    public void loadData(boolean forceRefresh)
    {
        final int uid = UserAdapter.getCurrentUser();
        if (!forceRefresh)
        {
            data = TimelineManager.getData(uid);
            sortItems();
            adapter.notifyDataSetChanged();
        }
        else
        {
            ApplicationEx app = (ApplicationEx)getApplication();
            String cookies = UserAdapter.getCurrentUserData().cookies;
            // A user without cookies still sends an empty string, so updateDatabase never receives
            // null.
            if (cookies == null) cookies = "";

            srl.setRefreshing(true);
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            // The request starts from the timestamp the last successful refresh saved, or 1 if
            // none has been saved.
            long latest = pref.getLong("latestTimestamp", 1);
            TimelineManager.updateDatabase(app.mNetworkManager, uid, cookies,
                    latest, new TimelineManager.DatabaseUpdateListener()
                    {
                        @Override
                        public void onSuccess(long latestTimestamp, int newItems,
                                              @Nullable String description)
                        {
                            Log.i(TAG, "latest=" +latestTimestamp);
                            data = TimelineManager.getData(uid);
                            sortItems();
                            adapter.notifyDataSetChanged();
                            SharedPreferences pref = getPreferences(MODE_PRIVATE);
                            // The new timestamp is saved only on success, so a failed refresh
                            // retries from the same point next time.
                            pref.edit().putLong("latestTimestamp", latestTimestamp)
                                        .apply();
                            srl.setRefreshing(false);
                        }

                        @Override
                        public void onError(String errorCode)
                        {
                            // On failure the shown list and the saved timestamp stay as they were;
                            // only the spinner stops and a short message appears.
                            srl.setRefreshing(false);
                            Snackbar.make(contentView, R.string.timeline_error, Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    });
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    class TimelineViewAdapter extends RecyclerView.Adapter<TimelineViewHolder>
    {
        /**
         * Only called for positions below getItemCount, so data is non-null here. Holders are
         * pooled by view type, so a type 1 holder never keeps the click listener set for type 2 or
         * 3.
         */
        @Override
        public void onBindViewHolder(TimelineViewHolder holder, int position)
        {
            int itemType = getItemViewType(position);
            final TimelineManager.TimelineData ent = data.get(position);
            // The timestamp is in seconds and Date takes milliseconds: 1500 becomes 1,500,000. It
            // is formatted in medium date and time style for the default locale.
            String dateTime = SimpleDateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.MEDIUM).format(new Date(ent.timestamp * 1000L));
            holder.time.setText(dateTime);
            switch (itemType)
            {
                case TimelineManager.TYPE_NOTIFICATION:
                    holder.category.setText(R.string.timeline_notification);
                    // The HTML is turned into spans, and its links are changed to URLSpanEx so
                    // that taps go to onURLClickListener.
                    holder.content.setText(util.convertToURLSpanEx(Html.fromHtml(ent.content), onURLClickListener));
                    break;
                case TimelineManager.TYPE_PRIVATE_MESSAGE:
                    holder.category.setText(R.string.timeline_private_message);
                    // Bit 2 of status picks the template: status 3 gives 3 & 2 = 2, the sent text;
                    // status 1 gives 0, the received text.
                    boolean send = (ent.status & TimelineManager.STATUS_SEND) != 0;
                    String template;
                    if (send)
                        template = getString(R.string.timeline_private_message_send);
                    else
                        template = getString(R.string.timeline_private_message_receive);
                    // The template takes param2 first and the message content second.
                    holder.content.setText(String.format(Locale.getDefault(), template, ent.param2, ent.content));
                    holder.content.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // param1 is added to the URL as touid, and the current user's cookies
                            // are read at tap time, not at bind time.
                            BrowserAcrivity.start(TimelineActivity.this,
                                    NetworkManager.makeUrl("home.php?mod=space&do=pm&subop=view&touid=" +ent.param1),
                                    UserAdapter.getCurrentUserData().cookies);
                        }
                    });
                    break;
                case TimelineManager.TYPE_PUBLIC_MESSAGE:
                    holder.category.setText(R.string.timeline_public_message);
                    holder.content.setText(ent.content);
                    holder.content.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // param1 is used here as a pmid, and the URL uses subop=viewg instead
                            // of view.
                            BrowserAcrivity.start(TimelineActivity.this,
                                    NetworkManager.makeUrl("home.php?mod=space&do=pm&subop=viewg&pmid=" +ent.param1),
                                    UserAdapter.getCurrentUserData().cookies);
                        }
                    });
                    break;
            }

        }

        @Override
        public int getItemViewType(int position)
        {
            // The view type is the entry's own type field, so values 1 to 3 pick the cases in
            // onBindViewHolder and in the holder.
            return data.get(position).type;
        }

        @Override
        public int getItemCount()
        {
            // Returning 0 while data is null keeps the RecyclerView from binding before the first
            // load.
            return data == null ? 0 : data.size();
        }

        @Override
        public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // All three types use the same layout; only the binding differs.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            return new TimelineViewHolder(v, viewType);
        }
    }

    class TimelineViewHolder extends RecyclerView.ViewHolder
    {
        View layout;
        TextView time;
        TextView content;
        TextView category;

        TimelineViewHolder(View itemView, int viewType)
        {
            super(itemView);
            layout = itemView;
            switch (viewType)
            {
                case TimelineManager.TYPE_NOTIFICATION:
                case TimelineManager.TYPE_PRIVATE_MESSAGE:
                case TimelineManager.TYPE_PUBLIC_MESSAGE:
                    time = layout.findViewById(R.id.tv_notification_time);
                    content = layout.findViewById(R.id.tv_notification_content);
                    // Without LinkMovementMethod, spans in the content text would not react to
                    // taps.
                    content.setMovementMethod(LinkMovementMethod.getInstance());
                    category = layout.findViewById(R.id.tv_notification_category);
                    break;
            }
        }
    }
}
