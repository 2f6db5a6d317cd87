/*
 * Shows one newest-first list of private messages and reply notices, fetched by two parallel GET
 * requests. loadContent clears the shared set and the part-status map. Each request's listener
 * then parses its JSON array into PMItem or ReplyItem objects, adds them to the same set, and
 * records success or failure under key 1 or 2. onDataInvalidate waits until both keys are present,
 * then either refreshes the adapter, which copies, sorts and reverses the set, or shows an error,
 * and in both cases closes the progress dialog.
 */
package net.belsalin.tut;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import name.galvirex.ProxyManager;
import name.galvirex.RequestEx;
import name.galvirex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends DZFragment {
	NotificationAdapter adapter;
	/**
	 * Shared by both request listeners and the adapter, which holds the same reference; as a set,
	 * two items with the same timestamp and message collapse into one entry.
	 */
	HashSet<NotificationItem> list;
	/**
	 * Key 1 is the PM request and key 2 the notice request; the list is refreshed only once both
	 * keys exist and no value is false.
	 */
	HashMap<Integer, Boolean> partStatus;

	/**
	 * Resolved from the theme in onCreateView; unreadColor colors the timestamp of PMs flagged as
	 * new.
	 */
	int normalColor, unreadColor;

	enum NotificationType {
		INVALID,
		PM,
		REPLY
	}

	abstract class NotificationItem implements Comparable<NotificationItem> {
		String message;
		long timestamp;
		boolean isNew;

		abstract NotificationType getType();

		/**
		 * Mixes the same two fields that equals compares, so equal items hash alike as HashSet
		 * requires; a null message would throw here.
		 */
		@Override
		public int hashCode() {
			int h1 = Long.valueOf(timestamp).hashCode();
			int h2 = message.hashCode();
			return (h1 + 31) * 31 + h2;
		}

		/**
		 * Identity depends only on timestamp and message, not on the item type, so a PM and a
		 * reply with identical values count as duplicates.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			} else if (o instanceof NotificationItem) {
				if (timestamp != ((NotificationItem) o).timestamp) {
					return false;
				}
				return message.equals(((NotificationItem) o).message);
			} else {
				return false;
			}
		}

		/**
		 * Ascending by timestamp; comparing explicitly avoids the overflow that subtracting two
		 * longs and casting to int could give.
		 */
		@Override
		public int compareTo(@NonNull NotificationItem another) {
			return timestamp < another.timestamp ? -1 : timestamp > another.timestamp ? 1 : 0;
		}
	}

	class PMItem extends NotificationItem {
		String subject;
		String senderName;
		String oppositeName;
		int oppositeUid;

		@Override
		NotificationType getType() {
			return NotificationType.PM;
		}
	}

	class ReplyItem extends NotificationItem {
		String authorName;
		int authorId;

		@Override
		NotificationType getType() {
			return NotificationType.REPLY;
		}
	}

	class NotificationAdapter extends BaseAdapter {
		LayoutInflater inflater;
		/**
		 * The live set owned by the fragment; nList is a sorted snapshot of it that changes only
		 * when notifyDataSetChanged runs.
		 */
		Set<NotificationItem> nListRef;
		ArrayList<NotificationItem> nList = new ArrayList<>();

		public NotificationAdapter(Context context, Set<NotificationItem> nListRef) {
			inflater = LayoutInflater.from(context);
			this.nListRef = nListRef;
		}

		/**
		 * Sorting ascending and then reversing gives newest first, e.g. timestamps 100, 300, 200
		 * become 300, 200, 100.
		 */
		@SuppressWarnings("unchecked")
		private void getItemList() {
			nList.clear();
			nList.addAll(nListRef);
			Collections.sort(nList);
			Collections.reverse(nList);
		}

		@Override
		public void notifyDataSetChanged() {
			getItemList();
			super.notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return nList.get(position);
		}

		@Override
		public int getCount() {
			return nList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainActivity mainActivity = (MainActivity) getActivity();

			NotificationItem nItem = nList.get(position);
			DateFormat df = DateFormat.getDateTimeInstance();
			// Timestamps are treated as seconds and scaled to the milliseconds Date expects, e.g.
			// 1500000000 becomes 1500000000000.
			String dateStr = df.format(new Date(nItem.timestamp * 1000));
			switch (nItem.getType()) {
				case PM:
					PMItem item = (PMItem) nItem;
					// Each call inflates a new row with the layout for the item's type, replacing
					// whatever convertView was passed.
					convertView = inflater.inflate(R.layout.item_notification_pm, null);
					TextView tv = convertView.findViewById(R.id.notificationTimestamp);
					tv.setText(dateStr);
					tv.setTextColor((item.isNew) ? unreadColor : normalColor);
					TextView tv1 = convertView.findViewById(R.id.notificationTitle);
					tv1.setText(String.format(getString(R.string.ui_conversation_with),
							item.oppositeName));
					TextView tv2 = convertView.findViewById(R.id.notificationMessage);
					// Sender name and message are joined before parsing, so HTML markup in the
					// message is rendered.
					tv2.setText(Html.fromHtml(item.senderName + ":" + item.message));
					break;
				case REPLY:
					ReplyItem replyItem = (ReplyItem) nItem;
					convertView = inflater.inflate(R.layout.item_notification_reminder, null);
					TextView tv3 = convertView.findViewById(R.id.notificationTimestamp);
					tv3.setText(dateStr);
					TextView tv4 = convertView.findViewById(R.id.notificationMessage);
					// Makes links in the text tappable; the cast below relies on Html.fromHtml
					// returning a SpannableStringBuilder, which processHtmlLink receives together
					// with the activity.
					tv4.setMovementMethod(LinkMovementMethod.getInstance());
					final Spanned html = Html.fromHtml(replyItem.message, null, null);
					tv4.setText(util.processHtmlLink((SpannableStringBuilder) html, mainActivity));
					break;
			}

			return convertView;
		}
	}

	public NotificationFragment() {

	}

	public static NotificationFragment newInstance() {
		NotificationFragment fragment = new NotificationFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		// Called on init and re-init
		final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_notification, container, false);

		ListView lv = v.findViewById(R.id.notificationListView);
		// onCreateView runs again whenever the view is recreated; the existing set and status map
		// are kept, so fetched items survive, and a new adapter is bound to the same set.
		if (list == null) {
			list = new HashSet<>();
		}
		adapter = new NotificationAdapter(getActivity(), list);
		if (partStatus == null) {
			partStatus = new HashMap<>();
		}
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only PM rows react to a tap; reply rows are handled through the links inside
				// their text.
				NotificationItem item = (NotificationItem) adapter.getItem(position);
				MainActivity mainActivity = (MainActivity) getActivity();
				switch (item.getType()) {
					case PM:
						int uid = ((PMItem) item).oppositeUid;
						// The other user's uid is formatted into the conversation URL, which
						// urlAction then handles through the activity.
						util.urlAction(ProxyManager.makeUrl(String.format(Locale.US, "home.php?mod=space&do=pm&subop=view&touid=%d&mobile=yes", uid)), mainActivity);
						break;
				}
			}
		});

		MainActivity mainActivity = (MainActivity) getActivity();
		// Index 0 is the theme text color and index 1 the accent color; 0 is the fallback if
		// either is unresolved, and recycle releases the array.
		TypedArray arr = mainActivity.obtainStyledAttributes(
				new int[]{android.R.attr.textColor, R.attr.colorAccent});
		normalColor = arr.getColor(0, 0);
		unreadColor = arr.getColor(1, 0);
		arr.recycle();

		return v;
	}

	@Override
	public String getContextTitle() {
		return getString(R.string.title_notifications);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.discuz_refresh, menu);
	}

	@Override
	public void onMessage(String key) {
		// Both keys trigger the same full reload.
		switch (key) {
			case "reload":
				loadContent();
				break;
			case "retry":
				loadContent();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_reload:
				loadContent();
				break;
		}
		// The menu action still passes to the superclass after reloading.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDataInvalidate() {
		// Called after each part reports. Until both keys are present nothing happens and the
		// progress dialog stays open. Once both are in, any false value shows an error, but only
		// while the fragment is still attached.
		if (partStatus.containsKey(1) && partStatus.containsKey(2)) {
			if (!partStatus.containsValue(false)) {
				adapter.notifyDataSetChanged();
			} else {
				MainActivity mainActivity = (MainActivity) getActivity();
				if (isAdded()) {
					util.displayErrorMessage(mainActivity, "multipart_request_failed", true);
				}
			}
			dismissProgressDlg();
		}
	}

	@Override
	public void loadContent() {
		Log.v(TAG, "loadContent");

		// Clearing first keeps stale statuses from satisfying the both-keys check and leaves only
		// fresh items in the set; the adapter keeps showing its old snapshot until it is
		// refreshed.
		partStatus.clear();
		list.clear();

		// When detached, the data is still cleared but nothing is fetched.
		if (isAdded()) {
			final MainActivity mainActivity = (MainActivity) getActivity();

			showProgressDlg();

			RequestEx req1 = makeRequest(ProxyManager.makeUrl("home.php?mod=space&do=pm&mobile=yes&tsdmapp=1"),
					Request.Method.GET,
					new OnQueryListener() {
						@Override
						protected boolean onParseJSON(MainActivity mainActivity, JSONObject mainObj) throws JSONException {
							JSONArray pmList = mainObj.getJSONArray("list");
							for (int i = 0; i < pmList.length(); ++i) {
								PMItem item = new PMItem();
								JSONObject pm = (JSONObject) pmList.get(i);
								item.senderName = pm.getString("nodeauthor");
								item.timestamp = pm.getLong("timestamp");
								item.message = pm.getString("message");
								item.subject = pm.getString("subject");
								item.oppositeUid = pm.getInt("uid");
								// A new value of 1 marks the PM as unread, which drives its
								// timestamp color.
								item.isNew = pm.getInt("new") == 1;
								// Falls back to "UID:" followed by the uid when the response has
								// no recipient name.
								if (pm.has("tousername"))
									item.oppositeName = pm.getString("tousername");
								else
									item.oppositeName = "UID:" + item.oppositeUid;
								list.add(item);
							}
							// A missing key throws JSONException, and items parsed before the
							// throw stay in the set.
							return super.onParseJSON(mainActivity, mainObj);
						}

						@Override
						protected void onFinishQuery(MainActivity mainActivity, HashMap<String, String> cookieLocal) {
							// The part is marked done before the superclass handling runs.
							partStatus.put(1, true);
							super.onFinishQuery(mainActivity, cookieLocal);
						}

						@Override
						protected void onError(MainActivity mainActivity, String errCode, boolean doRetry) {
							// Recorded as false so that, once both parts have reported,
							// onDataInvalidate shows the error message.
							partStatus.put(1, false);
							onDataInvalidate();
						}
					},
					true, true, false);
			RequestEx req2 = makeRequest(ProxyManager.makeUrl("home.php?mod=space&do=notice&isread=2&mobile=yes" +
							"&tsdmapp=1"), Request.Method.GET,
					new OnQueryListener() {
						@Override
						protected boolean onParseJSON(MainActivity mainActivity, JSONObject mainObj) throws JSONException {
							JSONArray repList = mainObj.getJSONArray("noticelist");
							for (int i = 0; i < repList.length(); ++i) {
								ReplyItem item = new ReplyItem();
								JSONObject notice = (JSONObject) repList.get(i);
								item.authorName = notice.getString("author");
								item.timestamp = notice.getLong("timestamp");
								item.message = notice.getString("message");
								item.authorId = notice.getInt("authorid");
								list.add(item);
							}
							return super.onParseJSON(mainActivity, mainObj);
						}

						@Override
						protected void onFinishQuery(MainActivity mainActivity, HashMap<String, String> cookieLocal) {
							partStatus.put(2, true);
							super.onFinishQuery(mainActivity, cookieLocal);

							NotificationManager man = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
							// Once notices have loaded, the system notification with id 1 is
							// cancelled; NotificationService posts under the same id.
							man.cancel(1);
						}

						@Override
						protected void onError(MainActivity mainActivity, String errCode, boolean doRetry) {
							// A failed notice request is still recorded as true, so it never
							// triggers the error message and the list shows PMs alone.
							partStatus.put(2, true);
							onDataInvalidate();
						}
					},
					true, true, false);

			// Both requests are queued together and may finish in either order; partStatus gathers
			// their results.
			mainActivity.mQueue.add(req1);
			mainActivity.mQueue.add(req2);
		}
	}
}
