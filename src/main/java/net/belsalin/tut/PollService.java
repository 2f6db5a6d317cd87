/*
 * Background poll that refreshes the timeline for the last signed-in user and posts a notification
 * when new items arrive. onHandleIntent restores the user id saved under
 * MainActivity.LAST_USER_PREFS, reads the latest timestamp stored under the "TimelineActivity"
 * preferences, and calls TimelineManager.updateDatabase. The success callback writes the new
 * timestamp back to those preferences, adds the new items to the stored unread count and builds
 * the notification through makeNotification.
 */
package net.belsalin.tut;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Locale;

import net.belsalin.tut.toolbox.TimelineManager;
import net.belsalin.tut.toolbox.UserAdapter;

public class PollService extends IntentService {
    static final String TAG = "PollService";

    public PollService() {
        super("PollService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service created");
    }

    /**
     * Posts a notification that opens TimelineActivity. It always uses id 1, so each new
     * notification replaces the previous one rather than stacking up.
     */
    protected static void makeNotification(Context context, String title, String text) {
        Intent intent = new Intent(context, TimelineActivity.class);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.mipmap.ic_logo_flat);
        // From Android O a channel is required; creating a channel that already exists does not
        // add a second one, so calling this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(TAG,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(TAG);
        }
        Notification notification = builder.build();

        notificationManager.notify(1, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "intent received");
        SharedPreferences usersInfo = getSharedPreferences(MainActivity.LAST_USER_PREFS, Context.MODE_PRIVATE);
        // A uid of 0 means no saved user; it is only made current if UserAdapter still knows it.
        final int uid = usersInfo.getInt(MainActivity.LAST_USER_KEY, 0);
        if (UserAdapter.isUserExist(uid)) { // restore uid
            UserAdapter.setCurrentUser(uid);
        }
        // With no current user (0) nothing is polled.
        if (UserAdapter.getCurrentUser() != 0) {
            String cookies = UserAdapter.getCurrentUserData().cookies;
            if (cookies == null) cookies = "";
            SharedPreferences timelineInfo = getSharedPreferences("TimelineActivity", Context.MODE_PRIVATE);
            // Without a stored timestamp the update starts from 1.
            long latest = timelineInfo.getLong("latestTimestamp", 1L);

            ApplicationEx app = (ApplicationEx) getApplication();
            TimelineManager.updateDatabase(app.mNetworkManager, UserAdapter.getCurrentUser(), cookies, latest, new TimelineManager.DatabaseUpdateListener() {
                @Override
                public void onSuccess(long latestTimestamp, int newItems, @Nullable String description) {
                    // store the new timestamp and unread count for the timeline
                    SharedPreferences timelineInfo = getSharedPreferences("TimelineActivity", Context.MODE_PRIVATE);
                    // The unread count accumulates across polls until something else resets it.
                    // For example, 2 already unread plus 3 new gives 5.
                    int unread = timelineInfo.getInt("unreadCount", 0);
                    unread += newItems;
                    timelineInfo.edit()
                            .putLong("latestTimestamp", latestTimestamp)
                            .putInt("unreadCount", unread)
                            .apply();

                    Log.i(TAG, "latest=" + latestTimestamp + ",new=" + newItems + ",unread=" + unread + ",summary=" + description);

                    // A notification is only posted when there are new items and a summary. With
                    // more than one unread item the formatted unread count goes before the
                    // summary; otherwise the text is just the summary.
                    if (newItems != 0 && description != null) {
                        String title = getString(R.string.timeline_new_notification);
                        String text = "";
                        if (unread > 1) text = String.format(Locale.getDefault(),
                                getString(R.string.timeline_unread_count), unread);
                        text += description;
                        makeNotification(PollService.this, title, text);
                    }
                }

                @Override
                public void onError(String errorCode) {
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroyed");
    }
}
