/*
 * Polls a URL on a timer with stored cookies and posts a system notification when the response
 * reports something new. onStartCommand reads the cookies, sound flag, interval and URL from the
 * intent, cancels any previous task and schedules a new one on the single Timer created in
 * onCreate. Each run either stops the service when there are no cookies or queues a request. If
 * the JSON result has status 0 and a dateline, it becomes notification id 1, which opens
 * MainActivity.
 */
package net.belsalin.tut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import name.galvirex.HurlStackEx;
import name.galvirex.RequestEx;

import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationService extends Service {
	public static final String TAG = "NotificationService";
	HashMap<String, String> cookieStorage;
	boolean soundEnabled;
	/**
	 * Polling period in seconds; 60 when the intent does not supply one.
	 */
	int notificationSyncInterval = 60;

	Timer mTimer;
	TimerTask mTask;
	RequestQueue mQueue;
	String requestUrl;

	NotificationManager notifiMan;

	@Override
	public void onCreate() {
		Log.i(TAG, "function onCreate");
		getSharedPreferences("notification", MODE_PRIVATE);

		mQueue = Volley.newRequestQueue(NotificationService.this, new HurlStackEx());
		notifiMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A single non-daemon timer thread is reused for every start command.
		mTimer = new Timer(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "function onStartCommand");

		// The map is cloned so later changes to the intent's copy do not reach the service; any
		// other type leaves the previous cookies in place.
		Serializable cs = intent.getSerializableExtra("cookieStorage");
		if (cs instanceof HashMap) {
			cookieStorage = (HashMap<String, String>) ((HashMap<String, String>) cs).clone();
		}
		soundEnabled = intent.getBooleanExtra("soundEnabled", true);
		notificationSyncInterval = intent.getIntExtra("notificationSyncInterval", 60);
		requestUrl = intent.getStringExtra("requestUrl");

		// Cancelling the old task keeps two polling loops from running on one timer when the
		// service is started again.
		if (mTask != null)
			mTask.cancel();

		mTask = new TimerTask() {
			@Override
			public void run() {
				// Checked on every tick, so without cookies the first, immediate run stops the
				// service.
				if (cookieStorage == null || cookieStorage.isEmpty()) {
					Log.i(TAG, "Service stopped");
					stopSelf();
				} else {
					Log.v(TAG, "looking for notifications: " + requestUrl);
					RequestEx req = new RequestEx(requestUrl,
							new Response.Listener<RequestEx.DetailedResponse>() {
								@Override
								public void onResponse(RequestEx.DetailedResponse response) {
									JSONTokener tokener = new JSONTokener(response.data);
									// Status stays 0 only when msg and dateline both parse; a
									// missing dateline or any exception sets -1, and no
									// notification is posted.
									long timestamp = 0;
									int status;
									String message = "";
									try {
										JSONObject obj = (JSONObject) tokener.nextValue();

										status = obj.getInt("status");
										if (status == 0) {
											message = Html.fromHtml(obj.getString("msg")).toString();
											if (obj.has("dateline"))
												timestamp = obj.getLong("dateline");
											else
												status = -1;
										}
									} catch (Exception e) {
										status = -1;
									}
									if (status == 0) {
										Log.i(TAG, "new notification");
										Intent intent = new Intent(NotificationService.this, MainActivity.class);
										intent.setAction(MainActivity.ACTION_VIEW_NOTIFICATION);
										PendingIntent pendingIntent = PendingIntent.getActivity(NotificationService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

										// The dateline is treated as seconds and scaled to
										// milliseconds for the notification time.
										Notification.Builder builder = new Notification.Builder(NotificationService.this)
												.setSmallIcon(R.mipmap.ic_launcher)
												.setContentTitle(getString(R.string.msg_new_reply))
												.setContentText(message)
												.setWhen(1000 * timestamp)
												.setContentIntent(pendingIntent);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
											notifiMan.createNotificationChannel(new NotificationChannel(TAG,
													getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
											builder.setChannelId(TAG);
										}
										Notification n = builder.build();
										n.defaults |= Notification.DEFAULT_LIGHTS;
										if (soundEnabled) {
											n.defaults |= Notification.DEFAULT_SOUND;
										}

										// The fixed id 1 makes each new notice replace the
										// previous one instead of stacking.
										notifiMan.notify(1, n);
									}
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.i(TAG, "failed to receive notifications");
						}
					});

					req.setTag("checkNotification");
					req.addCookie(cookieStorage);
					mQueue.add(req);
				}
			}
		};
		// The first run is immediate (delay 0), then one every interval times 1000 ms, e.g. 60
		// gives 60000.
		mTimer.schedule(mTask, 0, notificationSyncInterval * 1000);
		Log.i(TAG, "timer scheduled;interval=" + notificationSyncInterval);
		// If the process is killed, the system restarts the service with the same intent,
		// restoring the cookies and settings.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "function onDestroy");
		mTimer.cancel();
	}

	@Override
	public IBinder
	onBind(Intent intent) {
		// The service is only started, never bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

}
