/*
 * Lists the saved accounts, marks the current one with a radio button, and lets the user switch
 * accounts by tapping a row, remove one after confirmation, or add one through LoginActivity.
 * loadData rebuilds mUsers from UserAdapter and copies the current uid into currentUidCache, and
 * callers then redraw the adapter. Each row view carries its uid as a tag under
 * R.id.data_users_item_uid, set at bind time, and the shared click listeners read that tag at
 * click time.
 */
package net.belsalin.tut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

import net.belsalin.tut.toolbox.UserAdapter;

public class UsersActivity extends AppCompatActivity
{
    public final static String TAG = "UsersActivity";

    RecyclerView mList;
    ArrayList<UserAdapter.SavedUserData> mUsers;
    UsersViewAdapter mAdapter;
    int dividerColor;
    int destructiveColor;
    /**
     * Makes the tapped account current, moves the check by redrawing every row, and saves the uid
     * as "lastUserId" in this activity's preferences. A row without an Integer tag is ignored.
     */
    View.OnClickListener mChangeUserListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Object tag = v.getTag(R.id.data_users_item_uid);
            if (tag instanceof Integer)
            {
                UserAdapter.setCurrentUser((Integer)tag);
                currentUidCache = (Integer)tag;
                mAdapter.notifyDataSetChanged();
                SharedPreferences pref = getPreferences(MODE_PRIVATE);
                pref.edit().putInt(MainActivity.LAST_USER_KEY, (int) tag).apply();
            }
        }
    };
    View.OnClickListener mRemoveListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The uid tag is on the row view, so this assumes the remove button is a direct child
            // of it. If the button sits deeper, the parent has no tag and the click does nothing.
            final Object tag = ((View)v.getParent()).getTag(R.id.data_users_item_uid);
            if (tag instanceof Integer)
            {
                new AlertDialog.Builder(UsersActivity.this)
                        .setTitle(R.string.title_dialog_logout)
                        .setMessage(R.string.logout_confirm)
                        .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                UserAdapter.removeUser((int) tag);
                                // UserDB forgets the account too.
                                UserDB.eraseUser(new UserDB(UsersActivity.this).getWritableDatabase(), (int) tag);
                                // Removing the current account leaves no current user; loadData
                                // then reads the current user again.
                                if ((int) tag == currentUidCache) {
                                    UserAdapter.setCurrentUser(0);
                                    currentUidCache = 0;
                                }
                                loadData();
                                mAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .show()
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(destructiveColor);
            }
        }
    };
    /**
     * Mirrors UserAdapter's current user so that binding a row needs no lookup; every path that
     * changes the current user updates it as well.
     */
    int currentUidCache = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TypedArray arr = obtainStyledAttributes(new int[]
                {
                        android.R.attr.colorControlHighlight,
                        R.attr.colorDestructive
                });
        dividerColor = arr.getColor(0, 0);
        destructiveColor = arr.getColor(1, 0);
        arr.recycle();
        mList = findViewById(R.id.list_users);
        mAdapter = new UsersViewAdapter();
        // mUsers must exist before setAdapter, because getItemCount reads it without a null check.
        mUsers = new ArrayList<>();
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                    .color(dividerColor)
                    .build());
        mList.setAdapter(mAdapter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Rebuilt on every start, so accounts changed on other screens show up when returning
        // here.
        loadData();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.users, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case R.id.action_add:
                // Request code 0 is the code onActivityResult checks for.
                startActivityForResult(new Intent(this, LoginActivity.class), 0);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            // A missing "uid" extra reads as 0 and is treated as no new account.
            int uid = data.getIntExtra("uid", 0);
            if (uid != 0)
            {
                // The list is redrawn only once the user data update succeeds; on error nothing
                // changes until the next loadData.
                util.updateUserData(getApplication(), uid, new util.UserDataUpdateListener(){

                    @Override
                    public void onSuccess()
                    {
                        loadData();
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String errCode)
                    {

                    }
                });
            }
        }
    }

    /**
     * Rebuilds the list in the order getUserList returns, without notifying the adapter; every
     * caller calls notifyDataSetChanged afterward.
     */
    public void loadData()
    {
        mUsers.clear();
        ArrayList<Integer> users = UserAdapter.getUserList();
        for (int uid : users)
        {
            UserAdapter.SavedUserData data = UserAdapter.getUserData(uid);
            mUsers.add(data);
        }
        currentUidCache = UserAdapter.getCurrentUser();
    }

    class UsersViewAdapter extends RecyclerView.Adapter<UsersViewHolder>
    {
        @Override
        public void onBindViewHolder(UsersViewHolder holder, int position)
        {
            UserAdapter.SavedUserData data = mUsers.get(position);
            holder.itemUsername.setText(data.username);
            holder.itemUID.setText(String.valueOf(data.uid));
            // The uid is stored boxed, which is why the listeners check for Integer before using
            // it.
            holder.view.setTag(R.id.data_users_item_uid, data.uid);
            // Both branches set the check state, so a recycled row never keeps the check from an
            // earlier account.
            if (currentUidCache == data.uid)
            {
                holder.itemIndicator.setChecked(true);
            }
            else
            {
                holder.itemIndicator.setChecked(false);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            //TODO: return a type if there are multiple types
            return UsersViewHolder.TYPE_ITEM;
        }

        @Override
        public int getItemCount()
        {
            return mUsers.size();
        }

        @Override
        public UsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Only TYPE_ITEM gets a layout; getItemViewType never returns any other type.
            int id = 0;
            switch (viewType)
            {
                case UsersViewHolder.TYPE_ITEM:
                    id = R.layout.item_user;
                    break;
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
            return new UsersViewHolder(v, viewType);
        }
    }

    class UsersViewHolder extends RecyclerView.ViewHolder
    {
        public final static int TYPE_ITEM = 1;

        View view;
        TextView itemUsername;
        TextView itemUID;
        Button itemRemove;
        RadioButton itemIndicator;
        /**
         * Listeners are attached once per holder and shared across rows; a rebind only changes the
         * tag that they read.
         */
        UsersViewHolder(View itemView, int viewType)
        {
            super(itemView);
            view = itemView;
            switch (viewType)
            {
                case TYPE_ITEM:
                    itemUsername = itemView.findViewById(R.id.tv_user_item_username);
                    itemUID = itemView.findViewById(R.id.tv_user_item_uid);
                    itemRemove = itemView.findViewById(R.id.button_remove);
                    itemRemove.setOnClickListener(mRemoveListener);
                    itemIndicator = itemView.findViewById(R.id.rb_user_item_indicator);
                    itemRemove.setVisibility(View.VISIBLE);
                    itemIndicator.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(mChangeUserListener);
                    break;
            }
        }
    }
}
