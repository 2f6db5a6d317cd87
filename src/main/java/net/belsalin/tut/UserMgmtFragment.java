/*
 * Lists every account stored in the local user table and lets the user pick, add or remove one.
 * onCreateView binds a SimpleAdapter to the shared list. loadContent refills that list from the
 * database, checks the row whose uid equals the activity's current uid, and calls onDataInvalidate
 * so the adapter redraws. Because loadContent uses lv and the adapter, onCreateView has to run
 * first. Tapping a row switches the activity to that user. The add menu item offers three login
 * routes, and the remove item erases the checked user after a confirmation dialog and then reloads
 * the list.
 */
package net.belsalin.tut;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import name.galvirex.util;

import net.belsalin.tut.toolbox.UserAdapter;

public class UserMgmtFragment extends DZFragment {
    ListView lv;
    /**
     * Backing rows for the adapter. Each map holds string values under the keys uid, username,
     * nickname and gtitle. The same instance is cleared and refilled, never replaced, so the
     * adapter keeps pointing at live data.
     */
    ArrayList<Map<String, String>> list;
    SimpleAdapter adapter;


    public static UserMgmtFragment newInstance() {
        UserMgmtFragment f = new UserMgmtFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        // Created only once and kept when the view is recreated, because the adapter below is
        // bound to this exact list object.
        if(list == null) list = new ArrayList<>();
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_user_mgmt, null);
        lv = v.findViewById(R.id.userSelectListView);
        // The four keys map in order onto the four text views of each item row, so key order and
        // id order must stay aligned.
        adapter = new SimpleAdapter(mainActivity, list, R.layout.item_user, new String[]{"username", "nickname", "uid", "gtitle"}, new int[]{R.id.userName, R.id.userNickname, R.id.userId, R.id.userGroup});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes list directly because the adapter shows it unfiltered. uid
                // is stored as a string, so it is parsed back to an int.
                HashMap<String, String> item = (HashMap<String, String>) list.get(position);
                mainActivity.switchToUser(Integer.parseInt(item.get("uid")));
            }
        });
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discuz_usermgmt_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        final FragmentManager fm = mainActivity.getSupportFragmentManager();
        switch (item.getItemId()) {
            case R.id.action_add:
                // The three entries of the loginType array arrive as which 0, 1 and 2. Choice 0
                // opens the native login screen, and choices 1 and 2 open two different web login
                // pages in the in-app browser. Any other index does nothing.
                new AlertDialog.Builder(mainActivity).setItems(R.array.loginType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                util.switchContent(fm, R.id.container, LoginFragment.newInstance());
                                break;
                            case 1:
                                util.switchContent(fm, R.id.container, BrowserFragment.newInstance("http://www.belsalin.net/connect.php?mod=login&op=init&mobile=no&tsdmapp=1"));
                                break;
                            case 2:
                                util.switchContent(fm, R.id.container, BrowserFragment.newInstance("http://www.belsalin.net/xwb.php?m=xwbAuth.login&mobile=no&tsdmapp=1"));
                                break;
                        }
                    }
                }).show();
                break;
            case R.id.action_remove:
                // The checked row is normally the one loadContent marked for the current user.
                // When nothing is checked the position is -1, which fails the range test, so the
                // item does nothing.
                final int pos = lv.getCheckedItemPosition();
                if (pos >= 0 && pos < adapter.getCount()) {
                    final HashMap<String, String> sel = (HashMap<String, String>) adapter.getItem(pos);
                    if (sel != null) {
                        new AlertDialog.Builder(mainActivity).setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int uid = Integer.parseInt(sel.get("uid"));
                                if (UserDB.eraseUser(mainActivity.userDbHelper.getWritableDatabase(), uid)) {
                                    Toast.makeText(mainActivity, R.string.prompt_logout, Toast.LENGTH_SHORT).show();
                                }
                                // UserAdapter forgets it too, so neither store keeps a removed user current.
                                UserAdapter.removeUser(uid);
                                // Removing the active account drops the activity to uid 0 before
                                // the list is reloaded.
                                if (uid == mainActivity.currentUid)
                                    mainActivity.switchToUser(0);
                                loadContent();
                            }
                        }).setNegativeButton(R.string.action_no, null).setMessage(String.format(getString(R.string.ui_user_removal), sel.get("username"))).show();
                    }
                }
                break;
        }
        // Both handled cases also fall through to the super call, so the return value comes from
        // the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessage(String msg) {
        switch (msg) {
            case "reload":
                loadContent();
                break;
        }
    }

    @Override
    public void onDataInvalidate() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getContextTitle() {
        return getString(R.string.annotation_usermgmt);
    }

    @Override
    public void loadContent() {
        // Returns early while the fragment is detached, when getActivity() would give null.
        if (!isAdded()) return;
        final MainActivity mainActivity = (MainActivity) getActivity();
        SQLiteDatabase db = mainActivity.userDbHelper.getReadableDatabase();
        list.clear();
        Cursor cursor = db.rawQuery("SELECT uid FROM user;", null);
        while (cursor.moveToNext()) {
            int uid = cursor.getInt(0);
            HashMap<String, String> entry = new HashMap<>();
            entry.put("uid", String.valueOf(uid));
            entry.put("username", util.safe(UserDB.getStringMeta(db, uid, "username")));
            String nickname = UserDB.getStringMeta(db, uid, "nickname");
            // A missing nickname becomes an empty string, so the adapter never binds null.
            if(nickname != null) {
                entry.put("nickname", nickname);
            } else {
                entry.put("nickname", "");
            }
            // The group title is stored as HTML and is reduced here to its plain text.
            entry.put("gtitle", Html.fromHtml(util.safe(UserDB.getStringMeta(db, uid, "gtitle"))).toString());
            list.add(entry);
        }
        cursor.close();

        // Only the row matching currentUid is checked and every other row is cleared. For example,
        // with rows for uid 5 and 12 and a current uid of 12, row 1 is checked and row 0
        // unchecked. If no row matches, nothing is checked.
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).get("uid").equals(String.valueOf(mainActivity.currentUid))) {
                lv.setItemChecked(i, true);
            } else {
                lv.setItemChecked(i, false);
            }
        }
        onDataInvalidate();
    }

}
