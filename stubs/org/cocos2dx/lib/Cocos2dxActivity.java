/*
 * Stand-in for the game engine's Java activity (not the engine): getContext() gives the running
 * game activity, and runOnGLThread runs the runnable at once, as there is no GL thread here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        setContentView(new View(this));
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
