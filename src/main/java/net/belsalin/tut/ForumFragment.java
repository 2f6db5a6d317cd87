/*
 * Shows one forum's thread list a page at a time, fetched through ForumAdapter.getForumData and
 * bound into a RecyclerView that sits in the middle page of a three-page ViewPager. Swiping to a
 * side page asks prevPage or nextPage to move currentPage, and each page change runs through
 * loadData, which fills the shared normalList, stickyList and currentList and then notifies the
 * adapter. Toolbar buttons work on the last ForumData received: they toggle sticky threads, or
 * list sub-forums, moderators and recommended threads in dialogs that push new fragments.
 * onCreateView must run before loadData, because it creates the lists and finds the views that the
 * data callback writes into.
 */
package net.belsalin.tut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.belsalin.tut.toolbox.ForumAdapter;
import net.belsalin.tut.toolbox.ForumAdapter.ForumData;
import net.belsalin.tut.toolbox.ImageAdapter;
import net.belsalin.tut.toolbox.MetaAdapter;
import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.PolicyManager;
import net.belsalin.tut.toolbox.UserAdapter;

/**
 * Because setRetainInstance is called in onCreate, field values such as fid, currentPage and
 * initialUpdate stay with the instance when its activity is recreated.
 */
public class ForumFragment extends Fragment {
    public static String TAG = ForumFragment.class.getSimpleName();
    /**
     * Request code for PostActivity; onActivityResult matches results against it.
     */
    static final int REQUEST_NEW_THREAD = 1;
    /**
     * These colors are read from the theme in onCreateView and stay 0 until then.
     */
    int textColorPrimary;
    int textColorSecondary;
    int colorAccent;
    int colorAccentAlpha;
    int colorPrimary;
    int iconTintColor;
    int itemBackgroundLight;
    int itemBackgroundDark;
    /**
     * Loaded from resources on every onCreateView and tinted there; the adapter tints copies made
     * from their constant state.
     */
    Drawable defaultForumIcon;
    Drawable highlightIndicator;
    Drawable boldIndicator;
    Drawable stickyIndicator;

    CoordinatorLayout contentView;
    CollapsingToolbarLayout ctlView;
    ViewPager pager;
    Toolbar toolbar;
    ImageView forumIconView;
    FloatingActionButton fab;
    View progressView;
    RecyclerView threadListView;
    ThreadEntryViewAdapter adapter;
    Button stickyThreadBtn;
    Button subForumBtn;
    TextView pageDisplay;
    ImageButton moderatorsBtn;
    ImageButton recommendedBtn;
    ImageButton newThreadBtn;

    /**
     * Set by the first onResume so that only that first resume forces a reload.
     */
    boolean initialUpdate = false;
    /**
     * Set only by newInstance, not from an arguments bundle.
     */
    int fid;
    /**
     * The last ForumData delivered to loadData; the dialog buttons do nothing while it is null.
     */
    ForumData data = null;
    /**
     * Maps a thread's typeId to its category name; filled from each response's threadTypes and
     * read when rows are bound.
     */
    SparseArray<String> typeMap = null;
    /**
     * currentPage is 1-based. totalPages stays 0 until the first response, so nextPage and
     * gotoPage refuse every page before that.
     */
    int currentPage = 1;
    int totalPages = 0;

    /**
     * currentList is the list the adapter shows: stickyList followed by normalList when
     * showStickyThreads is true, otherwise normalList alone.
     */
    boolean showStickyThreads = false;
    List<ForumData.ThreadData> currentList = null;
    List<ForumData.ThreadData> normalList = null;
    List<ForumData.ThreadData> stickyList = null;

    /**
     * One holder class serves both view types; for TYPE_FOOTER only layout is set and the text and
     * indicator fields stay null.
     */
    class ThreadEntryViewHolder extends RecyclerView.ViewHolder {
        static final int TYPE_ITEM = 1;
        static final int TYPE_FOOTER = 2;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout;
        TextView title;
        TextView categoryAndAuthor;
        TextView VRAndLastReply;
        LinearLayout indicators;

        ThreadEntryViewHolder(View itemView, int viewType) {
            super(itemView);
            layout = itemView;
            // The footer gets no touch feedback and no child lookups, because item_fab_footer has
            // no thread fields.
            if (viewType == TYPE_ITEM) {
                // Lifts the row by 5 dp on ACTION_DOWN and drops it back to 0 on any other action
                // except ACTION_MOVE, such as ACTION_UP or ACTION_CANCEL. Every branch returns
                // false so that the click listener set in onBindViewHolder still receives the
                // gesture.
                layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getActionMasked();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // Cancelling first stops a running lower or lift animation from
                                // fighting the new one.
                                layout.animate().cancel();
                                layout.animate().translationZ(util.dpToPx(getContext(), 5)).start();
                                return false;
                            case MotionEvent.ACTION_MOVE:
                                return false;
                            default:
                                if (layout.getTranslationZ() > 0) {
                                    layout.animate().cancel();
                                    layout.animate().translationZ(0).start();
                                }
                                return false;
                        }
                    }
                });
                title = itemView.findViewById(R.id.tv_thread_title);
                categoryAndAuthor = itemView.findViewById(R.id.tv_thread_category_author);
                VRAndLastReply = itemView.findViewById(R.id.tv_thread_vr_last_reply);
                indicators = itemView.findViewById(R.id.thread_indicator_holder);
            }

        }

    }

    class ThreadEntryViewAdapter extends RecyclerView.Adapter<ThreadEntryViewHolder> {

        @Override
        public void onBindViewHolder(ThreadEntryViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            // Row shades alternate by position parity, and the footer takes part in this too, so
            // row 0 is light, row 1 dark, and so on.
            holder.layout.setBackgroundColor(position % 2 == 0 ? itemBackgroundLight : itemBackgroundDark);
            switch (itemType) {
                case ThreadEntryViewHolder.TYPE_ITEM:
                    // Only TYPE_ITEM positions reach here, and they are always below
                    // currentList.size(), so get cannot go out of range.
                    ForumData.ThreadData ent = currentList.get(position);
                    SpannableStringBuilder title = new SpannableStringBuilder(ent.title);
                    // A positive read permission is appended in the accent color; a title "Foo"
                    // with readPermission 50 shows as "Foo [50]".
                    if (ent.readPermission > 0) {
                        title.append(String.format(Locale.getDefault(), " [%d]", ent.readPermission),
                                new ForegroundColorSpan(colorAccent), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.title.setText(title);

                    SpannableStringBuilder categoryAndAuthor = new SpannableStringBuilder();
                    // A typeId of -1 means the thread has no category. An id missing from typeMap
                    // is skipped too, so the author name then stands alone without a bracket
                    // prefix.
                    if (ent.typeId != -1) {
                        final String typeName = typeMap.get(ent.typeId);
                        if (typeName != null) {
                            categoryAndAuthor.append("[" + typeName + "]", new ForegroundColorSpan(colorPrimary), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            categoryAndAuthor.append(" ");
                        }
                    }
                    categoryAndAuthor.append(ent.authorName);
                    holder.categoryAndAuthor.setText(categoryAndAuthor);

                    // A count of -1 is shown as "-". For example viewCnt 120, replyCnt -1 and
                    // lastPostAuthor "bob" give "120/- bob".
                    String VRAndLastReply = String.format(Locale.getDefault(), "%s/%s %s",
                            ent.viewCnt == -1 ? "-" : String.valueOf(ent.viewCnt),
                            ent.replyCnt == -1 ? "-" : String.valueOf(ent.replyCnt),
                            ent.lastPostAuthor);
                    holder.VRAndLastReply.setText(VRAndLastReply);

                    // Holders are recycled, so indicators from the previous thread bound to this
                    // row must be cleared first.
                    holder.indicators.removeAllViews();
                    // A sticky thread shows only the sticky icon, even if it is also bold or
                    // colored. The icon carries the thread's own color when style.colored is set,
                    // and otherwise the shared drawable that onCreateView tinted colorPrimary.
                    if (ent.stickyLevel > 0) {
                        final ImageView v = (ImageView)holder.inflater.inflate(R.layout.item_thread_indicator, holder.indicators, false);
                        if (ent.style.colored) {
                            final Drawable drawable = stickyIndicator.getConstantState().newDrawable();
                            drawable.setTint(ent.style.color);
                            v.setImageDrawable(drawable);
                        } else {
                            v.setImageDrawable(stickyIndicator);
                        }
                        holder.indicators.addView(v);
                    } else if (ent.style.colored || ent.style.bold) {
                        final ImageView v = (ImageView)holder.inflater.inflate(R.layout.item_thread_indicator, holder.indicators, false);
                        final Drawable ind;
                        if (ent.style.bold) {
                            ind = boldIndicator.getConstantState().newDrawable();
                        } else {
                            ind = highlightIndicator.getConstantState().newDrawable();
                        }

                        if (ent.style.colored) {
                            ind.setTint(ent.style.color);
                        } else {
                            ind.setTint(Color.BLACK);
                        }
                        v.setImageDrawable(ind);
                        holder.indicators.addView(v);
                    }

                    // The click listener is set again on every bind because recycled holders may
                    // previously have held a footer or another thread.
                    holder.layout.setOnClickListener(onItemClickListener);
                    // The tag holds tid when closeLevel is 0 or 1 and closeLevel otherwise;
                    // onItemClickListener unboxes whichever value it holds and passes it to
                    // ThreadFragment.newInstance.
                    if (ent.closeLevel <= 1) {
                        holder.layout.setTag(ent.tid);
                    } else {
                        holder.layout.setTag(ent.closeLevel);
                    }
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The footer is always the last position. With an empty currentList, getItemCount is 1
            // and position 0 is the footer.
            return position == getItemCount() - 1 ? ThreadEntryViewHolder.TYPE_FOOTER : ThreadEntryViewHolder.TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return currentList.size() + 1; //extra 1 for footer
        }

        @Override
        public ThreadEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two view types from getItemViewType ever reach this method, so id is always
            // replaced before inflate.
            int id = 0;
            switch (viewType) {
                case ThreadEntryViewHolder.TYPE_ITEM:
                    id = R.layout.item_thread;
                    break;
                case ThreadEntryViewHolder.TYPE_FOOTER:
                    id = R.layout.item_fab_footer;
                    break;
            }
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(id, parent, false);
            return new ThreadEntryViewHolder(v, viewType);
        }
    }

    /**
     * Only creates the fragment and stores fid; nothing is loaded until the view is created.
     */
    public static ForumFragment newInstance(int fid) {
        ForumFragment f = new ForumFragment();
        f.fid = fid;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Page 1 holds the thread list and pages 0 and 2 are empty views used as swipe targets.
     * Reaching page 0 or 2 asks for the previous or next page; when there is none (page 1 of 3, or
     * the last page), the pager snaps back to page 1. After a successful load, loadData returns
     * the pager to page 1 itself.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    if (!prevPage()) {
                        pager.setCurrentItem(1);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    if (!nextPage()) {
                        pager.setCurrentItem(1);
                    }
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    View.OnClickListener toolbarCommandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MainActivity mainActivity;
            switch (v.getId()) {
                // Before the toggle, currentList is cleared and rebuilt. Sticky threads always sit
                // at the front, so showing or hiding them is a range change from position 0 that
                // is stickyList.size() long; with 3 sticky threads, positions 0 to 2 are inserted
                // or removed.
                case R.id.btn_thread_sticky:
                    currentList.clear();
                    if (showStickyThreads) {
                        showStickyThreads = false;
                        currentList.addAll(normalList);
                        adapter.notifyItemRangeRemoved(0, stickyList.size());
                        stickyThreadBtn.setText(R.string.forum_button_show_sticky_threads);
                    } else {
                        showStickyThreads = true;
                        currentList.addAll(stickyList);
                        currentList.addAll(normalList);
                        adapter.notifyItemRangeInserted(0, stickyList.size());
                        // Scrolls to the top so that the newly inserted sticky threads are
                        // visible.
                        threadListView.scrollToPosition(0);
                        stickyThreadBtn.setText(R.string.forum_button_hide_sticky_threads);
                    }
                    break;
                case R.id.btn_thread_sub_forum:
                    if (data != null) {
                        mainActivity = (MainActivity)getActivity();
                        // The names and fids arrays run in parallel, so the dialog's "which" index
                        // picks the fid of the sub-forum that was tapped.
                        final String[] items = new String[data.subForums.size()];
                        final int[] fids = new int[data.subForums.size()];
                        for (int i = 0; i < data.subForums.size(); i++) {
                            final ForumData.SubForumData d = data.subForums.get(i);
                            items[i] = d.name;
                            fids[i] = d.fid;
                        }
                        new AlertDialog.Builder(getContext()).setItems(
                                items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mainActivity.pm.push(ForumFragment.newInstance(fids[which]));
                                    }
                                })
                                .setTitle(R.string.forum_dialog_sub_forums)
                                .show();
                    }
                    break;
                case R.id.forum_button_moderators:
                    if (data != null) {
                        mainActivity = (MainActivity)getActivity();
                        // The moderator name that was tapped is passed directly to
                        // ProfileFragment.newInstance.
                        final String[] items = new String[data.moderators.size()];
                        for (int i = 0; i < data.moderators.size(); i++) {
                            items[i] = data.moderators.get(i);
                        }
                        new AlertDialog.Builder(getContext()).setItems(
                                items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mainActivity.pm.push(ProfileFragment.newInstance(items[which]));
                                    }
                                })
                                .setTitle(R.string.forum_dialog_moderators)
                                .show();
                    }
                    break;
                case R.id.forum_button_recommended:
                    if (data != null) {
                        mainActivity = (MainActivity)getActivity();
                        // Titles are shown and the tids array, which runs in parallel to it,
                        // supplies the id for ThreadFragment.newInstance.
                        final String[] items = new String[data.recommendedThreads.size()];
                        final int[] tids = new int[data.recommendedThreads.size()];
                        for (int i = 0; i < data.recommendedThreads.size(); i++) {
                            ForumData.RecommendData item = data.recommendedThreads.get(i);
                            items[i] = item.title;
                            tids[i] = item.tid;
                        }
                        new AlertDialog.Builder(getContext()).setItems(
                                items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mainActivity.pm.push(ThreadFragment.newInstance(tids[which]));
                                    }
                                })
                                .setTitle(R.string.forum_dialog_recommended)
                                .show();
                    }
                    break;
                case R.id.forum_button_new_thread:
                    // PostActivity receives fid and TYPE_NEW_THREAD under "type"; its result comes
                    // back to onActivityResult under REQUEST_NEW_THREAD.
                    final Intent intent = new Intent(getContext(), PostActivity.class);
                    intent.putExtra("fid", fid);
                    intent.putExtra("type", PostActivity.TYPE_NEW_THREAD);
                    startActivityForResult(intent, REQUEST_NEW_THREAD);
                    break;
            }
        }
    };

    /**
     * Shared by all item rows; the tag read here is the one onBindViewHolder stored on the row.
     */
    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.pm.push(ThreadFragment.newInstance((int)v.getTag()));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "creating view");

        final MainActivity mainActivity = (MainActivity) getActivity();

        // The four drawables are fetched again on every view creation and then tinted below.
        defaultForumIcon = mainActivity.getDrawable(R.drawable.default_forum_icon);
        highlightIndicator = mainActivity.getDrawable(R.drawable.round_edge);
        boldIndicator = mainActivity.getDrawable(R.drawable.round);
        stickyIndicator = mainActivity.getDrawable(R.drawable.thread_indicator_sticky);

        // The order of attributes in this array fixes the indices read below: 0 is colorPrimary, 1
        // and 2 are the row backgrounds, 3 is textColorSecondary, 4 is colorAccent and 5 is
        // textColorPrimary. Attributes the theme lacks come back as 0.
        TypedArray arr = mainActivity.obtainStyledAttributes(new int[]{
                android.R.attr.colorPrimary,
                R.attr.itemBackgroundLight,
                R.attr.itemBackgroundDark,
                android.R.attr.textColorSecondary,
                android.R.attr.colorAccent,
                android.R.attr.textColorPrimary
        });
        colorPrimary = arr.getColor(0, 0);
        // The icon tint reuses index 0, so iconTintColor always equals colorPrimary.
        iconTintColor = arr.getColor(0, 0);
        itemBackgroundLight = arr.getColor(1, 0);
        itemBackgroundDark = arr.getColor(2, 0);
        textColorSecondary = arr.getColor(3, 0);
        colorAccent = arr.getColor(4, 0);
        textColorPrimary = arr.getColor(5, 0);
        arr.recycle();

        // The accent color at alpha 127 out of 255, about half opacity; it is used as the page
        // counter's background.
        colorAccentAlpha = Color.argb(127, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent));
        defaultForumIcon.setTint(iconTintColor);
        stickyIndicator.setTint(colorPrimary);
        typeMap = new SparseArray<>();
        // The lists are replaced by new empty ones on each view creation; a new adapter is also
        // built below, so the old and new views never share them.
        normalList = new ArrayList<>();
        stickyList = new ArrayList<>();
        currentList = new ArrayList<>();

        contentView = (CoordinatorLayout)inflater.inflate(R.layout.fragment_forum, container, false);
        toolbar = contentView.findViewById(R.id.toolbar);
        ctlView = contentView.findViewById(R.id.collapsing_toolbar_layout);

        pager = contentView.findViewById(R.id.pager);
        // A limit of 2 keeps both side pages next to the middle page alive, so swiping either way
        // never has to rebuild the thread list page.
        pager.setOffscreenPageLimit(2);
        // Each page object is the view itself, which is why isViewFromObject compares by identity.
        // Position 1 returns threadListView, which is assigned further down in this method, before
        // the pager asks for its pages.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                switch (position) {
                    case 0:
                        view = new View(getContext());
                        break;
                    case 2:
                        view = new View(getContext());
                        break;
                    case 1:
                        view = threadListView;
                        break;
                    default:
                        view = new View(getContext());
                }
                return view;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(onPageChangeListener);
        // Starts on the middle page without animation, so that onPageSelected is not taken as a
        // swipe to a side page.
        pager.setCurrentItem(1, false);

        forumIconView = contentView.findViewById(R.id.forum_icon);

        mainActivity.setupToolbarNavigation(toolbar);

        progressView = contentView.findViewById(R.id.load_progress);

        fab = contentView.findViewById(R.id.fab);
        // The floating button jumps back to page 1; before the first response totalPages is 0, so
        // gotoPage turns it down.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPage(1);
            }
        });

        threadListView = contentView.findViewById(R.id.thread_list);
        adapter = new ThreadEntryViewAdapter();
        threadListView.setLayoutManager(new LinearLayoutManager(getContext()));
        threadListView.setAdapter(adapter);

        // toolbar info bar views
        stickyThreadBtn = contentView.findViewById(R.id.btn_thread_sticky);
        subForumBtn = contentView.findViewById(R.id.btn_thread_sub_forum);
        moderatorsBtn = contentView.findViewById(R.id.forum_button_moderators);
        recommendedBtn = contentView.findViewById(R.id.forum_button_recommended);
        newThreadBtn = contentView.findViewById(R.id.forum_button_new_thread);

        stickyThreadBtn.setOnClickListener(toolbarCommandListener);
        subForumBtn.setOnClickListener(toolbarCommandListener);
        moderatorsBtn.setOnClickListener(toolbarCommandListener);
        recommendedBtn.setOnClickListener(toolbarCommandListener);
        newThreadBtn.setOnClickListener(toolbarCommandListener);
        pageDisplay = contentView.findViewById(R.id.page_display);
        // The page counter opens openPageSelectDialog when tapped.
        pageDisplay.setBackgroundColor(colorAccentAlpha);
        pageDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPageSelectDialog();
            }
        });

        return contentView;
    }

    /**
     * Each of these page moves changes currentPage only when the target is inside 1..totalPages
     * and then forces a reload. The returned false lets onPageSelected and the page dialog react
     * when the move is refused.
     */
    boolean prevPage() {
        boolean moved = false;
        if (currentPage > 1) {
            currentPage--;
            loadData(true);
            moved = true;
        }
        return moved;
    }

    boolean nextPage() {
        boolean moved = false;
        if (currentPage < totalPages) {
            currentPage++;
            loadData(true);
            moved = true;
        }
        return moved;
    }

    boolean gotoPage(int page) {
        boolean moved = false;
        if (page >= 1 && page <= totalPages) {
            currentPage = page;
            loadData(true);
            moved = true;
        }
        return moved;
    }

    /**
     * Shows "current/total", for example "2/5", or "1/?" while totalPages is still 0 before any
     * data has arrived.
     */
    void updatePageDisplay() {
        final StringBuilder builder = new StringBuilder();
        builder.append(currentPage);
        builder.append('/');
        if (totalPages < 1) {
            builder.append('?');
        } else {
            builder.append(totalPages);
        }
        pageDisplay.setText(builder);
    }

    /**
     * Accepts digits only. An empty or unparsable entry throws NumberFormatException, and a number
     * outside 1..totalPages, such as 0 or 99 out of 5, is refused by gotoPage; both show the same
     * invalid-page snackbar.
     */
    void openPageSelectDialog() {
        final EditText edit = new EditText(getContext());
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_dialog_go_to_page)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = edit.getText().toString();
                        try {
                            int page = Integer.parseInt(text);
                            boolean ok = gotoPage(page);
                            if (!ok) {
                                Snackbar.make(contentView, R.string.prompt_invalid_page, Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {
                            Snackbar.make(contentView, R.string.prompt_invalid_page, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                })
                .setView(edit)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                loadData(true);
                break;
            case R.id.action_goto_browser:
                // Opens the forum's web page: the "baseUrl" policy value plus a forumdisplay query
                // for this fid, together with the current user's cookies.
                BrowserAcrivity.start(getContext(), PolicyManager.get("baseUrl") + "forum.php?mod=forumdisplay&fid=" + fid,
                        UserAdapter.getCurrentUserData().cookies);
                break;
        }
        // The super result is returned even for the two items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_NEW_THREAD:
                // A new thread is posted only when PostActivity returns RESULT_OK; the list is
                // reloaded only when page 1 is being shown, and a reader on a later page stays
                // where they are.
                if (resultCode == Activity.RESULT_OK && currentPage == 1) {
                    gotoPage(1);
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both buttons stay disabled until a response says whether there are sticky threads and
        // sub-forums.
        enableSubForumButton(false);
        enableStickyThreadButton(false);
        updatePageDisplay();
        // The first load passes forceReload false, so getForumData is called with true as its
        // cache argument; the first onResume then calls loadData(true), so a fresh fetch follows.
        loadData(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "resumed");
        // initialUpdate is kept across recreation by the retained instance, so only the first
        // resume of the fragment forces a reload.
        if (!initialUpdate) {
            initialUpdate = true;
            loadData(true);
        }
    }

    /**
     * Draws a blurred white halo from the source's alpha channel under the source image. The
     * output is 5 px wider and taller than the source, so a 48x48 icon becomes 53x53. extractAlpha
     * writes into offsetXY the offset at which the blurred mask lines up with the source.
     */
    Bitmap makeGlowEffect(Bitmap src) {
        Bitmap bmOut = Bitmap.createBitmap(src.getWidth() + 5, src.getHeight() + 5, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOut);
        // Clears the new bitmap to fully transparent so the halo is the only thing drawn behind
        // the icon.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint ptBlur = new Paint();
        ptBlur.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        int[] offsetXY = new int[2];
        Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
        Paint ptAlphaColor = new Paint();
        ptAlphaColor.setColor(Color.WHITE);
        canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
        // The mask bitmap is released right after drawing, since only bmOut is returned.
        bmAlpha.recycle();
        canvas.drawBitmap(src, 0, 0, null);
        return bmOut;
    }

    void enableStickyThreadButton(boolean enabled) {
        stickyThreadBtn.setEnabled(enabled);
        // Enabled buttons get opaque white text; disabled ones get the theme's
        // secondary text color.
        stickyThreadBtn.setTextColor(enabled ? Color.WHITE : textColorSecondary);
    }

    void enableSubForumButton(boolean enabled) {
        subForumBtn.setEnabled(enabled);
        subForumBtn.setTextColor(enabled ? Color.WHITE : textColorSecondary);
    }

    void loadData(boolean forceReload) {
        Log.i(TAG, "loading data");
        // The title shows "FID:" plus the fid, such as "FID:7", until a response supplies the
        // forum name. The spinner stays up until onData or onError hides it.
        final NetworkManager networkManager = ((ApplicationEx) getActivity().getApplication()).mNetworkManager;
        final String cookies = UserAdapter.getCurrentUserData().cookies;
        final String defaultTitle = String.format(Locale.getDefault(), "FID:%d", fid);
        toolbar.setTitle(defaultTitle);
        showProgress(true);
        // getForumData receives !forceReload as an argument, so a forced load passes false and the
        // first load from onViewCreated passes true.
        ForumAdapter.getForumData(networkManager, fid, currentPage, cookies, !forceReload, new ForumAdapter.ForumDataListener() {
            @Override
            public void onData(ForumData d) {
                // The fragment may have been detached before the callback arrives, and its views
                // and getResources must not be touched then.
                if (isAdded()) {
                    //compute page count
                    if (d.itemsTotal == 0 || d.itemsPerPage == 0) {
                        totalPages = 1;
                    } else {
                        totalPages = d.itemsTotal / d.itemsPerPage;
                        if (totalPages * d.itemsPerPage != d.itemsTotal) {
                            totalPages++;
                        }
                    }
                    updatePageDisplay();

                    // The three lists are cleared and refilled from this response, so currentList
                    // keeps the rule that sticky threads come first.
                    normalList.clear();
                    stickyList.clear();
                    currentList.clear();

                    data = d;
                    for (final ForumData.ThreadType ty : d.threadTypes) {
                        typeMap.append(ty.typeId, ty.name);
                    }
                    for (final ForumData.ThreadData t : d.threads) {
                        // Any stickyLevel other than 0 puts the thread in stickyList, so what the
                        // sticky button shows matches the indicator drawn in onBindViewHolder.
                        if (t.stickyLevel == 0) {
                            normalList.add(t);
                        } else {
                            stickyList.add(t);
                        }
                    }
                    // The current sticky toggle is kept across page loads: when it is on, sticky
                    // threads stay at the front of the new page.
                    if (showStickyThreads) {
                        currentList.addAll(stickyList);
                    }
                    currentList.addAll(normalList);

                    toolbar.setTitle(d.forumName);
                    // A full notify is needed because the whole list was replaced and its size may
                    // have changed.
                    adapter.notifyDataSetChanged();
                    threadListView.scrollToPosition(0);

                    MetaAdapter.ForumData forumInfo = MetaAdapter.getForumData(fid);
                    if (forumInfo != null && forumInfo.iconUrl != null && !forumInfo.iconUrl.isEmpty()) {
                        // The icon is loaded asynchronously; the bitmap gets the glow halo only if
                        // the fragment is still attached when it arrives.
                        ImageAdapter.getImage(forumInfo.iconUrl, new ImageAdapter.ImageListener() {
                            @Override
                            public void onData(Bitmap bmp) {
                                if (isAdded()) {
                                    forumIconView.setImageBitmap(makeGlowEffect(bmp));
                                }
                            }

                            @Override
                            public void onError(String errorCode) {
                                forumIconView.setImageDrawable(defaultForumIcon);
                            }
                        });
                    } else {
                        forumIconView.setImageDrawable(defaultForumIcon);
                    }
                    // The sticky and sub-forum buttons are enabled only when this response
                    // actually has entries for them.
                    enableStickyThreadButton(stickyList.size() != 0);
                    enableSubForumButton(d.subForums.size() != 0);

                    // reset page
                    pager.setCurrentItem(1, false);

                    showProgress(false);
                }
            }

            @Override
            public void onError(String errCode) {
                // On failure the list keeps its previous contents, and the snackbar's action
                // retries with a forced reload.
                if (isAdded()) {
                    Snackbar.make(contentView, R.string.forum_data_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.action_refesh, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadData(true);
                                }
                            })
                            .show();
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Fades the progress view to full or zero opacity over the platform's short animation time,
     * then sets VISIBLE or GONE once the fade ends.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

}
