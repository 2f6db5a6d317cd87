/*
 * Installs a process-wide uncaught exception handler that records a crash report before the
 * process ends. init saves the previous default handler and registers this singleton in its place.
 * When a thread dies, uncaughtException calls handleException, which gathers source tag, time,
 * message, version data, stack trace and Build fields as key/value pairs in mCrashInfo, formats
 * them as lines and stores them through LogDB. A preference flag is then set, and control goes to
 * the saved handler if the report was stored, or the process is killed if it was not. A static
 * flag makes any second entry kill the process at once.
 */
package name.galvirex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";
    //CrashHandler单例
    private static CrashHandler mInstance = new CrashHandler();
    //程序的Context对象
    private Context mContext;
    /**
     * Label written into each report under _SOURCE; init replaces null with "Unknown".
     */
    private String mContextTag;
    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Report entries in the order they are added; each becomes one "key = value" line of the
     * stored report.
     */
    private ArrayList<Pair<String, String>> mCrashInfo = new ArrayList<>();
    /**
     * Static guard set on the first entry to uncaughtException and never reset, so an exception
     * raised while reporting, or any later one, skips reporting and kills the process.
     */
    private static boolean inException = false;

    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler(){
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        return mInstance;
    }

    /**
     * 初始化
     * @param context 上下文
     */
    public void init(Context context, String tag) {
        mContext = context;
        // Must be read before the next line installs this instance; otherwise the saved handler
        // would be this object and the hand-off in uncaughtException would come straight back
        // here. init must also run before any crash, since uncaughtException needs mContext.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        mContextTag = tag == null ? "Unknown" : tag;
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (inException) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        //标志位
        inException = true;
        boolean result = handleException(ex);
        //给Preferences打上标记
        SharedPreferences prefs = mContext.getSharedPreferences("tutprefs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag reaches storage before the process is killed
        // or handed to the default handler.
        prefs.edit().putBoolean("lastCrash", true).commit();

        // false means a null throwable or a failed database write; in that case the saved handler
        // is never called.
        if (!result) {
            //直接结束进程
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            //处理后交由系统收尾
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 自定义错误处理,收集错误信息
     * 目前只是将错误信息存入数据库
     * @param ex 收到的异常
     * @return true:处理了该异常信息;否则返回false
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        // The trace is printed into memory with a leading newline so it starts on its own line
        // after "_STACK_TRACE = ".
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        ps.append('\n');
        ex.printStackTrace(ps);
        ps.flush();
        ps.close();
        String stackTrace = os.toString();
        // Seconds since the epoch cut to int; the same value goes into the report text and into
        // writeCrashLog.
        int timestamp = (int)(System.currentTimeMillis() / 1000);

        mCrashInfo.add(Pair.create("_HANDLER", "Uncaught exception handler"));
        mCrashInfo.add(Pair.create("_SOURCE", mContextTag));
        mCrashInfo.add(Pair.create("_TIMESTAMP", String.valueOf(timestamp)));
        mCrashInfo.add(Pair.create("_MESSAGE", ex.toString()));
        getVersionInfo(mContext, mCrashInfo);
        mCrashInfo.add(Pair.create("_STACK_TRACE", stackTrace));
        collectDeviceInfo();

        // Each pair becomes one line, e.g. "_SOURCE = Unknown".
        StringBuilder output = new StringBuilder();
        for (Pair<String, String> ent : mCrashInfo) {
            String item = String.format("%s = %s", ent.first, ent.second);
            output.append(item).append("\n");
        }
        LogDB dbHelper = new LogDB(mContext);
        // Any exception while opening or writing the database returns false, which makes
        // uncaughtException kill the process instead of delegating.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            LogDB.writeCrashLog(db, timestamp, output.toString());
            db.close();
            dbHelper.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 获取版本信息
     * @param ctx 上下文
     * @param dest 用于接收数据的Pair集合
     */
    public static void getVersionInfo(Context ctx, ArrayList<Pair<String, String>> dest){
        // Added first, so it is present even when the package lookup below fails.
        dest.add(Pair.create("_SYS_VERSION_NAME", Build.VERSION.RELEASE));
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName, versionCode;
                versionName = (pi.versionName == null ? "" : pi.versionName);
                versionCode = String.valueOf(pi.versionCode);
                dest.add(Pair.create("_APP_VERSION_NAME", versionName));
                dest.add(Pair.create("_APP_VERSION_CODE", versionCode));
            }
        } catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "Error collecting package info");
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 收集设备参数信息
     */
    public void collectDeviceInfo() {
        //获取所有字段
        Field[] fields = Build.class.getDeclaredFields();
        // Each declared field of Build is read statically with get(null); a field that cannot be
        // read, or whose value is null and so throws on toString, is logged and skipped without
        // stopping the loop.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object obj = field.get(null);
                if (obj instanceof String[]) { //字符串数组，展平
                    String fieldName = field.getName();
                    StringBuilder fieldVal = new StringBuilder();
                    for (String s : (String[]) obj) {
                        // Array values are joined with a semicolon after each item, e.g. {"a","b"}
                        // gives "a;b;".
                        fieldVal.append(s).append(";");
                    }
                    mCrashInfo.add(Pair.create(fieldName, fieldVal.toString()));
                } else { //除此以外返回字符串表达之
                    mCrashInfo.add(Pair.create(field.getName(), obj.toString()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error collecting system info");
                Log.e(TAG, e.toString());
            }
        }
    }
}
