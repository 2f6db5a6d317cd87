/*
 * Shows one user's profile. loadContent requests the profile JSON, either the own profile when uid
 * is 0 or the given uid otherwise. onParseJSON fills a UserProfile, and onDataInvalidate turns
 * that profile into labelled rows for the list, loads the avatar and tints the backgrounds from
 * it. The self flag is settled in onCreate, which must run before onCreateView, because self
 * decides which button stub gets inflated: a check-in button for the own profile, or message,
 * thread-search, add-friend and open-in-browser buttons for others. The root view stays hidden
 * until a profile has been shown. uid and self survive recreation through the saved-state bundle.
 */
package net.belsalin.tut;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import name.galvirex.ImageManager;
import name.galvirex.ProxyManager;
import name.galvirex.RequestEx;
import name.galvirex.util;

import org.json.JSONException;
import org.json.JSONObject;

public class UsercenterFragment extends DZFragment {
    public final static String TAG="UsercenterFragment";
    /**
     * A value of 0 means the signed-in account's own profile. Any other value is a specific user
     * id, used both in the request and in the button links.
     */
    public int uid;
    /**
     * Null until the first response has been parsed. While it is null, onDataInvalidate does
     * nothing.
     */
    public UserProfile profile;
    ListView lv;
    ArrayList<String> list;
    ArrayAdapter<String> adapter;
    ImageView avatarView;
    /**
     * True when the shown profile is the viewer's own. newInstance sets it false, and onCreate may
     * raise it to true.
     */
    boolean self;
    private View mView;

    public static UsercenterFragment newInstance(int uid) {
        UsercenterFragment f = new UsercenterFragment();
        f.uid = uid;
        f.self = false;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            this.uid = savedInstanceState.getInt("uid");
            this.self = savedInstanceState.getBoolean("self");
        }
        final MainActivity mainActivity = (MainActivity) getActivity();
        // This check runs after state is restored, so a restored false still becomes true if uid
        // now equals the current account or is 0. Nothing here resets it to false.
        if(uid == mainActivity.currentUid || uid == 0) self = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("uid", uid);
        outState.putBoolean("self", self);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final MainActivity mainActivity = (MainActivity) getActivity();

        mView = inflater.inflate(R.layout.fragment_usercenter, container, false);

        avatarView = mView.findViewById(R.id.userAvatar);

        // Kept across view recreation for the same reason as the adapter binding: the adapter
        // wraps this exact list.
        if(list == null) list = new ArrayList<>();
        lv = mView.findViewById(R.id.userProfile);
        adapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_list_item_1, list);
        lv.setAdapter(adapter);
        ViewStub stub = mView.findViewById(R.id.viewStub);
        // Set different stubs based on the actual situation
        if(self) {
            stub.setLayoutResource(R.layout.stub_usercenter_self);
        } else {
            stub.setLayoutResource(R.layout.stub_usercenter_others);
        }
        stub.inflate();

        // One Animation instance is shared by every button started below.
        Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.button_appear);

        // Set up button actions
        if(self) {
            final ImageView checkInBtn = mView.findViewById(R.id.checkInBtn);
            checkInBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.doCheckIn(mainActivity);
                }
            });
            checkInBtn.startAnimation(anim);
        } else {
            ImageButton sendPmBtn = mView.findViewById(R.id.sendPMBtn);
            sendPmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locale.US keeps %d formatted as ASCII digits whatever the device locale is.
                    // The same holds for the other button links.
                    util.urlAction(String.format(Locale.US, "http://www.belsalin.net/home.php?mod=spacecp&ac=pm&touid=%d&mobile=yes", uid), mainActivity);
                }
            });
            ImageButton searchThreadBtn = mView.findViewById(R.id.searchThreadBtn);
            searchThreadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.urlAction(String.format(Locale.US, "http://www.belsalin.net/plugin.php?id=Kahrpba:search&authorid=%d&mobile=yes", uid), mainActivity);
                }
            });
            ImageButton addFriendBtn = mView.findViewById(R.id.addFriendBtn);
            addFriendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.openUrlInBrowser(mainActivity, String.format(Locale.US, "http://www.belsalin.net/home.php?mod=spacecp&ac=friend&op=add&uid=%d&mobile=yes", uid));
                }
            });
            ImageButton openInBrowserBtn = mView.findViewById(R.id.openInBrowserBtn);
            openInBrowserBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.openUrlInBrowser(mainActivity, String.format(Locale.US, "http://www.belsalin.net/home.php?mod=space&uid=%d&mobile=yes", uid));
                }
            });

            sendPmBtn.startAnimation(anim);
            searchThreadBtn.startAnimation(anim);
            addFriendBtn.startAnimation(anim);
            openInBrowserBtn.startAnimation(anim);
        }

        // Hidden until onDataInvalidate has a profile, so an empty layout is never shown before
        // the first response.
        mView.setVisibility(View.GONE);
        return mView;
    }

    @Override
    public void onMessage(String msg) {
        switch (msg) {
            // reload and retry both simply run the request again.
            case "reload":
                loadContent();
                break;
            case "retry":
                loadContent();
                break;
        }
    }

    /**
     * Colours the root view and the list. The defaults come from the theme's windowBackground and
     * squareBackground attributes, falling back to white. Only when the useAvatarTint preference
     * is on are they replaced by the avatar palette's light vibrant and light muted colours, each
     * falling back to the theme window background if the palette lacks that swatch. The method
     * returns early when the fragment is detached or no bitmap is given.
     */
    private void updateTint(Bitmap bitmap) {
        SharedPreferences prefs = getPrefs();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null || bitmap == null) return;
        TypedArray array = mainActivity.getTheme().obtainStyledAttributes(
                new int[]{
                        android.R.attr.windowBackground,
                        R.attr.squareBackground,
                });
        int detailBackground = array.getColor(0, Color.WHITE);
        int squareBackground = array.getColor(1, Color.WHITE);
        // Both colours have already been read out, so the array can be recycled before the palette
        // work.
        array.recycle();
        Palette pal = Palette.from(bitmap).generate();
        if (prefs.getBoolean("useAvatarTint", false)) {
            int defaultBackground = detailBackground;
            detailBackground = pal.getLightVibrantColor(defaultBackground);
            squareBackground = pal.getLightMutedColor(defaultBackground);
        }
        mView.setBackgroundColor(squareBackground);
        lv.setBackgroundColor(detailBackground);
    }

    @Override
    public void onDataInvalidate() {
        // The rows are rebuilt from scratch on every call, so repeated calls never duplicate
        // entries.
        if(profile == null) return;
        final MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;
        list.clear();
        list.add(String.format("用户名:%s", profile.username));
        list.add(String.format("UID:%d", profile.uid));
        // The nickname and title rows appear only when those strings are non-empty. The
        // admin-group row needs a positive aid, and the CP row needs a nonzero cpUid.
        if(!profile.nickname.isEmpty()) list.add(String.format("昵称:%s", profile.nickname));
        if(!profile.title.isEmpty()) list.add(String.format("头衔:%s", profile.title));
        list.add(String.format("用户组:%s", MetaManager.idToTitle(profile.gid)));
        if(profile.aid > 0) list.add(String.format("管理组:%s", MetaManager.idToTitle(profile.aid)));
        DateFormat df = DateFormat.getDateInstance();
        list.add(String.format("阅读权限:%d", profile.readPermission));
        // regDate is in seconds and is multiplied by 1000 for Date. Because it is a long, the
        // product cannot overflow int range. For example, 1000000000 s becomes 1000000000000 ms. A
        // failed date parse leaves 0, which formats as the epoch date.
        list.add(String.format("注册时间:%s", df.format(new Date(profile.regDate*1000))));
        if(profile.cpUid != 0) list.add(String.format("CP:%s", profile.cpName));
        list.add(String.format("主题数:%d", profile.threadCnt));
        list.add(String.format("回复数:%d", profile.postCnt));
        // The extra credit strings are appended verbatim after the fixed rows.
        list.addAll(profile.extCredits);
        if(profile.avatar != null) {
            // The pending callback raises the activity's progress count. A non-cache load or an
            // error lowers it again. Whatever getImage returns right away is also shown directly
            // below.
            Bitmap bmp = ImageManager.getImage(profile.avatar, new ImageManager.ImageListener() {
                @Override
                public void onImagePending(String requestUrl) {
                    mainActivity.increaseOngoingProgress();
                }

                @Override
                public void onImageLoaded(String requestUrl, Bitmap bitmap, boolean isFromCache) {
                    if (!isFromCache) mainActivity.decreaseOngoingProgress();
                    // The callback can arrive after the fragment is detached. The progress counter
                    // is adjusted first, and the views are touched only while attached.
                    if (getActivity() == null) return;
                    avatarView.setImageBitmap(bitmap);
                    updateTint(bitmap);
                }

                @Override
                public void onImageError(String requestUrl) {
                    mainActivity.decreaseOngoingProgress();
                    if (getActivity() == null) return;
                    avatarView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_error));
                }
            }, 0, R.drawable.avatar_loading, false, null, null);
            avatarView.setImageBitmap(bmp);
            // updateTint skips a null bitmap, so an image that is not yet available leaves the
            // colours unchanged.
            updateTint(bmp);
        }
        adapter.notifyDataSetChanged();
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discuz_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_reload:
                // Invalidating the cached avatar before reloading lets the reload fetch it again.
                if(profile != null && profile.avatar != null) {
                    ImageManager.invalidateImage(profile.avatar);
                }
                loadContent();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getContextTitle() {
        return getString(R.string.annotation_usercenter);
    }

    @Override
    public void loadContent() {
        Log.v(TAG, "loadContent");
        final MainActivity mainActivity = (MainActivity) getActivity();
        String requestUrl;
        // For uid 0 the URL carries no uid parameter. Otherwise the uid fills the %d placeholder
        // after ProxyManager.makeUrl has built the URL.
        if(uid == 0) {
            requestUrl = ProxyManager.makeUrl("home.php?mod=space&do=profile&mobile=yes&tsdmapp=1");
        } else {
            requestUrl = String.format(ProxyManager.makeUrl("home.php?mod=space&uid=%d&do=profile&mobile=yes&tsdmapp=1"), uid);
        }
        RequestEx req = makeRequest(requestUrl, Request.Method.GET,
                new OnQueryListener(){
                    @Override
                    protected boolean onParseJSON(MainActivity mainActivity, JSONObject mainObj) throws JSONException {
                        // Every key read with getInt or getString is required. A missing one
                        // throws JSONException out of this method partway through filling the
                        // profile.
                        profile = new UserProfile();
                        profile.uid = mainObj.getInt("uid");
                        profile.username = mainObj.getString("username");
                        profile.nickname = mainObj.getString("nickname");
                        profile.gid = mainObj.getInt("gid");
                        profile.aid = mainObj.getInt("aid");
                        profile.credits = mainObj.getInt("credits");
                        // The keys extcredits1, extcredits2 and so on are read in order until the
                        // first missing index, so a gap ends the list. For example, keys 1, 2 and
                        // 4 yield two entries.
                        int i = 1;
                        profile.extCredits = new ArrayList<>();
                        while(mainObj.has("extcredits"+i)) {
                            profile.extCredits.add(mainObj.getString("extcredits"+i));
                            ++i;
                        }
                        profile.avatar = mainObj.getString("avatar");
                        profile.threadCnt = mainObj.getInt("threads");
                        profile.postCnt = mainObj.getInt("posts");
                        profile.readPermission = mainObj.getInt("readaccess");
                        // The date string is parsed with the device's default time zone and
                        // locale, then stored as epoch seconds. A ParseException falls back to 0.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try {
                            profile.regDate = sdf.parse(mainObj.getString("regdate")).getTime() / 1000;
                        } catch (ParseException e) {
                            e.printStackTrace();
                            profile.regDate = 0;
                        }
                        profile.cpUid = mainObj.getInt("cpuid");
                        profile.cpName = mainObj.getString("cpusername");
                        profile.title = mainObj.getString("customstatus");
                        return super.onParseJSON(mainActivity, mainObj);
                    }

                    @Override
                    protected void onFinishQuery(MainActivity mainActivity, HashMap<String, String> cookies) {
                        // Only the own profile is written back to the local user store, keyed by
                        // currentUid rather than by the parsed uid.
                        if(self) UserDB.updateUserMeta(mainActivity.userDbHelper.getWritableDatabase(), mainActivity.currentUid, profile);
                        super.onFinishQuery(mainActivity, cookies);
                    }
                });
        // The request runs asynchronously on the activity's queue, so this method returns before
        // any response arrives.
        mainActivity.mQueue.add(req);
    }

    /**
     * A plain holder filled by onParseJSON. Its reference fields stay null until a response has
     * been parsed.
     */
    public static class UserProfile {
        int uid;
        String username;
        String nickname;
        String title;
        String avatar;
        int gid;
        int aid;
        int credits;
        ArrayList<String> extCredits;
        int threadCnt;
        int postCnt;
        long regDate;
        int cpUid;
        String cpName;
        int readPermission;
    }
}
