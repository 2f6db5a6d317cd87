/*
 * Shows the forums of one forum group, identified by gid, in a RecyclerView. Every onResume calls
 * loadData, which fetches the entries through ForumAdapter with the current user's cookies and
 * stores them in data. loadData also records each forum's icon URL in forumIcons and requests the
 * bitmap from ImageAdapter; each bitmap that arrives redraws its row. ForumEntryViewAdapter binds
 * rows from data and falls back to a tinted default icon. Tapping a row pushes a ForumFragment for
 * that forum's fid onto the activity's pm.
 */
package net.belsalin.tut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import net.belsalin.tut.toolbox.ForumAdapter;
import net.belsalin.tut.toolbox.ImageAdapter;
import net.belsalin.tut.toolbox.MetaAdapter;
import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.UserAdapter;

public class ForumListFragment extends Fragment {
    public static String TAG = "ForumListFragment";

    View progressView;
    CoordinatorLayout contentView;
    Toolbar toolbar;
    RecyclerView forumListView;
    /**
     * These four values are resolved from the activity theme in onCreateView. Rows alternate
     * between the two background colours.
     */
    Drawable defaultForumIcon;
    int iconTintColor;
    int itemBackgroundLight;
    int itemBackgroundDark;
    /**
     * Set only by newInstance. setRetainInstance keeps the same object, and so this value, across
     * configuration changes.
     */
    int gid;
    ForumEntryViewAdapter adapter;
    /**
     * Stays null until the first successful onData. getItemCount reports 0 while it is null, so no
     * row is bound without data.
     */
    ForumAdapter.ForumEntryData data = null;
    /**
     * Maps a forum fid to its icon URL. It is filled in onData and read in onBindViewHolder; a fid
     * with no entry gets the default icon.
     */
    SparseArray<String> forumIcons = new SparseArray<>();

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked row's tag holds its fid, set in onBindViewHolder. It is unboxed and
            // passed to ForumFragment.
            MainActivity activity = (MainActivity) getActivity();
            activity.pm.push(ForumFragment.newInstance((int) v.getTag()));
        }
    };

    public static ForumListFragment newInstance(int gid) {
        ForumListFragment f = new ForumListFragment();
        f.gid = gid;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so gid, data and forumIcons survive rotation. The views are
        // still rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "creating view");
        MainActivity activity = (MainActivity) getActivity();

        defaultForumIcon = activity.getDrawable(R.drawable.default_forum_icon);
        // TypedArray indexes 0, 1 and 2 follow the attribute order in this array. 0 is the
        // fallback colour when the theme lacks an attribute.
        TypedArray arr = activity.obtainStyledAttributes(
                new int[]{android.R.attr.colorPrimary, R.attr.itemBackgroundLight, R.attr.itemBackgroundDark});
        iconTintColor = arr.getColor(0, 0);
        itemBackgroundLight = arr.getColor(1, 0);
        itemBackgroundDark = arr.getColor(2, 0);
        arr.recycle();
        // The default icon is tinted with the theme's colorPrimary.
        defaultForumIcon.setTint(iconTintColor);

        contentView = (CoordinatorLayout) inflater.inflate(R.layout.fragment_forum_list, container, false);
        toolbar = contentView.findViewById(R.id.toolbar);
        activity.setupToolbarNavigation(toolbar);
        progressView = contentView.findViewById(R.id.load_progress);

        forumListView = contentView.findViewById(R.id.forum_list);
        adapter = new ForumEntryViewAdapter();
        forumListView.setLayoutManager(new LinearLayoutManager(getContext()));
        forumListView.setAdapter(adapter);

        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh calls loadData with forceReload true. The menu event is still passed on
                // to the superclass.
                loadData(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "resumed");
        // Data is reloaded without forcing on every resume, including the first one after the view
        // is created.
        loadData(false);
    }

    void loadData(boolean forceReload) {
        Log.i(TAG, "loading data");
        NetworkManager nm = ((ApplicationEx) getActivity().getApplication()).mNetworkManager;
        String cookies = UserAdapter.getCurrentUserData().cookies;

        // Shows a placeholder such as "GID:12" until onData replaces it with the group name.
        String defaultTitle = String.format(Locale.getDefault(), "GID:%d", gid);
        toolbar.setTitle(defaultTitle);

        showProgress(true);
        // The fourth argument is the negation of forceReload: a refresh passes false and a resume
        // passes true.
        ForumAdapter.getForumEntries(nm, gid, cookies, !forceReload, new ForumAdapter.ForumEntryListener() {
            @Override
            public void onData(final ForumAdapter.ForumEntryData data) {
                // The response may arrive after the fragment is detached. isAdded stops the
                // callback from touching views or resources it no longer owns.
                if (!isAdded()) return;
                ForumListFragment.this.data = data;
                for (int i = 0; i < data.forumEntries.size(); i++) {
                    ForumAdapter.ForumEntry ent = data.forumEntries.get(i);
                    MetaAdapter.ForumData forumInfo = MetaAdapter.getForumData(ent.fid);
                    if (forumInfo != null && forumInfo.iconUrl != null) {
                        // index is captured per iteration so each icon callback redraws its own
                        // row. For example, the bitmap for the third entry calls
                        // notifyItemChanged(2).
                        final int index = i;
                        // Keeping the URL here lets onBindViewHolder ask ImageAdapter for the
                        // bitmap later. A row bound before the bitmap arrives shows the default
                        // icon until the callback redraws it.
                        forumIcons.append(ent.fid, forumInfo.iconUrl);
                        ImageAdapter.getImage(forumInfo.iconUrl, new ImageAdapter.ImageListener() {
                            @Override
                            public void onData(Bitmap bmp) {
                                if (!isAdded()) return;
                                adapter.notifyItemChanged(index);
                            }

                            @Override
                            public void onError(String errorCode) {

                            }
                        });
                    }
                }
                toolbar.setTitle(data.groupName);
                // A full redraw runs after all icon requests are issued, so every row is bound
                // once with whatever icons are already available.
                adapter.notifyDataSetChanged();
                showProgress(false);
            }

            @Override
            public void onError(String errorCode) {
                if (!isAdded()) return;
                // The snackbar's refresh action retries with forceReload true.
                Snackbar.make(contentView, R.string.forum_list_data_error, Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_refesh, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadData(true);
                            }
                        })
                        .show();
                showProgress(false);
            }
        });
    }

    private void showProgress(final boolean show) {
        // Fades the progress view to alpha 1 or 0 over the system short animation time. Visibility
        // changes only when the fade ends, so a hidden view stays visible until it has faded out.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    class ForumEntryViewAdapter extends RecyclerView.Adapter<ForumEntryViewHolder> {

        @Override
        public ForumEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType always returns TYPE_ITEM, so the switch always picks item_forum.
            int layoutId = 0;
            switch (viewType) {
                case ForumEntryViewHolder.TYPE_ITEM:
                    layoutId = R.layout.item_forum;
                    break;
            }

            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ForumEntryViewHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(ForumEntryViewHolder holder, int position) {
            ForumAdapter.ForumEntry ent = data.forumEntries.get(position);
            holder.forumName.setText(ent.name);
            // The string resource is used as a format pattern filled with the entry's count of
            // posts today.
            holder.forumPostCntToday.setText(String.format(getString(R.string.forum_post_count_today), ent.postCntToday));

            boolean iconSet = false;
            String iconUrl = forumIcons.get(ent.fid);
            if (iconUrl != null) {
                // Called without a callback. A null result leaves iconSet false, and the default
                // icon is shown instead.
                Bitmap forumIcon = ImageAdapter.getImageImmediately(iconUrl);
                if (forumIcon != null) {
                    holder.forumImage.setImageBitmap(forumIcon);
                    iconSet = true;
                }
            }
            // Setting the default explicitly also replaces an icon left over from a recycled
            // holder bound to another forum.
            if (!iconSet) holder.forumImage.setImageDrawable(defaultForumIcon);


            // Even positions get the light background and odd ones the dark. For example, position
            // 3 is dark.
            holder.layout.setBackgroundColor(position % 2 == 0 ? itemBackgroundLight : itemBackgroundDark);
            holder.layout.setOnClickListener(onItemClickListener);
            // onItemClickListener reads this tag to find the fid to open.
            holder.layout.setTag(ent.fid);
        }

        @Override
        public int getItemViewType(int position) {
            return ForumEntryViewHolder.TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // Reports zero rows before the first load, so bind never runs on a null data.
            return (data == null) ? 0 : data.forumEntries.size();
        }
    }

    class ForumEntryViewHolder extends RecyclerView.ViewHolder {
        View layout;
        TextView forumName;
        TextView forumPostCntToday;
        ImageView forumImage;

        /**
         * The only view type; it is used by both the adapter and the holder's switch.
         */
        public static final int TYPE_ITEM = 1;

        ForumEntryViewHolder(View itemView, int viewType) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout_forum_entry);
            // On touch down the row rises by 5dp of translationZ and is lowered on release. The
            // listener returns false, so the event is not consumed and the click listener still
            // fires.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Cancels any running Z animation first, so a rise and a fall never
                            // run at once.
                            layout.animate().cancel();
                            layout.animate().translationZ(util.dpToPx(getContext(), 5)).start();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        default:
                            // Any action other than down or move, such as up or cancel, lowers the
                            // row, but only if it is raised.
                            if (layout.getTranslationZ() > 0) {
                                layout.animate().cancel();
                                layout.animate().translationZ(0).start();
                            }
                            break;
                    }
                    return false;
                }
            });

            switch (viewType) {
                case TYPE_ITEM:
                    // These views are looked up only for TYPE_ITEM. onBindViewHolder relies on
                    // them being non-null.
                    forumName = itemView.findViewById(R.id.tv_forum_name);
                    forumPostCntToday = itemView.findViewById(R.id.tv_forum_post_cnt);
                    forumImage = itemView.findViewById(R.id.iv_forum_image);
                    break;
            }
        }
    }
}
