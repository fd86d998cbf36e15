/*
 * Stand-in for the platform's sign-in and billing SDK (not the real SDK): it keeps what the app
 * hands it in public fields, so that a run can read it and answer as the SDK's user would.
 */
package com.ssjjsy.net;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Ssjjsy {
    private static Ssjjsy instance;

    public String clientId;
    public String clientKey;
    public String serverId;
    /** false until a run says otherwise; cleanLocalData makes it false again */
    public boolean loggedIn;
    /** the version check's listener: it is answered "no new version" at once */
    public SsjjsyVersionUpdateListener versionListener;
    /** the login page's listener, kept for the run to answer */
    public SsjjsyDialogListener authorizeListener;
    /** the calls that only record: logs, the game centre, orders */
    public final List<String> calls = new ArrayList<String>();

    public static void init(Context context, String clientId, String clientKey) {
        instance = new Ssjjsy();
        instance.clientId = clientId;
        instance.clientKey = clientKey;
    }

    public static Ssjjsy getInstance() {
        if (instance == null) {
            instance = new Ssjjsy();
        }
        return instance;
    }

    public void versionUpdate(Activity activity, SsjjsyVersionUpdateListener listener) {
        versionListener = listener;
        listener.onNotNewVersion();
    }

    public void authorize(Activity activity, SsjjsyDialogListener listener) {
        authorizeListener = listener;
    }

    public boolean isLogin() {
        return loggedIn;
    }

    public void cleanLocalData(Context context) {
        loggedIn = false;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setPluginListener(SsjjsyPluginListener listener) {
        listener.onSuccess();
    }

    /** billing records the order and always answers unpaid */
    public void excharge(Activity activity, int count, String callbackInfo) {
        calls.add("excharge " + count + " " + callbackInfo + " unpaid");
    }

    public void activityOpenLog(Activity activity) {
        calls.add("activityOpenLog");
    }

    public void activityBeforeLoginLog(Activity activity) {
        calls.add("activityBeforeLoginLog");
    }

    public void loginServerLog(Activity activity) {
        calls.add("loginServerLog");
    }

    public void loginGameCenter(Activity activity) {
        calls.add("loginGameCenter");
    }
}
