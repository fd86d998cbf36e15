package org.cocos2dx.demo;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's settings at the platform's SDK and its login-data report.
 */
public class Config {
    // 平台分配的应用ID与密钥 (placeholders until the platform issues them)
    public static String CLIENT_ID = "CLIENT_ID";
    public static String CLIENT_KEY = "CLIENT_KEY";

    // 平台标识, 玩家ID的前缀
    public static String PLATFORM = "sy4399_";

    public static String SUID = "";
    public static String SERVERID = "";

    // 登录数据上报地址
    public static String LOGIN_DATA_URL = "http://localhost:8080/logindata";

    // 设备ID, 由DownloadActivity在onCreate中取得的TelephonyManager读出
    public static String getIMEI() {
        return DownloadActivity.mTelephonyManager.getDeviceId();
    }

    /**
     * Reports a step of the login funnel on a background thread. A failure is only logged.
     */
    public static void SendLoginData(final String step, final String uid) {
        new Thread() {
            public void run() {
                try {
                    String url = LOGIN_DATA_URL + "?step=" + URLEncoder.encode(step, "UTF-8")
                            + "&uid=" + URLEncoder.encode(uid, "UTF-8")
                            + "&imei=" + URLEncoder.encode("" + getIMEI(), "UTF-8");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    Log.d("SendLoginData", step + " -> " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w("SendLoginData", step + " failed: " + e);
                }
            }
        }.start();
    }
}
