/*
 * Shows one forum thread as paged lists of posts and lets the user read, page through and reply to
 * them. loadData fetches one page through ThreadAdapter, works out the page count and stores the
 * result in data; PostRenderingTask then parses every post into a TextRenderer off the UI thread
 * and fills rendererCache under rcLock, and PostViewAdapter reads data and that cache when binding
 * rows. A three-page ViewPager turns horizontal swipes into page changes by always returning to
 * its middle page, which holds the post list. The fragment is retained, so page state and fetched
 * data outlive view recreation while views, colors and the avatar cache are rebuilt in
 * onCreateView.
 */
package net.belsalin.tut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.belsalin.tut.toolbox.ImageAdapter;
import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.PolicyManager;
import net.belsalin.tut.toolbox.TextRenderer;
import net.belsalin.tut.toolbox.ThreadAdapter;
import net.belsalin.tut.toolbox.UserAdapter;

public class ThreadFragment extends Fragment {
    public static String TAG = "ThreadFragment";

    CollapsingToolbarLayout ctlView;
    Toolbar toolbar;
    ViewPager pager;
    RecyclerView postListView;
    PostViewAdapter adapter;
    CoordinatorLayout contentView;
    TextView pageDisplay;
    FloatingActionButton fab;
    View progressView;

    /**
     * Thread id; set only by newInstance before the fragment is attached, and used in every fetch,
     * reply intent and title.
     */
    int tid;
    /**
     * Set by whichever of onViewCreated or onResume runs first, so only the first of them triggers
     * a load; because the instance is retained, a recreated view does not fetch again.
     */
    boolean initialUpdate = false;
    /**
     * Last page fetched; stays null until the first successful load, and the adapter and title
     * both check for that.
     */
    ThreadAdapter.ThreadData data = null;

    /**
     * One-based page number; totalPages stays 0 until a fetch completes, so prevPage, nextPage and
     * gotoPage refuse to move before then.
     */
    int currentPage = 1;
    int totalPages = 0;
    /**
     * Post id to scroll to after the next render; cleared once matched, so later reloads open at
     * the top.
     */
    int pidAnchor = 0;

    int colorPrimary;
    int iconTintColor;
    int itemBackgroundLight;
    int itemBackgroundDark;
    int textColorSecondary;
    int textColorPrimary;
    int colorAccent;
    /**
     * Accent color at half alpha (127 of 255), used as the page counter background.
     */
    int colorAccentAlpha;

    /**
     * Guards rendererCache, which the background rendering task writes while the UI thread clears
     * and reads it.
     */
    final Object rcLock = new Object();
    /**
     * Maps a post pid to its parsed renderer; a post missing here is bound with empty content
     * until the task fills it and the adapter is notified.
     */
    SparseArray<TextRenderer> rendererCache = new SparseArray<>();
    AvatarCache avatarCache;

    Drawable defaultImage;
    boolean isMobileNetwork;
    /**
     * These two preferences are read in onCreateView and, when isMobileNetwork is also true,
     * restrict image loading to images already available locally.
     */
    boolean mobileNetworkNoAvatar;
    boolean mobileNetworkNoImage;

    /**
     * pid of the post whose popup menu was opened last; the menu click listener reads it to target
     * the reply.
     */
    int menuPid = 0;

    /**
     * Avatar width in dp; converted to pixels per bind and passed as the decode width.
     */
    static final float AVATAR_DIP_LIMIT = 50f;
    static final int REQUEST_NEW_POST = 1;

    /**
     * Shows a dialog with the thread title, id and author when the toolbar is tapped; nothing
     * happens before data arrives.
     */
    View.OnClickListener toolbarClickHandler = new View.OnClickListener() {
        // Open dialog, kept so the author link can close it before navigating; the dismiss
        // listener sets it back to null.
        AlertDialog dlg = null;

        @Override
        public void onClick(View view) {
            if (data != null) {
                View layout = LayoutInflater.from(getContext())
                        .inflate(R.layout.dialog_thread_info, null);

                ((TextView)layout.findViewById(R.id.tv_thread_info_title))
                        .setText(data.title);
                ((TextView)layout.findViewById(R.id.tv_thread_info_tid))
                        .setText(String.valueOf(tid));
                TextView authorTv = layout.findViewById(R.id.tv_thread_info_author);
                SpannableStringBuilder builder = new SpannableStringBuilder(data.author);
                builder.setSpan(new URLSpan(""), 0, builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                authorTv.setText(builder);
                authorTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity mainActivity =
                                (MainActivity)getActivity();
                        if (mainActivity != null) {
                            // Closes the info dialog first so it does not stay over the user
                            // screen that onUriAction opens.
                            if (dlg != null) {
                                dlg.dismiss();
                            }
                            mainActivity.onUriAction(
                                    Uri.parse("uid://" + data.authorId));
                        }
                    }
                });
                // Text selection on the author view is switched off on API levels below M.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    authorTv.setTextIsSelectable(false);
                }

                dlg = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.thread_info)
                        .setView(layout)
                        .setPositiveButton(R.string.action_ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dlg = null;
                            }
                        })
                        .show();
            }
        }
    };

    public static ThreadFragment newInstance(int tid) {
        ThreadFragment f = new ThreadFragment();
        f.tid = tid;
        return f;
    }

    /**
     * A page of 0 is taken as page 1, so callers may pass 0 for no page; pid, when non-zero, marks
     * the post to scroll to once that page is rendered.
     */
    public static ThreadFragment newInstance(int tid, int page, int pid) {
        ThreadFragment f = new ThreadFragment();

        f.tid = tid;
        f.currentPage = page == 0 ? 1 : page;
        f.pidAnchor = pid;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps tid, page numbers, data and rendererCache across
        // configuration changes; the views are rebuilt each time onCreateView runs.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "creating view");
        MainActivity mainActivity = (MainActivity)getActivity();

        defaultImage = mainActivity.getDrawable(R.drawable.default_thread_image);

        // Reads the theme colors by array index, so the getColor indexes below must match the
        // order in this array.
        TypedArray arr = mainActivity.obtainStyledAttributes(new int[] {
            android.R.attr.colorPrimary,
            R.attr.itemBackgroundLight,
            R.attr.itemBackgroundDark,
            android.R.attr.textColorSecondary,
            android.R.attr.colorAccent,
            android.R.attr.textColorPrimary
        });
        colorPrimary = arr.getColor(0, 0x0);
        // The icon tint reads index 0 as well, so it uses the same primary color as colorPrimary.
        iconTintColor = arr.getColor(0, 0x0);
        itemBackgroundLight = arr.getColor(1, 0x0);
        itemBackgroundDark = arr.getColor(2, 0x0);
        textColorSecondary = arr.getColor(3, 0x0);
        colorAccent = arr.getColor(4, 0x0);
        textColorPrimary = arr.getColor(5, 0x0);
        arr.recycle();

        // Tints the shared placeholder drawable once; every image view given defaultImage shows it
        // with this tint.
        defaultImage.setTint(iconTintColor);
        colorAccentAlpha = Color.argb(127, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent));

        // Created anew with each view, so cached avatars do not survive view recreation even
        // though the fragment does.
        avatarCache = new AvatarCache();

        contentView = (CoordinatorLayout)inflater.inflate(R.layout.fragment_thread, container, false);
        toolbar = contentView.findViewById(R.id.toolbar);
        ctlView = contentView.findViewById(R.id.collapsing_toolbar_layout);

        pager = contentView.findViewById(R.id.pager);
        // Keeps both side pages alive with the middle one, so a swipe in either direction lands on
        // an existing page.
        pager.setOffscreenPageLimit(2);
        // Three pages: the middle one holds the post list and the two sides are blank views whose
        // selection means previous or next page.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v;
                switch (position) {
                    case 1:
                        v = postListView;
                        break;
                    default:
                        v = new View(getContext());
                        break;
                }

                return v;
            }
        });
        pager.addOnPageChangeListener(onPageChangeListener);
        // Starts on the middle page without animation so the first swipe either way can change
        // page.
        pager.setCurrentItem(1, false);

        mainActivity.setupToolbarNavigation(toolbar);
        toolbar.setOnClickListener(toolbarClickHandler);

        progressView = contentView.findViewById(R.id.load_progress);

        fab = contentView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PostActivity.class);
                intent.putExtra("tid", tid);
                // The reply screen gets tid and type 4 with no pid; the post menu sends the same
                // type plus a pid.
                intent.putExtra("type", PostActivity.TYPE_NEW_POST);
                // The result comes back in onActivityResult, which reloads the last page after a
                // successful reply.
                startActivityForResult(intent, REQUEST_NEW_POST);
            }
        });

        postListView = contentView.findViewById(R.id.post_list);
        adapter = new PostViewAdapter();
        postListView.setLayoutManager(new LinearLayoutManager(getContext()));
        postListView.setAdapter(adapter);

        pageDisplay = contentView.findViewById(R.id.page_display);
        pageDisplay.setBackgroundColor(colorAccentAlpha);
        pageDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPageSelectDialog();
            }
        });

        // The settings screen stores these in tutprefs.
        SharedPreferences pref = mainActivity.getPrefs();
        mobileNetworkNoAvatar = pref.getBoolean("mobile_network_no_avatar", false);
        mobileNetworkNoImage = pref.getBoolean("mobile_network_no_image", false);

        return contentView;
    }

    /**
     * Moves back one page and starts a fetch, or returns false on page 1 so the pager can snap
     * back.
     */
    boolean prevPage() {
        boolean result = true;
        if (currentPage > 1) {
            currentPage--;
            loadData();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns false when already on the last known page, and also when totalPages is still 0
     * before the first load.
     */
    boolean nextPage() {
        boolean result = true;
        if (currentPage < totalPages) {
            currentPage++;
            loadData();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Accepts only 1 through totalPages; for example with 5 pages, 0 or 6 return false and leave
     * currentPage unchanged.
     */
    boolean gotoPage(int page) {
        boolean result = true;
        if (page >= 1 && page <= totalPages) {
            currentPage = page;
            loadData();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Shows "current/total", for example "3/?" while totalPages is still below 1 and "3/7" after a
     * load.
     */
    void updatePageDisplay() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(currentPage);
        stringBuilder.append('/');
        if (totalPages < 1) {
            stringBuilder.append('?');
        } else {
            stringBuilder.append(totalPages);
        }
        pageDisplay.setText(stringBuilder);
    }

    void openPageSelectDialog() {
        final EditText edit = new EditText(getContext());
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_dialog_go_to_page)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An empty or non-numeric entry ends in the NumberFormatException branch,
                        // and an out-of-range number makes gotoPage return false; both show the
                        // same invalid-page message.
                        String text = edit.getText().toString();
                        try {
                            int page = Integer.parseInt(text);
                            if (!gotoPage(page)) {
                                Snackbar.make(
                                        contentView,
                                        R.string.prompt_invalid_page,
                                        Snackbar.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (NumberFormatException e) {
                            Snackbar.make(
                                    contentView,
                                    R.string.prompt_invalid_page,
                                    Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }).setNeutralButton(R.string.action_last_page, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Does nothing until the page count is known.
                        if (totalPages >= 1) {
                            gotoPage(totalPages);
                        }
                    }
                }).setView(edit)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.thread, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                loadData();
                break;
            // Opens the thread in the in-app browser, passing the current user's cookies so the
            // page loads under the same login.
            case R.id.action_goto_browser:
                String url = PolicyManager.get("baseUrl") +
                        "forum.php?mod=viewthread&tid=" + tid;
                String cookies = UserAdapter.getCurrentUserData().cookies;
                BrowserAcrivity.start(getContext(), url, cookies);
                break;
        }
        // Both handled items still fall through to the superclass result rather than returning
        // true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_NEW_POST:
                if (resultCode == Activity.RESULT_OK) {
                    // After a successful reply, a reload happens only when the user is already on
                    // the last page; on other pages the view stays as it is.
                    if (currentPage == totalPages) {
                        gotoPage(totalPages);
                    }
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Refreshes the counter on every view creation, since the retained fragment may already
        // hold page numbers from before.
        updatePageDisplay();
        if (!initialUpdate) {
            initialUpdate = true;
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "resumed");

        // If onViewCreated has already loaded, only the title is set again on resume.
        if (!initialUpdate) {
            initialUpdate = true;
            loadData();
        } else {
            setTitle();
        }
    }

    Bitmap makeGlowEffect(Bitmap src) {
        Bitmap bmOut = Bitmap.createBitmap(
                src.getWidth() + 5,
                src.getHeight() + 5,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOut);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Paint ptBlur = new Paint();
        ptBlur.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

        int[] offsetXY = new int[2];
        Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);

        Paint ptAlphaColor = new Paint();
        ptAlphaColor.setColor(0xFF_FF_FF_FF);
        canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
        bmAlpha.recycle();

        canvas.drawBitmap(src, 0, 0, null);

        return bmOut;
    }

    /**
     * Uses the fetched thread title when present, otherwise "TID:" followed by the id, as in
     * "TID:1234".
     */
    void setTitle() {
        if (data != null) {
            toolbar.setTitle(data.title);
        } else {
            String defaultTitle = String.format(Locale.getDefault(), "TID:%d", tid);
            toolbar.setTitle(defaultTitle);
        }
    }

    void loadData() {
        Log.i(TAG, "loading data");

        // Network type is sampled once per load; the avatar and image callbacks use this value
        // until the next load.
        isMobileNetwork = util.isMobileNetwork(getContext());

        NetworkManager networkManager =
                ((ApplicationEx)getActivity().getApplication()).mNetworkManager;
        String cookies = UserAdapter.getCurrentUserData().cookies;
        setTitle();
        // The spinner stays up until PostRenderingTask finishes or the fetch fails.
        showProgress(true);

        ThreadAdapter.getThread(networkManager, tid, currentPage, cookies,
                new ThreadAdapter.ThreadDataListener() {
            @Override
            public void onData(ThreadAdapter.ThreadData newData) {
                // The response can arrive after the fragment is detached, in which case it is
                // dropped.
                if (isAdded()) {
                    // A zero total or page size gives a single page, which also avoids dividing by
                    // zero.
                    if (newData.itemsTotal == 0 || newData.itemsPerPage == 0) {
                        totalPages = 1;
                    } else {
                        // Ceiling division: 45 items at 20 per page gives 45/20 = 2, and since
                        // 2*20 is not 45 it rises to 3.
                        totalPages = newData.itemsTotal / newData.itemsPerPage;
                        if (totalPages * newData.itemsPerPage != newData.itemsTotal) {
                            ++totalPages;
                        }
                    }
                    updatePageDisplay();
                    data = newData;
                    setTitle();
                    // Old renderers are cleared before the task starts, so rows bound in between
                    // show empty content instead of posts from the previous page.
                    synchronized (rcLock) {
                        rendererCache.clear();
                    }
                    // The adapter is told of the new posts at once, and again in onPostExecute
                    // once every post is parsed.
                    adapter.notifyDataSetChanged();
                    new PostRenderingTask().execute(newData);
                }
            }

            @Override
            public void onError(String errCode) {
                if (isAdded()) {
                    Snackbar.make(contentView, R.string.thread_data_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.action_refesh, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadData();
                                }
                            }).show();
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Fades the progress view to opaque or transparent and only changes its visibility once the
     * animation ends, so it is not cut off mid-fade.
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

    ViewPager.OnPageChangeListener onPageChangeListener =
            new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Landing on a side page starts a load; if there is no page in that direction, the
            // pager snaps back to the middle at once, otherwise onPostExecute returns it there
            // after rendering.
            switch (position) {
                case 0:
                    if (!prevPage()) {
                        pager.setCurrentItem(1);
                    }
                    break;
                case 2:
                    if (!nextPage()) {
                        pager.setCurrentItem(1);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    PopupMenu.OnMenuItemClickListener onPostMenuClickListener =
            new PopupMenu.OnMenuItemClickListener() {
        // Every item in the post popup starts a reply that names menuPid as the post being
        // answered.
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Intent intent = new Intent(getContext(), PostActivity.class);
            intent.putExtra("tid", tid);
            intent.putExtra("pid", menuPid);
            intent.putExtra("type", PostActivity.TYPE_NEW_POST);
            startActivityForResult(intent, REQUEST_NEW_POST);
            return false;
        }
    };

    TextRenderer.InteractionListener interactionListener =
            new TextRenderer.InteractionListener() {
        @Override
        public void onUrlClicked(final String url) {
            MainActivity mainActivity = (MainActivity)getActivity();
            if (mainActivity != null && !mainActivity.onUriAction(Uri.parse(url))) {
                Snackbar.make(contentView, getString(R.string.unrecognized_uri), Snackbar.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSetImage(final ImageView iv, final String url) {
            // The URL tag lets late download callbacks tell whether this view still shows the same
            // image after being reused, and lets onImageClicked find the URL.
            iv.setTag(url);
            iv.setImageDrawable(defaultImage);
            final Activity activity = getActivity();
            if (activity != null) {
                // Holds the view weakly so a pending download does not keep it alive.
                final WeakReference<ImageView> ivRef = new WeakReference<>(iv);
                ImageAdapter.Options opt = new ImageAdapter.Options();
                // Images are decoded to the list width in RGB_565.
                opt.width = postListView.getWidth();
                opt.config = Bitmap.Config.RGB_565;
                // With the mobile-network image restriction on, only an image already available
                // locally is shown; otherwise the placeholder stays.
                if (mobileNetworkNoImage && isMobileNetwork) {
                    // use local image
                    Bitmap bmp = ImageAdapter.getImageImmediately(url, opt);
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                    }
                } else {
                    // download image
                    ImageAdapter.getImage(url, new ImageAdapter.ImageListener() {
                        @Override
                        public void onData(Bitmap bmp) {
                            ImageView iv = ivRef.get();
                            // Drops the result if the view was collected or has since been given
                            // another URL.
                            if (iv != null && iv.getTag().equals(url)) {
                                iv.setImageBitmap(bmp);
                            }
                        }

                        @Override
                        public void onError(String errorCode) {
                            ImageView iv = ivRef.get();
                            if (iv != null && iv.getTag().equals(url)) {
                                iv.setImageDrawable(defaultImage);
                            }
                        }
                    }, opt);
                }
            }
        }

        @Override
        public void onBadgeClicked(Object tag) {
            if (tag == null) {
                return;
            }
            // Only the "buy" badge does anything; it opens the payment page for this thread
            // through onUriAction.
            switch ((String)tag) {
                case "buy": {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    if (mainActivity != null) {
                        String url = PolicyManager.get("baseUrl") + "forum.php?mod=misc&action=pay&mobile=yes&tid=" +
                                tid;
                        mainActivity.onUriAction(Uri.parse(url));
                    }
                    break;
                }
            }
        }

        @Override
        public void onImageClicked(View v) {
            // The tag is the URL set in onSetImage; views without a URL tag do nothing when
            // clicked.
            String url = (String)v.getTag();
            if (url != null) {
                ((MainActivity) getActivity()).pm.push(ImageViewerFragment.newInstance(
                        new java.util.ArrayList<>(java.util.Collections.singletonList(url))));
            }
        }
    };

    /**
     * Holds the row views of a post; for the footer type every field stays null, so only TYPE_ITEM
     * holders may be bound with post data.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {
        View layout;
        TextView authorAndNickname;
        TextView authorTitle;
        ViewGroup postContent;
        TextView floorNumber;
        TextView platform;
        CircleImageView authorAvatar;
        TextView postTime;
        ImageButton menuButton;

        final static int TYPE_ITEM = 1;
        final static int TYPE_FOOTER = 2;

        PostViewHolder(View itemView, int viewType) {
            super(itemView);
            layout = itemView;
            if (viewType == TYPE_ITEM) {
                authorAndNickname = itemView.findViewById(R.id.tv_post_author_and_nickname);
                authorAvatar = itemView.findViewById(R.id.iv_post_avatar);
                authorAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the AvatarTag that onBindViewHolder sets on the avatar to find
                        // which author to open.
                        AvatarTag tag = (AvatarTag)authorAvatar.getTag();
                        MainActivity mainActivity = (MainActivity)getActivity();
                        if (mainActivity != null) {
                            mainActivity.onUriAction(Uri.parse("uid://" + tag.authorId));
                        }
                    }
                });
                authorTitle = itemView.findViewById(R.id.tv_post_author_title);
                floorNumber = itemView.findViewById(R.id.tv_post_floor);
                postTime = itemView.findViewById(R.id.tv_post_time);
                platform = itemView.findViewById(R.id.tv_post_platform);
                postContent = itemView.findViewById(R.id.post_content);
                menuButton = itemView.findViewById(R.id.btn_post_menu);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button tag is the post pid set during binding; storing it lets the
                        // shared menu listener know which post was chosen.
                        menuPid = (int)view.getTag();
                        PopupMenu menu = new PopupMenu(getContext(), view);
                        menu.inflate(R.menu.popup_thread);
                        menu.setOnMenuItemClickListener(onPostMenuClickListener);
                        menu.show();
                    }
                });

                menuButton.setColorFilter(textColorSecondary);
            }
        }
    }

    /**
     * Set on each avatar view so clicks can find the author and download callbacks can check the
     * view still expects the same URL.
     */
    static class AvatarTag {
        int authorId;
        String avatarUrl;
    }

    /**
     * Sized in bytes, because sizeOf returns each bitmap's byte count.
     */
    static class AvatarCache extends LruCache<String, Bitmap> {
        AvatarCache() {
            // One twentieth of the heap limit with a floor of 5120 bytes; a 256 MiB limit gives
            // about 12.8 MiB.
            super(Math.max(
                    (int)(Runtime.getRuntime().maxMemory() / 20),
                    5120));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    }

    class PostViewAdapter extends RecyclerView.Adapter<PostViewHolder> {
        @Override
        public void onBindViewHolder(final PostViewHolder holder, int position) {
            // The footer has no post behind it; returning early also means data.posts is never
            // read while data is null.
            if (getItemViewType(position) == PostViewHolder.TYPE_FOOTER) {
                return;
            }

            final ThreadAdapter.PostData ent = data.posts.get(position);

            SpannableStringBuilder authorAndNickname = new SpannableStringBuilder();
            authorAndNickname.append(ent.author,
                    new ForegroundColorSpan(textColorPrimary),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The nickname may hold HTML; it is reduced to plain text and added after " | " in the
            // secondary color.
            if (!ent.authorNickname.isEmpty()) {
                authorAndNickname.append(" | " + Html.fromHtml(ent.authorNickname).toString(),
                        new ForegroundColorSpan(textColorSecondary),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.authorAndNickname.setText(authorAndNickname);

            holder.authorTitle.setText(Html.fromHtml(ent.authorTitle));

            AvatarTag tag = new AvatarTag();
            tag.avatarUrl = ent.authorAvatar;
            tag.authorId = ent.authorId;
            holder.authorAvatar.setTag(tag);
            // An empty avatar URL, either from the server or set by a failed download, leaves the
            // avatar blank.
            if (!ent.authorAvatar.isEmpty()) {
                // Clears any avatar left from a recycled row before the cached or downloaded one
                // arrives.
                holder.authorAvatar.setImageDrawable(null);
                Bitmap avatar = avatarCache.get(ent.authorAvatar);
                if (avatar == null) {
                    ImageAdapter.Options opt = new ImageAdapter.Options();
                    opt.config = Bitmap.Config.RGB_565;
                    opt.width = (int) util.dpToPx(getContext(), AVATAR_DIP_LIMIT);
                    // With the mobile-network avatar restriction on, only an avatar available
                    // locally is shown and cached; nothing is downloaded.
                    if (mobileNetworkNoAvatar && isMobileNetwork) {
                        Bitmap bmp =
                                ImageAdapter.getImageImmediately(ent.authorAvatar, opt);
                        if (bmp != null) {
                            holder.authorAvatar.setImageBitmap(bmp);
                            avatarCache.put(ent.authorAvatar, bmp);
                        }
                    } else {
                        ImageAdapter.getImage(ent.authorAvatar, new ImageAdapter.ImageListener() {
                            @Override
                            public void onData(Bitmap bmp) {
                                AvatarTag tag = (AvatarTag)holder.authorAvatar.getTag();
                                // A recycled holder may now show another post; the bitmap is shown
                                // only if the holder still expects this URL, though it is cached
                                // either way.
                                if (tag.avatarUrl.equals(ent.authorAvatar)) {
                                    holder.authorAvatar.setImageBitmap(bmp);
                                }
                                avatarCache.put(ent.authorAvatar, bmp);
                            }

                            @Override
                            public void onError(String errorCode) {
                                if (((AvatarTag) holder.authorAvatar.getTag()).avatarUrl.equals(ent.authorAvatar))
                                    holder.authorAvatar.setImageDrawable(null);
                                // Clearing the URL on the post makes later binds of this post skip
                                // the download instead of retrying it.
                                ent.authorAvatar = "";
                            }
                        }, opt);
                    }
                } else {
                    holder.authorAvatar.setImageBitmap(avatar);
                }
            } else {
                holder.authorAvatar.setImageDrawable(null);
            }

            // Reads under the same lock the rendering task writes with; a renderer not yet ready
            // leaves the content empty until the next notify.
            synchronized (rcLock) {
                TextRenderer renderer = rendererCache.get(ent.pid);
                if (renderer != null) {
                    renderer.Render(holder.postContent);
                } else {
                    holder.postContent.removeAllViews();
                }
            }

            holder.floorNumber.setText(String.format(Locale.getDefault(), "#%d", ent.floor));
            String dateTime = SimpleDateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new Date(ent.timestamp * 1000L));
            holder.postTime.setText(dateTime);

            String platformText;
            // Known platform codes map to labels; any other value shows no label.
            switch(ent.platform) {
                case ThreadAdapter.PLATFORM_MOBILE:
                    platformText = getString(R.string.platform_mobile);
                    break;
                case ThreadAdapter.PLATFORM_ANDROID:
                    platformText = getString(R.string.platform_android);
                    break;
                case ThreadAdapter.PLATFORM_IOS:
                    platformText = getString(R.string.platform_ios);
                    break;
                case ThreadAdapter.PLATFORM_UWP:
                    platformText = getString(R.string.platform_uwp);
                    break;
                default:
                    platformText = "";
                    break;
            }
            holder.platform.setText(platformText);
            holder.menuButton.setTag(ent.pid);
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the footer, so with 20 posts positions 0 to 19 are posts
            // and 20 is the footer.
            return position == (getItemCount() - 1) ? PostViewHolder.TYPE_FOOTER : PostViewHolder.TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // One extra item for the footer; with no data yet the list holds only the footer.
            return (data == null) ? 1 : (data.posts.size() + 1);
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int id = 0;
            switch (viewType) {
                case PostViewHolder.TYPE_ITEM:
                    id = R.layout.item_post;
                    break;
                case PostViewHolder.TYPE_FOOTER:
                    id = R.layout.item_fab_footer;
                    break;
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
            return new PostViewHolder(v, viewType);
        }

    }

    /**
     * Parses every post of a page off the UI thread, then refreshes the list and hides the spinner
     * on the UI thread.
     */
    private class PostRenderingTask extends AsyncTask<ThreadAdapter.ThreadData, Void, Void> {
        @Override
        protected final Void doInBackground(ThreadAdapter.ThreadData... params) {
            ThreadAdapter.ThreadData td = params[0];
            List<ThreadAdapter.PostData> posts = td.posts;
            // If the fragment has been detached there is no context, so nothing is parsed and the
            // cache stays empty.
            Context context = getContext();
            if (context != null) {
                for (ThreadAdapter.PostData pd : posts) {
                    TextRenderer tr = new TextRenderer(context, interactionListener);
                    // Colors come from the theme values read in onCreateView, so this task needs
                    // the view to have been created first.
                    tr.setColorComment(colorPrimary);
                    tr.setColorInfo(colorAccent);
                    tr.setColorWarning(0xFF_FF_C9_1F);
                    tr.setColorError(0xFF_FF_00_00);

                    tr.setTextColorPrimary(textColorPrimary);

                    // Only the first floor is given the thread price and paid state.
                    if (pd.floor == 1 ) {
                        tr.setThreadPrice(td.price, td.paid);
                    }

                    // Rating info is added only to posts that have ratings, with the thread's
                    // score names.
                    if (!pd.rating.isEmpty()) {
                        tr.setRatingInfo(pd.rating, pd.ratingSum, td.scoreNames);
                    }

                    // Parsing happens here, on the worker thread; the UI thread later only calls
                    // Render on the finished renderer.
                    tr.Parse(pd.content);

                    synchronized (rcLock) {
                        rendererCache.append(pd.pid, tr);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task may finish after the fragment is detached, in which case the list and
            // spinner are left alone.
            if (isAdded()) {
                adapter.notifyDataSetChanged();

                int posToScroll = 0;
                // Scrolls to the post matching pidAnchor, if any is on this page, and clears the
                // anchor so later reloads start at position 0.
                if (pidAnchor != 0 && data != null) {
                    List<ThreadAdapter.PostData> posts = data.posts;
                    for (int i = 0; i < posts.size(); ++i) {
                        ThreadAdapter.PostData d = posts.get(i);
                        if (d.pid == pidAnchor) {
                            posToScroll = i;
                            pidAnchor = 0;
                            break;
                        }
                    }
                }

                // Returns the pager to the middle page after a swipe-triggered load, ready for the
                // next swipe.
                pager.setCurrentItem(1, false);
                postListView.scrollToPosition(posToScroll);

                showProgress(false);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
