/*
 * Shows one forum user's profile: the fragment loads the profile by username or uid, lists its
 * fields in a RecyclerView, and themes the header from the user's avatar. loadData sends a request
 * through ProfileAdapter, and profileListener stores the result in profileData and refreshes the
 * list. It then fetches the avatar bitmap into avatar, and updateAvatar blurs it into the header,
 * picks status bar and FAB colours from it, and runs the reveal animations. Because the instance
 * is retained, profileData and avatar outlive the views, so onResume either starts a load or
 * rebuilds the views from the stored data.
 */
package net.belsalin.tut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.belsalin.tut.toolbox.ColorParser;
import net.belsalin.tut.toolbox.ErrorCodes;
import net.belsalin.tut.toolbox.ImageAdapter;
import net.belsalin.tut.toolbox.MetaAdapter;
import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.ProfileAdapter;
import net.belsalin.tut.toolbox.UserAdapter;

/**
 * Display profile of a specific user
 */
public class ProfileFragment extends Fragment {
    public static String TAG = "ProfileFragment";

    CoordinatorLayout contentView;
    AppBarLayout appBar;
    View progressView;
    CollapsingToolbarLayout ctlView;
    ImageView avatarView;
    ImageView avatarBlurView;
    FloatingActionButton fab;
    RecyclerView list;
    ProfileViewAdapter adapter;
    /**
     * Largest avatar width in dp that is requested from ImageAdapter; it is converted to pixels
     * before the request is made.
     */
    float AVATAR_DIP_LIMIT = 120;

    /**
     * Null until the first successful load. The menu actions, the click handlers and getItemCount
     * all treat null as "nothing loaded yet".
     */
    ProfileAdapter.ProfileData profileData = null;
    /**
     * Decoded avatar bitmap. Null before the avatar download finishes, and updateAvatar then falls
     * back to the theme colours.
     */
    Bitmap avatar = null;
    int colorPrimary;
    int textColorSecondary;
    int colorPrimaryDark;
    int colorAccent;
    /**
     * The platform's medium animation duration, used by the avatar animations; showProgress reads
     * its own short duration.
     */
    int mediumAnimTime;
    /**
     * Lookup key used when username is null. The no-argument factory leaves it at 0.
     */
    int uid = 0;
    /**
     * When non-null, loadData looks the profile up by this name and ignores uid.
     */
    String username = null;

    public static ProfileFragment newInstance() {
        ProfileFragment f = new ProfileFragment();
        return f;
    }

    /**
     * The key is written straight into the field rather than into an arguments Bundle.
     * setRetainInstance keeps it across configuration changes.
     */
    public static ProfileFragment newInstance(int uid) {
        ProfileFragment f = new ProfileFragment();
        f.uid = uid;
        return f;
    }

    public static ProfileFragment newInstance(String username) {
        ProfileFragment f = new ProfileFragment();
        f.username = username;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps profileData, avatar and the key fields alive while the
        // views are rebuilt in onCreateView. onResume relies on this to skip reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "creating view");
        final MainActivity mainActivity = (MainActivity) getActivity();
        contentView = (CoordinatorLayout) inflater.inflate(R.layout.fragment_profile, container, false);
        appBar = contentView.findViewById(R.id.appBar);
        progressView = contentView.findViewById(R.id.load_progress);
        ctlView = contentView.findViewById(R.id.collapsing_toolbar_layout);
        avatarView = contentView.findViewById(R.id.avatar);
        avatarBlurView = contentView.findViewById(R.id.avatar_blur);
        fab = contentView.findViewById(R.id.fab);
        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        // The navigation icon is read and tinted only after setupToolbarNavigation has been
        // applied to this toolbar.
        mainActivity.setupToolbarNavigation(toolbar);
        int hamburgerColor = mainActivity.getResources().getColor(android.R.color.secondary_text_light);
        toolbar.getNavigationIcon().setColorFilter(hamburgerColor, PorterDuff.Mode.SRC_IN);

        list = contentView.findViewById(R.id.list_profile);
        adapter = new ProfileViewAdapter();
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        // Values are read back by index in the same order as this array. A colour that is missing
        // from the theme reads as 0, and the TypedArray must be recycled once read.
        TypedArray arr = mainActivity.obtainStyledAttributes(new int[]{
                android.R.attr.colorPrimary,
                android.R.attr.textColorSecondary,
                android.R.attr.colorPrimaryDark,
                android.R.attr.colorAccent});
        colorPrimary = arr.getColor(0, 0);
        textColorSecondary = arr.getColor(1, 0);
        colorPrimaryDark = arr.getColor(2, 0);
        colorAccent = arr.getColor(3, 0);
        arr.recycle();

        mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-size viewer only when a profile is loaded and it has a non-empty
                // avatar URL.
                if (profileData != null && ! profileData.avatarUrl.isEmpty()) {
                    ((MainActivity) getActivity()).pm.push(ImageViewerFragment.newInstance(
                            new java.util.ArrayList<>(java.util.Collections.singletonList(profileData.avatarUrl))));
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a message page addressed to the shown user, with the current user's
                // cookies. For uid 42 the path passed to makeUrl is
                // home.php?mod=spacecp&ac=pm&touid=42.
                if (profileData != null) {
                    BrowserAcrivity.start(mainActivity,
                            NetworkManager.makeUrl("home.php?mod=spacecp&ac=pm&touid=" + profileData.uid),
                            UserAdapter.getCurrentUserData().cookies);
                }
            }
        });

        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both refresh and copy come from this menu. Refresh reloads even when data is already
        // present.
        inflater.inflate(R.menu.profile_self, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                loadData();
                break;
            case R.id.action_copy:
                // Copying does nothing until a profile is loaded. When it runs, it puts the
                // username on the clipboard and confirms with a short snackbar.
                if (profileData != null) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, profileData.username);
                    clipboard.setPrimaryClip(clip);
                    Snackbar.make(contentView, R.string.text_copied, Snackbar.LENGTH_SHORT).show();
                }
                break;
            default:
                // Items this fragment does not handle go to the default handling, whose result is
                // returned.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(getActivity(), "foo", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "resumed");
        // Nothing stored yet: the screen shows a loading title, a hidden avatar and a plain
        // primary-colour header, then a fetch starts.
        if (profileData == null) {
            ctlView.setTitle(getString(R.string.title_loading));
            avatarView.setAlpha(0.0f);
            avatarBlurView.setImageDrawable(new ColorDrawable(colorPrimary));
            loadData();
        }else{
            // With retained data, the new views are filled from memory without a request. The
            // update is posted to the view's queue so it runs after the freshly created hierarchy
            // is attached.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    // No animation here, because the data is not new. The avatar is shown at full
                    // alpha immediately.
                    updateAvatar(false);
                    ctlView.setTitle(profileData.username);
                }
            });
        }
    }

    /**
     * Shows the progress indicator and starts an asynchronous profile request. The progress
     * indicator is hidden later by one of profileListener's callbacks, or by the nested avatar
     * callbacks.
     */
    void loadData() {
        Log.i(TAG, "loading data");
        NetworkManager networkManager = ((ApplicationEx)getActivity().getApplication()).mNetworkManager;
        String cookies = UserAdapter.getCurrentUserData().cookies;
        showProgress(true);
        if (username == null) {
            ProfileAdapter.getProfileByUid(networkManager, cookies, uid, profileListener);
        } else {
            ProfileAdapter.getProfileByUsername(networkManager, cookies, username, profileListener);
        }
    }

    /**
     * Receives the outcome of loadData. Every callback first checks isAdded, because a reply may
     * arrive after the fragment has been detached, when its views and context are no longer
     * usable.
     */
    ProfileAdapter.ProfileListener profileListener = new ProfileAdapter.ProfileListener() {
        @Override
        public void onData(final ProfileAdapter.ProfileData data) {
            if (isAdded()) {
                profileData = data;
                // Title and list are refreshed before the avatar arrives. notifyDataSetChanged
                // makes getItemCount switch from 0 to the full row count.
                ctlView.setTitle(profileData.username);
                adapter.notifyDataSetChanged();
                // The avatar field may still hold null (first load) or the previous bitmap (a
                // refresh). The header is redrawn from that value now and again once the new
                // bitmap arrives.
                updateAvatar(true);

                ImageAdapter.Options opt = new ImageAdapter.Options();
                // Limits the decoded width to AVATAR_DIP_LIMIT converted to pixels for the current
                // screen.
                opt.width = (int)util.dpToPx(getContext(), AVATAR_DIP_LIMIT);
                ImageAdapter.getImage(profileData.avatarUrl, new ImageAdapter.ImageListener() {
                    @Override
                    public void onData(Bitmap bmp) {
                        if (isAdded()) {
                            avatar = bmp;
                            // On success, the progress indicator is hidden only here, after the
                            // avatar is in, so the header and the list appear ready together.
                            showProgress(false);
                            updateAvatar(true);
                            // only display FAB if user is not current user
                            if (profileData != null) {
                                // The message button is hidden when the profile belongs to the
                                // signed-in user. It is shown for anyone else.
                                if (profileData.uid != UserAdapter.getCurrentUser()) {
                                    fab.setVisibility(View.VISIBLE);
                                } else {
                                    fab.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String errorCode) {
                        if (isAdded()) {
                            // Failure to get the avatar still ends the loading state. The retry
                            // action repeats the whole profile load, not just the image fetch.
                            showProgress(false);
                            Snackbar.make(contentView, R.string.profile_avatar_error, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.action_refesh, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadData();
                                        }
                                    }).show();
                        }
                    }
                }, opt);

                // Runs for every delivered profile, right after the avatar request has been
                // started, without waiting for the avatar.
                util.writeUserExtras(data);
            }
        }

        @Override
        public void onError(String errorCode) {
            Log.e(TAG, errorCode);
            if (isAdded()) {
                showProgress(false);
                // A login-state error offers sign-in through UsersActivity instead of a retry.
                // Both snackbars stay until dismissed or acted on.
                if (errorCode.equals(ErrorCodes.LoginStatusError)) {
                    Snackbar.make(contentView, R.string.profile_login_requried, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.action_sign_in, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(getContext(), UsersActivity.class));
                                }
                            }).show();
                } else {
                    Snackbar.make(contentView, R.string.profile_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.action_refesh, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadData();
                                }
                            }).show();
                }
            }
        }
    };

    /**
     * Brings the header in line with the current avatar field: the avatar image, the blurred
     * backdrop, the status bar colour and the FAB tint. With animation, the avatar fades and the
     * backdrop plays a circular reveal. Does nothing once the fragment is detached.
     */
    void updateAvatar(boolean animation) {
        if (isAdded()) {
            // No bitmap: the avatar fades out (or is cleared at once), and the header, status bar
            // and FAB go back to the theme colours.
            if (avatar == null) {
                if (animation) {
                    avatarView.animate().setDuration(mediumAnimTime).alpha(0)
                            .setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    avatarView.setImageDrawable(null);
                }
                avatarBlurView.setImageDrawable(new ColorDrawable(colorPrimary));
                getActivity().getWindow().setStatusBarColor(colorPrimaryDark);
                fab.setBackgroundTintList(ColorStateList.valueOf(colorAccent));
            } else {
                avatarView.setImageBitmap(avatar);
                if (animation) {
                    // Alpha is reset to 0 first so the fade-in always starts from invisible, even
                    // if the view was already showing.
                    avatarView.setAlpha(0.0f);
                    avatarView.animate().setDuration(mediumAnimTime).alpha(1)
                            .setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    avatarView.setAlpha(1.0f);
                }
                // Colour extraction and blur both work on this scaled copy, and the blurred result
                // is what fills avatarBlurView.
                Bitmap smallBmp = util.scaleBitmap(avatar, 100);
                Palette pal = Palette.from(smallBmp).generate();
                // 0 stands for "no swatch found". The status bar prefers dark muted, then dark
                // vibrant, then colorPrimaryDark.
                int statusBarColor = pal.getDarkMutedColor(0);
                if (statusBarColor == 0) {
                    statusBarColor = pal.getDarkVibrantColor(colorPrimaryDark);
                }
                // The FAB uses the reverse order of preference: dark vibrant first, then dark
                // muted, then colorAccent.
                int fabColor = pal.getDarkVibrantColor(0);
                if (fabColor == 0) {
                    fabColor = pal.getDarkMutedColor(colorAccent);
                }

                // blur the image with RenderScript
                RenderScript rs = RenderScript.create(getContext());
                Allocation inAlloc = Allocation.createFromBitmap(rs, smallBmp);
                ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, inAlloc.getElement());
                blurScript.setInput(inAlloc);
                blurScript.setRadius(12.f);
                // The blur reads one allocation and writes another. copyTo then writes the result
                // back into smallBmp. The radius of 12 is within the 25 maximum that
                // ScriptIntrinsicBlur accepts.
                Allocation outAlloc = Allocation.createTyped(rs, inAlloc.getType());
                blurScript.forEach(outAlloc);
                outAlloc.copyTo(smallBmp);
                inAlloc.destroy();
                outAlloc.destroy();
                blurScript.destroy();
                rs.destroy();

                avatarBlurView.setImageBitmap(smallBmp);
                getActivity().getWindow().setStatusBarColor(statusBarColor);
                fab.setBackgroundTintList(ColorStateList.valueOf(fabColor));
            }
            if (animation) {
                int cx = avatarBlurView.getWidth();
                int cy = avatarBlurView.getHeight();
                // Half the diagonal is the distance from the centre to a corner, so the circle
                // covers the whole view. For 1080 by 600 pixels: sqrt(1166400 + 360000) is about
                // 1235.5, so the radius is about 617.7.
                float finalRadius = (float) Math.sqrt(cx * cx + cy * cy) / 2.f;
                Animator anim = ViewAnimationUtils.createCircularReveal(avatarBlurView,
                        cx / 2, cy / 2, 0, finalRadius);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(mediumAnimTime);
                anim.start();
            }

            // Expands the app bar and scrolls the list back to the first row, so the changed
            // header is in view.
            appBar.setExpanded(true, true);
            list.smoothScrollToPosition(0);
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // The platform's short duration, so the progress fade is quicker than the avatar
        // animations.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only when the fade ends. When hiding, the view stays in place
                // until its alpha reaches 0 and is then removed from layout.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Binds a fixed set of ten profile rows, then one row per extended-credit entry, all with the
     * same item layout.
     */
    class ProfileViewAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType always returns TYPE_ITEM, so the item layout is the one that gets
            // inflated.
            int layout = 0;
            switch (viewType) {
                case ProfileViewHolder.TYPE_ITEM:
                    layout = R.layout.item_profile;
                    break;
                default:
                    break;
            }

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            return new ProfileViewHolder(v, viewType);
        }

        /**
         * Replaces an empty string with the localised "empty" text. Non-empty text is returned
         * unchanged.
         */
        String opt(String str) {
            if (str.isEmpty()) {
                return getString(R.string.profile_empty);
            } else {
                return str;
            }
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            String name = "";
            String value = "";
            // Holders are recycled, so the icon, text colour, click listener and selectability are
            // reset before every bind. Otherwise the group colour or the partner link of one row
            // could carry over into another row.
            holder.itemImage.setImageDrawable(null);
            holder.itemImage.setVisibility(View.GONE);
            holder.itemValue.setTextColor(textColorSecondary);
            holder.itemValue.setOnClickListener(null);
            holder.itemValue.setTextIsSelectable(true);

            switch (position) {
                case 0:
                    holder.itemName.setText(getString(R.string.profile_uid));
                    holder.itemValue.setText(String.valueOf(profileData.uid));
                    break;
                case 1:
                    holder.itemName.setText(getString(R.string.profile_nickname));
                    holder.itemValue.setText(opt(String.valueOf(profileData.nickname)));
                    break;
                case 2:
                    holder.itemName.setText(getString(R.string.profile_title));
                    holder.itemValue.setText(opt(profileData.title));
                    break;
                case 3: {
                    holder.itemName.setText(getString(R.string.profile_user_group));
                    // Group name, icon and colour come from MetaAdapter's lookup. Without a name
                    // the raw id is shown in brackets: groupId 7 appears as "(7)".
                    final MetaAdapter.UserGroupData data = MetaAdapter.getGroupData(profileData.groupId);
                    if (data != null && data.name != null) {
                        holder.itemValue.setText(data.name);
                    } else {
                        holder.itemValue.setText(String.format(Locale.getDefault(), "(%d)", profileData.groupId));
                    }
                    if (data != null && data.iconUrl != null) {
                        // An icon that is already at hand is shown at once. Otherwise it is
                        // fetched, and row 3 is rebound when the fetch completes, which asks
                        // getImageImmediately again.
                        Bitmap bmp = ImageAdapter.getImageImmediately(data.iconUrl);
                        if (bmp != null) {
                            holder.itemImage.setImageBitmap(bmp);
                            holder.itemImage.setVisibility(View.VISIBLE);
                        } else {
                            ImageAdapter.getImage(data.iconUrl, new ImageAdapter.ImageListener() {
                                @Override
                                public void onData(Bitmap bmp) {
                                    adapter.notifyItemChanged(3);
                                }

                                @Override
                                public void onError(String errorCode) {

                                }
                            });
                        }
                    }
                    if(data != null && data.color != null) {
                        // The group colour string goes through ColorParser.translateColorName
                        // before Color.parseColor reads it, and the result replaces the default
                        // secondary text colour.
                        holder.itemValue.setTextColor(Color.parseColor(ColorParser.translateColorName(data.color)));
                    }
                    break;
                }
                case 4: {
                    holder.itemName.setText(getString(R.string.profile_admin_group));
                    // Admin group ids of 0 or below mean there is no admin group, and the row
                    // shows the localised empty text. Above 0, the row is filled in the same way
                    // as the user group row, refreshing row 4.
                    if (profileData.adminId > 0) {
                        final MetaAdapter.UserGroupData data = MetaAdapter.getGroupData(profileData.adminId);
                        if (data != null && data.name != null) {
                            holder.itemValue.setText(data.name);
                        } else {
                            holder.itemValue.setText(String.format(Locale.getDefault(), "(%d)", profileData.adminId));
                        }
                        if (data != null && data.iconUrl != null) {
                            Bitmap bmp = ImageAdapter.getImageImmediately(data.iconUrl);
                            if (bmp != null) {
                                holder.itemImage.setImageBitmap(bmp);
                                holder.itemImage.setVisibility(View.VISIBLE);
                            } else {
                                ImageAdapter.getImage(data.iconUrl, new ImageAdapter.ImageListener() {
                                    @Override
                                    public void onData(Bitmap bmp) {
                                        adapter.notifyItemChanged(4);
                                    }

                                    @Override
                                    public void onError(String errorCode) {

                                    }
                                });
                            }
                        }
                        if(data != null && data.color != null) {
                            holder.itemValue.setTextColor(Color.parseColor(ColorParser.translateColorName(data.color)));
                        }
                    }else{
                        holder.itemValue.setText(opt(""));
                    }
                    break;
                }
                case 5:
                    holder.itemName.setText(getString(R.string.profile_read_permission));
                    holder.itemValue.setText(String.valueOf(profileData.readPermission));
                    break;
                case 6: {
                    holder.itemName.setText(getString(R.string.profile_reg_date));
                    DateFormat formatter = SimpleDateFormat.getDateTimeInstance(
                            SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
                    // The stored value is in seconds and is multiplied by 1000L, giving
                    // milliseconds as a long: 1400000000 becomes 1400000000000.
                    String date = formatter.format(new Date(profileData.regDate * 1000L));
                    holder.itemValue.setText(date);
                    break;
                }
                case 7: {
                    holder.itemName.setText(getString(R.string.profile_couple));
                    // A partner uid of 0 means no partner is shown.
                    if (profileData.coupleUid == 0) {
                        holder.itemValue.setText(getString(R.string.profile_empty));
                    } else {
                        SpannableStringBuilder builder = new SpannableStringBuilder(profileData.coupleName);
                        // The empty URLSpan gives the name link styling only. The click listener
                        // below does the navigation.
                        builder.setSpan(new URLSpan(""), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.itemValue.setText(builder);
                        holder.itemValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity activity = (MainActivity)getActivity();
                                if(activity != null){
                                    activity.onUriAction(Uri.parse("uid://" + profileData.coupleUid));
                                }
                            }
                        });
                        // the linked value is made unselectable only below API 23
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                            holder.itemValue.setTextIsSelectable(false);
                        }
                    }
                    break;
                }
                case 8:
                    holder.itemName.setText(getString(R.string.profile_thread_cnt));
                    holder.itemValue.setText(String.valueOf(profileData.threadCnt));
                    break;
                case 9:
                    holder.itemName.setText(getString(R.string.profile_post_cnt));
                    holder.itemValue.setText(String.valueOf(profileData.postCnt));
                    break;
                default:
                    // extended credits
                    position -= 10;
                    String cred = profileData.extCredits.get(position);
                    // Each entry is split at its first colon, so "level:5" gives the name "level"
                    // and the value "5". When there is no colon, p falls back to 0 and the name is
                    // empty.
                    int p = cred.indexOf(':');
                    if (p == -1) {
                        p = 0;
                    }
                    name = cred.substring(0, p);
                    value = cred.substring(cred.indexOf(':') + 1);
                    holder.itemName.setText(name);
                    holder.itemValue.setText(value);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return ProfileViewHolder.TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // Ten fixed rows plus one per credit entry: three credits make 13 rows. The count is 0
            // until profileData is set, so binding never runs before a load.
            return profileData == null ? 0 : 10 + profileData.extCredits.size();
        }
    }


    /**
     * Holds the name, value and icon views of one profile row.
     */
    class ProfileViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_ITEM = 1;

        View view;
        TextView itemName;
        TextView itemValue;
        ImageView itemImage;

        ProfileViewHolder(View item, int viewType) {
            super(item);
            view = item;
            // Only TYPE_ITEM looks up the child views. For any other type the view fields stay
            // null.
            switch (viewType) {
                case TYPE_ITEM:
                    itemName = item.findViewById(R.id.tv_profile_item_name);
                    itemValue = item.findViewById(R.id.tv_profile_item_value);
                    itemImage = item.findViewById(R.id.iv_profile_item_image);
                    break;
                default:
                    break;
            }
        }
    }
}
