/*
 * Builds request URLs by prefixing a resource path with a base chosen by the "reverseProxy"
 * preference in "tutprefs". initInstance must be called before makeUrl, which rereads the
 * preference on every call, so a changed setting applies to the next URL built.
 */
package name.galvirex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 反向代理管理类
 *
 * 算是做了个简单单例
 */
public class ProxyManager {
    public static final String TAG = "ProxyManager";

    private static Context mContext;

    public static void initInstance(Context context) {
        mContext = context;
    }

    /**
     * 根据请求地址生成反向代理地址
     * @param resource 原始地址
     * @return 反向代理地址
     */
    public static String makeUrl(String resource) {
        SharedPreferences prefs = mContext.getSharedPreferences("tutprefs", Context.MODE_PRIVATE);
        String proxySetting = prefs.getString("reverseProxy", "0");
        String url;
        // Only the four listed values select a proxy base; the default "0" and any other value use
        // the direct site base.
        switch (proxySetting) {
            case "Loli":
                url = "http://mirror-proxy.example/" + resource;
                break;
            case "MainProxy":
                url = "http://proxy-host.example/proxy/tsdm/" + resource;
                break;
            case "MainProxy_SSL":
                url = "https://proxy-host.example/proxy/tsdm/" + resource;
                break;
            case "Local":
                url = "http://192.168.137.1/proxy/" + resource;
                break;
            default:
                url = "http://www.belsalin.net/" + resource;
                break;
        }
        return url;
    }
}
