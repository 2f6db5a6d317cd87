/*
 * The program's start. It hosts the navigation drawer and the container R.id.container, into
 * which old-style screens are switched with name.galvirex.util.switchContent and new-style ones
 * are pushed with pm. It sets up what ApplicationEx leaves to it (ProxyManager, ImageManager, the
 * package-level caches, the crash handler), keeps the one current user in both user stores
 * (UserDB with currentUid/cookieStorage, and UserAdapter), and routes URIs through UriParser.
 */
package net.belsalin.tut;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.galvirex.CrashHandler;
import name.galvirex.HurlStackEx;
import name.galvirex.ImageManager;
import name.galvirex.ProxyManager;
import name.galvirex.RequestEx;

import net.belsalin.tut.toolbox.MetaAdapter;
import net.belsalin.tut.toolbox.PageManager;
import net.belsalin.tut.toolbox.PolicyManager;
import net.belsalin.tut.toolbox.UriParser;
import net.belsalin.tut.toolbox.UserAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public static final String TAG = "MainActivity";
    public static final String ACTION_VIEW_NOTIFICATION = "net.belsalin.tut.MainActivity.VIEW_NOTIFICATION";
    /**
     * The file and key UsersActivity writes and PollService reads, so the last user is the same
     * for MainActivity, UsersActivity and PollService.
     */
    static final String LAST_USER_PREFS = "UsersActivity";
    static final String LAST_USER_KEY = "lastUserId";
    static final String NOTIFICATION_POLL_PATH = "home.php?mod=space&do=notice&op=check&mobile=yes&tsdmapp=1";

    public CharSequence mTitle;
    public int currentUid;
    public HashMap<String, String> cookieStorage = new HashMap<>();
    public UserDB userDbHelper;
    public RequestQueue mQueue;
    public PageManager pm;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    private View mProgress;
    private int ongoingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and language chosen in the settings ("theme" "0" light, "1" dark; "language"
        // "0" follows the system) apply from the start.
        setTheme("1".equals(getPrefs().getString("theme", "0")) ? R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_NoActionBar);
        String language = getPrefs().getString("language", "0");
        if (!"0".equals(language)) {
            Configuration config = getResources().getConfiguration();
            config.setLocale(new Locale(language));
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        // Restored fragments are created inside super.onCreate and use these at once.
        CrashHandler.getInstance().init(getApplicationContext(), TAG);
        ProxyManager.initInstance(getApplicationContext());
        mQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStackEx());
        ImageManager.initInstance(getApplicationContext(), mQueue);
        ContentCacheManager.initInstance(getApplicationContext());
        MetaManager.initInstance(getApplicationContext());
        name.galvirex.util.userAgent = util.userAgent;
        userDbHelper = new UserDB(this);
        switchToUser(getSharedPreferences(LAST_USER_PREFS, MODE_PRIVATE).getInt(LAST_USER_KEY, 0), false);
        pm = savedInstanceState != null ? savedInstanceState.getParcelable("pm") : null;
        if (pm == null) pm = new PageManager(R.id.container);
        pm.bind(this, getSupportFragmentManager());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // A tap on the title is the old-style screen's own action.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                if (f instanceof DZFragment) ((DZFragment) f).onActionBarClicked();
            }
        });
        mProgress = findViewById(R.id.main_progress);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        FragmentManager fm = getSupportFragmentManager();
        mNavigationDrawerFragment = (NavigationDrawerFragment) fm.findFragmentById(R.id.navigation_drawer);
        if (mNavigationDrawerFragment == null) {
            // Added here, not from the layout, so that the action bar exists before its view.
            mNavigationDrawerFragment = new NavigationDrawerFragment();
            fm.beginTransaction().add(R.id.navigation_drawer, mNavigationDrawerFragment).commitNow();
        }
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The old-style screen that Back brings again shows its own title, not the last one.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                if (f instanceof DZView) setContextTitle((DZView) f);
            }
        });

        if (savedInstanceState == null) {
            PolicyManager.syncPolicy(((ApplicationEx) getApplication()).mNetworkManager, false,
                    new PolicyManager.PolicySyncListener() {
                        @Override
                        public void onSuccess() {
                            updateMetaData();
                        }

                        @Override
                        public void onError(String message) {
                            Log.w(TAG, "policy sync failed: " + message);
                            updateMetaData();
                        }
                    });
            handleIntent(getIntent());
            // The restored user's background notifications start with the app.
            activateService();
        }
    }

    /**
     * LoginActivity and UsersActivity sign in, switch and remove users in UserAdapter; UserDB
     * and currentUid take up UserAdapter's accounts and its current user, with cookies, when the
     * app comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The header shows the current user even in a drawer opened at start, before any onDrawerOpened.
        mNavigationDrawerFragment.updateDrawer();
        // Every account in UserAdapter is in the Accounts list (UserDB) too.
        for (int id : UserAdapter.getUserList())
            copyToUserDb(userDbHelper.getWritableDatabase(), id);
        int uid = UserAdapter.getCurrentUser();
        String cookies = UserAdapter.isUserExist(uid) ? UserAdapter.getUserData(uid).cookies : null;
        if (uid != currentUid || (cookies != null && !RequestEx.cookieStrToMap(cookies).equals(cookieStorage))) {
            if (cookies != null)
                userDbHelper.getWritableDatabase().execSQL("REPLACE INTO user (uid,cookie) VALUES (?,?);", new Object[]{uid, cookies});
            switchToUser(uid);
            fetchUserMeta();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            onUriAction(intent.getData());
        } else if (ACTION_VIEW_NOTIFICATION.equals(intent.getAction())) {
            mNavigationDrawerFragment.selectItem(2);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pm", pm);
    }

    public SharedPreferences getPrefs() {
        return getSharedPreferences("tutprefs", MODE_PRIVATE);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, boolean isLongClick) {
        Fragment f;
        switch (position) {
            case 0:
                f = BrowserFragment.newInstance(cookieStorage);
                break;
            case 1:
                f = GroupDisplayFragment.newInstance();
                break;
            case 2:
                f = NotificationFragment.newInstance();
                break;
            case 3:
                f = UsercenterFragment.newInstance(currentUid);
                break;
            case 4:
                f = SettingsFragment.newInstance();
                break;
            default:
                return;
        }
        while (popPage()) ;
        FragmentManager fm = getSupportFragmentManager();
        // A drawer row starts a new root, so Back from it leaves the app.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        name.galvirex.util.switchContent(fm, R.id.container, f);
    }

    public void setContextTitle(DZView v) {
        mTitle = v.getContextTitle();
        // An old-style screen pushed with pm over a new-style one gets the activity's toolbar back.
        showOwnToolbarForOldScreen();
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(mTitle);
    }

    /**
     * While the drawer is open it shows the app's name over the screen's title; once it closes
     * (which asks for the menu again) the activity's toolbar shows the screen's title alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen() && mToolbar.getVisibility() == View.VISIBLE) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setSubtitle(null);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void increaseOngoingProgress() {
        ongoingProgress++;
        mProgress.setVisibility(View.VISIBLE);
    }

    public void decreaseOngoingProgress() {
        if (ongoingProgress > 0) ongoingProgress--;
        if (ongoingProgress == 0) mProgress.setVisibility(View.GONE);
    }

    /**
     * A new-style screen's own toolbar becomes the action bar while it shows; the activity's own
     * toolbar comes back when the last page is popped.
     */
    public void setupToolbarNavigation(Toolbar toolbar) {
        mToolbar.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final boolean root = pm.size() <= 1 && getSupportFragmentManager().getBackStackEntryCount() == 0
                && findDetachedPage() == null;
        if (root) toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (root) mDrawerLayout.openDrawer(GravityCompat.START);
                else onBackPressed();
            }
        });
    }

    private Fragment findDetachedPage() {
        // getFragments() lists only attached fragments; findFragmentById also finds a detached one
        // once nothing attached is left in the container.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        return f != null && f.isDetached() ? f : null;
    }

    /**
     * Pops the top page of pm; the screen it was pushed over comes back once no page is left.
     */
    private boolean popPage() {
        if (pm.size() == 0) return false;
        pm.pop();
        if (pm.size() == 0) {
            getSupportFragmentManager().executePendingTransactions();
            Fragment under = findDetachedPage();
            if (under != null) getSupportFragmentManager().beginTransaction().attach(under).commit();
            getSupportFragmentManager().executePendingTransactions();
            showOwnToolbarForOldScreen();
        }
        return true;
    }

    /**
     * An old-style screen in the container shows under the activity's own toolbar, with its title.
     */
    private void showOwnToolbarForOldScreen() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof DZView && mToolbar.getVisibility() != View.VISIBLE) {
            mToolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(new DrawerArrowDrawable(this));
            setContextTitle((DZView) f);
        }
    }

    @Override
    public void onBackPressed() {
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mDrawerLayout.closeDrawers();
        } else if (!popPage()) {
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) finish();
            else super.onBackPressed();
        }
    }

    public boolean onUriAction(Uri uri) {
        final boolean[] handled = {true};
        boolean parsed = UriParser.parse(uri, new UriParser.UriHandler() {
            @Override
            protected void onProfile() {
                pm.push(ProfileFragment.newInstance());
            }

            @Override
            protected void onProfile(int uid) {
                pm.push(ProfileFragment.newInstance(uid));
            }

            @Override
            protected void onProfile(String username) {
                pm.push(ProfileFragment.newInstance(username));
            }

            @Override
            protected void onViewForum(int fid) {
                pm.push(ForumFragment.newInstance(fid));
            }

            @Override
            protected void onViewThread(int tid) {
                pm.push(ThreadFragment.newInstance(tid));
            }

            @Override
            protected void onViewThread(int tid, int page, int pid) {
                pm.push(ThreadFragment.newInstance(tid, page, pid));
            }

            @Override
            protected void onRedirectThread(final int tid, final int pid) {
                // The post's page is read from where the forum's findpost redirect points, as
                // PostFragment reads the last page.
                RequestEx req = new RequestEx(ProxyManager.makeUrl(String.format(Locale.US,
                        "forum.php?mod=redirect&goto=findpost&pid=%d&ptid=%d", pid, tid)),
                        new Response.Listener<RequestEx.DetailedResponse>() {
                            @Override
                            public void onResponse(RequestEx.DetailedResponse response) {
                                Matcher m = Pattern.compile("page=([0-9]+)").matcher(
                                        response.redirectUrl == null ? "" : response.redirectUrl);
                                pm.push(ThreadFragment.newInstance(tid, m.find() ? Integer.parseInt(m.group(1)) : 0, pid));
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                pm.push(ThreadFragment.newInstance(tid, 0, pid));
                            }
                        });
                req.disableRedirect = true;
                req.addCookie(cookieStorage);
                mQueue.add(req);
            }

            @Override
            protected void onBrowse(String url) {
                String scheme = Uri.parse(url).getScheme();
                // Web links open in the built-in browser, with the user's cookies under single
                // sign-on, or outside the app.
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                    handled[0] = false;
                else if (!getPrefs().getBoolean("useBuiltinBrowser", true))
                    name.galvirex.util.openUrlInBrowser(MainActivity.this, url);
                else
                    BrowserAcrivity.start(MainActivity.this, url, getPrefs().getBoolean("enableSSO", true) ? RequestEx.cookieMapToStr(cookieStorage) : null);
            }
        });
        return parsed && handled[0];
    }

    public void loadCookieStorage(int uid) {
        cookieStorage.clear();
        SQLiteDatabase db = userDbHelper.getReadableDatabase();
        android.database.Cursor c = db.rawQuery("SELECT cookie FROM user WHERE uid=?;", new String[]{String.valueOf(uid)});
        if (c.moveToFirst() && c.getString(0) != null) cookieStorage.putAll(RequestEx.cookieStrToMap(c.getString(0)));
        c.close();
    }

    /**
     * Also restarts the background notifications with the new user's cookies, or stops them
     * when no user is left.
     */
    public void switchToUser(int uid) {
        switchToUser(uid, true);
        activateService();
    }

    /**
     * Makes uid current in both account stores: an account known only to UserAdapter is copied
     * into UserDB, UserDB's cookies for it go to UserAdapter, and it is remembered as the last
     * user for the next start.
     */
    void switchToUser(int uid, boolean updateUi) {
        boolean inUserDb = copyToUserDb(userDbHelper.getWritableDatabase(), uid);
        currentUid = inUserDb ? uid : 0;
        loadCookieStorage(currentUid);
        if (currentUid != 0)
            UserAdapter.addUser(currentUid, RequestEx.cookieMapToStr(cookieStorage));
        UserAdapter.setCurrentUser(currentUid);
        getSharedPreferences(LAST_USER_PREFS, MODE_PRIVATE).edit().putInt(LAST_USER_KEY, currentUid).apply();
        if (updateUi && mNavigationDrawerFragment != null && mNavigationDrawerFragment.isAdded())
            mNavigationDrawerFragment.updateDrawer();
    }

    /**
     * Copies an account that only UserAdapter holds into UserDB, with its cookies and names;
     * returns whether UserDB now holds uid.
     */
    private boolean copyToUserDb(SQLiteDatabase db, int uid) {
        if (UserDB.isValidUser(db, uid)) return true;
        if (!UserAdapter.isUserExist(uid)) return false;
        UserAdapter.SavedUserData data = UserAdapter.getUserData(uid);
        db.execSQL("REPLACE INTO user (uid,cookie) VALUES (?,?);", new Object[]{uid, data.cookies});
        UserDB.ensureMetaRow(db, uid);
        db.execSQL("UPDATE user_meta SET username=?,nickname=? WHERE uid=?;", new Object[]{data.username, data.nickname, uid});
        return true;
    }

    /**
     * Reads the signed-in user's profile and stores it in UserDB's user_meta, with the group
     * title from MetaManager, then refreshes the drawer header.
     */
    public void fetchUserMeta() {
        if (currentUid == 0) return;
        final int uid = currentUid;
        increaseOngoingProgress();
        RequestEx req = new RequestEx(ProxyManager.makeUrl("home.php?mod=space&do=profile&mobile=yes&tsdmapp=1"),
                new Response.Listener<RequestEx.DetailedResponse>() {
                    @Override
                    public void onResponse(RequestEx.DetailedResponse response) {
                        decreaseOngoingProgress();
                        try {
                            JSONObject obj = new JSONObject(response.data);
                            if (obj.optInt("status", 0) != 0) return;
                            UsercenterFragment.UserProfile profile = new UsercenterFragment.UserProfile();
                            profile.username = obj.getString("username");
                            profile.nickname = obj.getString("nickname");
                            profile.gid = obj.getInt("gid");
                            profile.aid = obj.getInt("aid");
                            profile.credits = obj.getInt("credits");
                            profile.avatar = obj.getString("avatar");
                            SQLiteDatabase db = userDbHelper.getWritableDatabase();
                            UserDB.updateUserMeta(db, uid, profile);
                            String groupTitle = MetaManager.idToTitle(profile.gid);
                            // "ID:<gid>" is MetaManager's answer for a group it has not synced.
                            if (!groupTitle.startsWith("ID:"))
                                db.execSQL("UPDATE user_meta SET gtitle=? WHERE uid=?;", new Object[]{groupTitle, uid});
                        } catch (JSONException e) {
                            Log.w(TAG, "bad profile answer", e);
                        }
                        if (mNavigationDrawerFragment.isAdded()) mNavigationDrawerFragment.updateDrawer();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        decreaseOngoingProgress();
                    }
                });
        loadCookieStorage(uid);
        req.addCookie(cookieStorage);
        mQueue.add(req);
    }

    public void activateService() {
        SharedPreferences prefs = getPrefs();
        if (!prefs.getBoolean("enableBackgroundNotification", false) || cookieStorage.isEmpty()) {
            deactivateService();
            return;
        }
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra("cookieStorage", new HashMap<>(cookieStorage));
        intent.putExtra("soundEnabled", prefs.getBoolean("enableNotificationSound", true));
        int interval = 60;
        try {
            interval = Integer.parseInt(prefs.getString("notificationSyncInterval", "60"));
        } catch (NumberFormatException ignored) {
        }
        intent.putExtra("notificationSyncInterval", interval);
        intent.putExtra("requestUrl", ProxyManager.makeUrl(NOTIFICATION_POLL_PATH));
        startService(intent);
    }

    public void deactivateService() {
        stopService(new Intent(this, NotificationService.class));
    }

    /**
     * Syncs the policies from the support server and tells whether latestVersion is newer than
     * this build; an automatic check speaks only when there is an update.
     */
    public void doVersionCheck(final boolean userInitiated) {
        PolicyManager.syncPolicy(((ApplicationEx) getApplication()).mNetworkManager, false,
                new PolicyManager.PolicySyncListener() {
                    @Override
                    public void onSuccess() {
                        String latest = PolicyManager.get(PolicyManager.LATEST_VERSION);
                        final String updateUrl = PolicyManager.get(PolicyManager.APP_UPDATE_URL);
                        if (!latest.isEmpty() && new PolicyManager.Version(latest)
                                .compareTo(PolicyManager.getCurrentVersion()) > 0) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getString(R.string.wndtitle_update_available, latest))
                                    .setMessage(PolicyManager.get(PolicyManager.LATEST_DESC))
                                    .setPositiveButton(R.string.action_update, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                                        }
                                    })
                                    .setNegativeButton(R.string.action_no, null)
                                    .show();
                        } else if (userInitiated) {
                            Toast.makeText(MainActivity.this, R.string.prompt_up_to_date, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (userInitiated)
                            Toast.makeText(MainActivity.this, R.string.prompt_version_check_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void updateMetaData() {
        MetaManager.sync(mQueue);
        MetaAdapter.syncMeta(((ApplicationEx) getApplication()).mNetworkManager, new MetaAdapter.MetaSyncListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "meta synced");
            }

            @Override
            public void onError(String errorCode) {
                Log.w(TAG, "meta sync failed: " + errorCode);
            }
        });
    }
}
