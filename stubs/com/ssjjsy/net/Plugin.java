/*
 * Stand-in for the platform SDK's in-game plugin (not the real SDK): it keeps the screenshot
 * listener, the screen it was shown on, the screenshot's outcome and the lifecycle calls.
 */
package com.ssjjsy.net;

import android.app.Activity;

import com.ssjjsy.sdk.SdkListener;

import java.util.ArrayList;
import java.util.List;

public class Plugin {
    private static final Plugin instance = new Plugin();

    public SdkListener sdkListener;
    public Activity shownOn;
    public Boolean screenShotResult;
    public String screenShotPath;
    public final List<String> calls = new ArrayList<String>();

    public static Plugin getInstance() {
        return instance;
    }

    public void setSdkListener(SdkListener listener) {
        sdkListener = listener;
    }

    public void show(Activity activity) {
        shownOn = activity;
    }

    public void postResult(boolean result, String path) {
        screenShotResult = result;
        screenShotPath = path;
    }

    public void onStart() {
        calls.add("onStart");
    }

    public void onRestart() {
        calls.add("onRestart");
    }

    public void onResume() {
        calls.add("onResume");
    }

    public void onPause() {
        calls.add("onPause");
    }

    public void onStop() {
        calls.add("onStop");
    }

    public void onDestroy() {
        calls.add("onDestroy");
    }
}
