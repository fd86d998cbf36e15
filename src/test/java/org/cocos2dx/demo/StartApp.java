/*
 * Waits until the launcher's status line shows the account-loading text, then answers the login
 * through the listener the SDK stub kept, and builds the game activity from the intent the
 * launcher started next. Both screens go through show, which walks the visible view tree for texts
 * and draws the whole decor view into a bitmap.
 */
package org.cocos2dx.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ssjjsy.net.Ssjjsy;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): runs the app from its launcher as a device would, with storage that has
 * room, a network and the SDK's login answered with a suid; prints each screen's texts and saves a
 * PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun.mountStorage(100000);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DownloadActivity launcher = Robolectric.buildActivity(DownloadActivity.class, launch).setup().get();
        // The wait has to end before the login answer below, since authorizeListener stays null
        // until the app hands a listener to the stub's authorize.
        AppRun.idleUntil(() -> "正在加载帐号信息...".equals(launcher.notify1.getText().toString()));
        show("launcher", launcher);

        Bundle login = new Bundle();
        login.putString("suid", "10001");
        login.putString("username", "player");
        login.putString("targetServerId", "1");
        // The stub only stores the listener, so this call plays a successful login with the suid,
        // username and server id.
        Ssjjsy.getInstance().authorizeListener.onComplete(login);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        show("game", Robolectric.buildActivity(demo.class, next).setup().get());
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " screen: " + activity.getClass().getName());
        printTexts(root);
        // The size comes from the layout that setup ran; a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and a missing target directory makes
        // FileOutputStream throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved target/screen-" + name + ".png");
    }

    private static void printTexts(View view) {
        // Returning here also skips every child of a hidden or gone group.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
