/*
 * Builds and runs the app's side navigation drawer: a header with the current user's name, title,
 * credit and avatar, and a five-entry list whose selection is reported to the host, which must be
 * a MainActivity implementing NavigationDrawerCallbacks. Lifecycle order matters: onAttach stores
 * the callbacks, onCreate reads the learned-drawer flag and any saved position, and onCreateView
 * builds the list. The host must then call setUp to attach the DrawerLayout and toggle, because
 * several handlers use those fields without null checks. The selected position lives in
 * mCurrentSelectedPosition, is saved across recreation and is read by the adapter to colour the
 * checked row.
 */
package net.belsalin.tut;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import name.galvirex.ImageManager;
import name.galvirex.util;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Tracks whether the user has already opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Set only in setUp; before that, isDrawerOpen and selectItem tolerate null but the avatar
     * click handler and isDrawerVisible do not.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The drawer view itself, looked up by fragment id in setUp and passed to every open, close
     * and visibility check.
     */
    private View mFragmentContainerView;

    /**
     * Starts at 1, the second list entry (forums), which onCreate selects on a fresh start;
     * restored state overwrites it.
     */
    private int mCurrentSelectedPosition = 1;
    /**
     * Set when recreated from saved state, so setUp does not auto-open the drawer again after, for
     * example, a rotation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private DrawerListAdapter adapter;
    /**
     * Row text colours resolved from the theme in onCreateView; each is 0 if its attribute is
     * missing.
     */
    private int textColorNormal;
    private int textColorSelected;
    public static final String TAG = "NavigationDrawerFrag...";

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // On recreation the saved position wins (getInt gives 0 if the key is absent) and no
        // selection is fired. On a fresh creation neither the list nor the drawer layout exists
        // yet, so selectItem only records the position and notifies the callbacks set in onAttach.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Select the default item on first creation.
        if (savedInstanceState == null) selectItem(mCurrentSelectedPosition);
    }

    /**
     * Refreshes the drawer header from the user database for mainActivity.currentUid. The header
     * views are found through the activity, so this works only once the fragment's view is in the
     * activity's hierarchy; it runs each time the drawer opens.
     */
    public void updateDrawer() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        TextView usernameText = mainActivity.findViewById(R.id.navigationDrawerUsername);
        TextView userTitleText = mainActivity.findViewById(R.id.navigationDrawerUserTitle);
        TextView userExpText = mainActivity.findViewById(R.id.navigationDrawerUserExp);
        final ImageView userAvatar = mainActivity.findViewById(R.id.navigationUserAvatar);
        SQLiteDatabase db = mainActivity.userDbHelper.getReadableDatabase();
        String username, userTitle, avatarUrl;
        Integer userExp;
        // For an unknown or logged-out uid the header shows the not-logged-in string, an empty
        // title and a "?" credit, and the avatar image is left unchanged.
        if (UserDB.isValidUser(db, mainActivity.currentUid)) {
            username = UserDB.getStringMeta(db, mainActivity.currentUid, "username");
            userExp = UserDB.getIntegerMeta(db, mainActivity.currentUid, "credit");
            userTitle = UserDB.getStringMeta(db, mainActivity.currentUid, "gtitle");
            avatarUrl = UserDB.getStringMeta(db, mainActivity.currentUid, "avatar");
        } else {
            username = getString(R.string.ui_not_logged_in);
            userExp = null;
            userTitle = "";
            avatarUrl = null;
        }
        usernameText.setText(util.safe(username));
        // The group title is rendered as HTML, so markup in the stored title is interpreted rather
        // than shown literally.
        userTitleText.setText(Html.fromHtml(util.safe(userTitle)));
        userExpText.setText(String.format(getString(R.string.ui_drawer_credit), userExp == null ? "?" : userExp.toString()));
        Log.v(TAG, "drawer updated");
        // The listener keeps the activity's progress counter balanced: a pending load increments
        // it, and the matching non-cached load or error decrements it. A cache hit changes neither
        // the counter nor the image inside this callback.
        if (avatarUrl != null)
            userAvatar.setImageBitmap(ImageManager.getImage(avatarUrl, new ImageManager.ImageListener() {
                @Override
                public void onImagePending(String requestUrl) {
                    if (isAdded()) mainActivity.increaseOngoingProgress();
                }
                @Override
                public void onImageLoaded(String requestUrl, Bitmap bitmap, boolean cache) {
                    // A load can finish after the fragment is detached, when the activity and
                    // resources may no longer be usable, so each callback stops early then.
                    if (!isAdded()) return;
                    if (!cache) {
                        mainActivity.decreaseOngoingProgress();
                        userAvatar.setImageBitmap(bitmap);
                    }
                }
                @Override
                public void onImageError(String requestUrl) {
                    if (!isAdded()) return;
                    mainActivity.decreaseOngoingProgress();
                    userAvatar.setImageDrawable(getResources().getDrawable(R.drawable.avatar_error));
                }
            }, 0, R.drawable.avatar_loading, false, null, null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        // Inflated without a parent, so the root's own layout parameters from XML are not applied.
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, null);
        final MainActivity mainActivity = (MainActivity) getActivity();
        // Indexes 0 and 1 of the styled array follow the attribute order given here, giving the
        // normal and activated text colours; recycle hands the array back afterwards.
        TypedArray arr = mainActivity.obtainStyledAttributes(new int[] {
                R.attr.navigationDrawerText,
                R.attr.navigationDrawerTextActivated
        });
        textColorNormal = arr.getColor(0, 0);
        textColorSelected = arr.getColor(1, 0);
        arr.recycle();

        ImageView iv = root.findViewById(R.id.navigationUserAvatar);
        // Tapping the avatar closes the drawer and opens UserMgmtFragment in the main container
        // unless one is already shown there; this needs setUp to have set mDrawerLayout.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                FragmentManager fm = mainActivity.getSupportFragmentManager();
                Fragment f = fm.findFragmentById(R.id.container);
                if (f == null || !(f instanceof UserMgmtFragment))
                    util.switchContent(fm, R.id.container, UserMgmtFragment.newInstance());
            }
        });

        mDrawerListView = root.findViewById(R.id.navigationDrawerListView);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Returning true consumes the long press so no ordinary click follows; selectItem then
        // reports isLongClick without checking the row.
        mDrawerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, true);
                return true;
            }
        });

        // Titles and icons are parallel arrays indexed by list position, and the loop runs over
        // itemTitle, so both must keep the same length and order. Positions sent to the callbacks
        // follow this order, from 0 for discover to 4 for settings.
        String[] itemTitle = new String[] {
                getString(R.string.title_discover),
                getString(R.string.title_forums),
                getString(R.string.title_notifications),
                getString(R.string.title_me),
                getString(R.string.title_settings)
        };
        int[] itemIcon = new int[] {
                R.drawable.ic_visibility_white_36dp,
                R.drawable.ic_forum_white_36dp,
                R.drawable.ic_notifications_white_36dp,
                R.drawable.ic_person_white_36dp,
                R.drawable.ic_settings_white_36dp,
        };
        ArrayList<DrawerItem> drawerData = new ArrayList<>();
        for (int i = 0; i < itemTitle.length; i++) {
            DrawerItem item = new DrawerItem();
            item.iconRes = itemIcon[i];
            item.title = itemTitle[i];
            drawerData.add(item);
        }
        // The adapter inflates rows with the action bar's themed context, so row styling follows
        // the action bar theme.
        adapter = new DrawerListAdapter(getActionBar().getThemedContext(), R.layout.item_navigation_drawer, drawerData);
        mDrawerListView.setAdapter(adapter);
        // Checks the remembered position so the default or restored selection is highlighted as
        // soon as the list exists.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return root;
    }

    /**
     * Null-safe, so it returns false before setUp has run.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    class BGDrawable extends Drawable {
        Bitmap bmp;
        float ox, oy;
        public void setBitmap(Bitmap bmp) {
            this.bmp = bmp;
            this.bmp.setHasAlpha(false);
        }
        public void updateOffset(float ox, float oy) {
            this.ox = ox;
            this.oy = oy;
            invalidateSelf();
        }
        @Override
        public void draw(Canvas canvas) {
            if (bmp != null)
                canvas.drawBitmap(bmp, ox, oy, null);
        }
        @Override public void setAlpha(int i) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must be called by the host after the fragment's views exist. It records the drawer view
        // and layout, styles the layout, enables the home button and installs the toggle as the
        // drawer listener.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setScrimColor(0x32ffffff);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        final MainActivity mainActivity = (MainActivity) getActivity();
        final BGDrawable bgDrawable = new BGDrawable();
        int bgColor;
        {
            // Reads the theme's window background as a colour, with a fallback default, and uses
            // it as the container's drawing-cache background.
            TypedArray a = mainActivity.getTheme().obtainStyledAttributes(new int[] {
                    android.R.attr.windowBackground
            });
            bgColor = a.getColor(0, 0xffffff);
            a.recycle();
        }
        final View containerView = mainActivity.findViewById(R.id.container);
        containerView.setDrawingCacheBackgroundColor(bgColor);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            boolean needRendering = false;
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (newState != DrawerLayout.STATE_IDLE && !isDrawerOpen()) {
                    needRendering = true;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can finish closing after the fragment is detached, when getActivity()
                // would be null, so it returns early.
                if (!isAdded()) return;
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The soft keyboard is hidden before the isAdded check, so this also happens for a
                // detached fragment.
                util.hideIME(drawerView);
                if (!isAdded()) return;
                // Every opening reloads the header, so user changes show up the next time the
                // drawer is pulled out.
                updateDrawer();
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    // apply writes asynchronously, but the in-memory flag is already set, so later
                    // openings in this session skip this block.
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registered last, after the toggle is fully built; setDrawerListener replaces any earlier
        // listener on the layout.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Programmatic selection behaves like a normal tap.
     */
    public void selectItem(int position) {
        selectItem(position, false);
    }

    /**
     * The position is always recorded, and so saved in onSaveInstanceState, even for a long click,
     * but only a normal click checks the row. For example, a long press on entry 3 leaves the
     * previously checked row highlighted but saves 3. Steps whose list or layout does not exist
     * yet are skipped.
     */
    public void selectItem(int position, boolean isLongClick) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null && !isLongClick) mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position, isLongClick);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callbacks fails at attach time with this message
            // instead of failing later.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selections made after detach do not reach the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Relies on setUp having created mDrawerToggle.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration to the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app context in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims the home/up button press to open or close the drawer; other items fall
        // through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        // Shows the app name as title and the activity's current section title, mTitle, as
        // subtitle, and hides any custom action bar view.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
        final MainActivity mainActivity = (MainActivity) getActivity();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setSubtitle(mainActivity.mTitle);
    }

    /**
     * Unlike isDrawerOpen this has no null check, so it must not be called before setUp; it is
     * also true while the drawer is only partly slid out.
     */
    public boolean isDrawerVisible() {
        return mDrawerLayout.isDrawerVisible(mFragmentContainerView);
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, boolean isLongClick);
    }

    /**
     * One list row: an icon resource id and its label.
     */
    static class DrawerItem {
        int iconRes;
        String title;
    }

    /**
     * Row adapter that reads the outer fragment's list view and theme colours, so it works only
     * inside this fragment.
     */
    class DrawerListAdapter extends BaseAdapter
    {
        Context context;
        List<DrawerItem> data;
        int resource;
        LayoutInflater mInflater;

        DrawerListAdapter(Context context, int resource, List<DrawerItem> data) {
            this.context = context;
            this.data = data;
            this.resource = resource;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, since the item list is fixed once created.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Reuses a recycled row when the list offers one and inflates a new one otherwise;
            // every field is reset below, so nothing from the row's earlier position carries over.
            if (convertView == null)
                v = mInflater.inflate(resource, parent, false);
            else
                v = convertView;

            DrawerItem item = data.get(position);
            ImageView iv = v.findViewById(R.id.itemIcon);
            iv.setImageResource(item.iconRes);
            TextView tv = v.findViewById(R.id.itemTitle);
            tv.setText(item.title);
            // The checked row gets the activated colour. Colours are set only here, so a row
            // changes colour only when it is redrawn.
            if (mDrawerListView.getCheckedItemPosition() == position)
                tv.setTextColor(textColorSelected);
            else
                tv.setTextColor(textColorNormal);
            return v;
        }
    }
}
