package net.belsalin.tut;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.belsalin.tut.toolbox.ProfileAdapter;
import net.belsalin.tut.toolbox.UserAdapter;

/**
 * Helpers shared by the newer screens and the toolbox classes
 */
public class util {
    public static final String TAG = "util";

    /**
     * User-Agent of every toolbox request and of BrowserAcrivity; NetworkManager builds it when
     * ApplicationEx starts
     */
    public static String userAgent;

    public interface UserDataUpdateListener {
        void onSuccess();
        void onError(String errCode);
    }

    /**
     * A URLSpan whose taps go to a listener instead of an outside browser
     */
    public static class URLSpanEx extends URLSpan {
        public interface OnClickListener {
            void onClick(String url);
        }

        private OnClickListener listener;

        public URLSpanEx(String url, OnClickListener listener) {
            super(url);
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null)
                listener.onClick(getURL());
            else
                super.onClick(widget);
        }
    }

    private util() {
    }

    /**
     * Lower-case hex digits of the bytes, two per byte, e.g. {0x0f, 0xa0} gives "0fa0"
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16));
            builder.append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    /**
     * MD5 of the UTF-8 bytes of str, as 32 lower-case hex digits (the same as PHP's md5())
     */
    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return byteArrayToHexString(digest.digest(str.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both are guaranteed on every Java platform
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the table if it is there; a failure is logged and otherwise ignored, so onUpgrade can
     * go on to recreate it
     */
    public static void tryDropTable(SQLiteDatabase db, String table) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + table + ";");
        } catch (SQLException e) {
            Log.e(TAG, "Cannot drop table " + table + ": " + e);
        }
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Hides the soft keyboard; view may be null, in which case the focused view (or the window
     * itself) of the activity is used
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (view == null)
            view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * value brought into [min, max], e.g. clamp(8, -5, 5) gives 5
     */
    public static <T extends Comparable<T>> T clamp(T value, T min, T max) {
        return value.compareTo(min) < 0 ? min : value.compareTo(max) > 0 ? max : value;
    }

    /**
     * Text for a failed request: the fallback, followed by the server's message code if there is one
     */
    public static CharSequence errorMessage(Context context, String message, int fallback) {
        if (message == null || message.isEmpty())
            return context.getText(fallback);
        return context.getString(fallback) + " (" + message + ")";
    }

    /**
     * Whether the active connection goes through the cellular network
     */
    @SuppressWarnings("deprecation")
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null ? null : cm.getActiveNetworkInfo());
        if (info == null || !info.isConnected())
            return false;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Scales bmp so that its longer side is at most maxSize, keeping the aspect ratio. The result
     * is always a new mutable ARGB_8888 bitmap, as RenderScript's blur writes back into it.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int maxSize) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        float ratio = Math.min(1.0f, (float) maxSize / Math.max(width, height));
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bmp, null, new Rect(0, 0, newWidth, newHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Copies a fetched profile into user_extras, for saved users only (every profile viewed
     * comes here)
     */
    public static void writeUserExtras(ProfileAdapter.ProfileData data) {
        if (!UserAdapter.isUserExist(data.uid))
            return;
        UserAdapter.updateExtraString(data.uid, "username", data.username);
        UserAdapter.updateExtraString(data.uid, "nickname", data.nickname);
        UserAdapter.updateExtraString(data.uid, "avatar", data.avatarUrl);
        UserAdapter.updateExtraInt(data.uid, "group_id", data.groupId);
        UserAdapter.updateExtraInt(data.uid, "admin_id", data.adminId);
    }

    /**
     * Fetches the profile of a saved user with that user's own cookies and stores it in
     * user_extras; the listener hears the outcome (the error code is the server's message or an
     * ErrorCodes value)
     */
    public static void updateUserData(Context context, int uid, final UserDataUpdateListener listener) {
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        String cookies = UserAdapter.getUserData(uid).cookies;
        ProfileAdapter.getProfileByUid(app.mNetworkManager, cookies, uid, new ProfileAdapter.ProfileListener() {
            @Override
            public void onData(ProfileAdapter.ProfileData data) {
                writeUserExtras(data);
                listener.onSuccess();
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }
        });
    }

    /**
     * Copies the text with every URLSpan replaced by a URLSpanEx on the same range, so that taps
     * on links go to listener
     */
    public static Spanned convertToURLSpanEx(Spanned text, URLSpanEx.OnClickListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            builder.removeSpan(span);
            builder.setSpan(new URLSpanEx(span.getURL(), listener), start, end, flags);
        }
        return builder;
    }
}
