/*
 * A receiver that, on each broadcast, checks for a connected active network and only then calls
 * check_network on the activity set through setActivity, which must be set before a broadcast
 * arrives.
 */
package org.cocos2dx.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型监视: tells DownloadActivity when a connectivity change brings a network back.
 */
public class APNUtil extends BroadcastReceiver {
    private DownloadActivity mActivity;

    public void setActivity(DownloadActivity activity) {
        mActivity = activity;
    }

    // 当前是否有已连接的网络
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False both when no active network exists (null) and when one exists but is not
        // connected.
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNetworkAvailable(context)) {
            mActivity.check_network();
        }
    }
}
