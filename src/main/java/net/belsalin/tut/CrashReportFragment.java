/*
 * Lists the crash log rows from LogDB, oldest first, and lets the user view, delete or report each
 * one. loadContent reads the rows into crashList and onDataInvalidate rebuilds the display strings
 * in list in the same order, so one position indexes both. Delete removes the row; report opens a
 * PostFragment prefilled with the crash text and marks the row reported once posting succeeds;
 * both then reload the list.
 */
package net.belsalin.tut;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import name.galvirex.LogDB;
import name.galvirex.util;

public class CrashReportFragment extends DZFragment {

	public CrashReportFragment() {
	}

	public static CrashReportFragment newInstance() {
		return new CrashReportFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MainActivity mainActivity = (MainActivity) getActivity();
		// The lists are created once and kept when the view is recreated; the adapter wraps the
		// same list object that onDataInvalidate refills.
		if (list == null)
			list = new ArrayList<String>();
		if (crashList == null)
			crashList = new ArrayList<CrashItem>();
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_crash_report, null);
		lv = v.findViewById(R.id.logSelectListView);

		adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_selectable_list_item, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
				if (list == null || crashList == null)
					return;
				// Ignores a tap while the two lists are out of step or the position is out of
				// range, because both are indexed by pos below.
				if (list.size() != crashList.size())
					return;
				if (pos < 0 || pos >= list.size())
					return;

				util.makeMassTextDialog(mainActivity, getString(R.string.wndtitle_log_content), crashList.get(pos).data).setPositiveButton(R.string.action_ok, null).setNegativeButton(R.string.action_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The entry is read when the button is pressed, using the tapped position
						// captured when the dialog opened.
						int id = crashList.get(pos).id;
						LogDB dbHelper = new LogDB(mainActivity);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.execSQL("DELETE FROM crash_log WHERE id=?;", new Object[] { id });
						db.close();
						dbHelper.close();
						loadContent();
					}
				}).setNeutralButton(R.string.action_report, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						int id = crashList.get(pos).id;
						String data = crashList.get(pos).data;
						// The post body is the crash text; the row is marked reported only when
						// onResult receives true.
						util.switchContent(mainActivity.getSupportFragmentManager(), R.id.container, PostFragment.newInstance(16, 0, 0, PostFragment.PostType.NEW_THREAD, "", "[Client][Android]ErrorReport", data, true, new PostFragment.OnSubmitListener() {
							@Override
							public boolean onSubmit(PostFragment.Submit s) {
								return true;
							}

							@Override
							public void onResult(boolean result) {
								if (!result)
									return;
								LogDB dbHelper = new LogDB(mainActivity);
								SQLiteDatabase db = dbHelper.getWritableDatabase();
								db.execSQL("UPDATE crash_log SET reported=1 WHERE id=?;", new Object[] { id });
								db.close();
								dbHelper.close();
								loadContent();
							}
						}));
					}
				}).show();
			}
		});

		return v;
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
		list.clear();
		for (CrashItem item : crashList) {
			DateFormat df = DateFormat.getDateTimeInstance();
			// Stored seconds are multiplied by 1000 for Date; the long field keeps this from
			// overflowing. E.g. row 3 shows as "#3 " followed by the locale date and time.
			String itemText = String.format("#%d %s", item.id, df.format(new Date(item.timestamp * 1000)));
			if (item.reported)
				itemText += " " + getString(R.string.str_crash_log_sent);
			list.add(itemText);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public String getContextTitle() {
		return getString(R.string.annotation_crash_log);
	}

	@Override
	public void loadContent() {
		// Needs onCreateView to have run first, since crashList, list and the adapter are created
		// there.
		MainActivity mainActivity = (MainActivity) getActivity();

		crashList.clear();

		LogDB dbHelper = new LogDB(mainActivity);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM crash_log ORDER BY timestamp;", null);
		while (cursor.moveToNext()) {
			CrashItem item = new CrashItem();
			item.id = cursor.getInt(cursor.getColumnIndex("id"));
			// An int column value stored in the long timestamp field as seconds.
			item.timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
			item.data = cursor.getString(cursor.getColumnIndex("data"));
			item.reported = cursor.getInt(cursor.getColumnIndex("reported")) != 0;
			crashList.add(item);
		}
		cursor.close();
		db.close();
		dbHelper.close();

		// Rebuilds the display strings so they match the rows just read.
		onDataInvalidate();
	}

	private class CrashItem {
		int id;
		long timestamp;
		String data;
		boolean reported;
	}

	ListView lv;
	ArrayList<String> list;
	ArrayList<CrashItem> crashList;
	ArrayAdapter<String> adapter;
}
