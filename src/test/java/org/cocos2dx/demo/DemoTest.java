/*
 * Robolectric tests of the game activity demo and its static JNI-named entry points: lifecycle and
 * wake lock, progress dialog, payment, logout, personal center, server id, screenshots, network
 * checks, the back dialog, net mode and storage size. Each test sets up demo, calls a static
 * method, and idles the main looper before asserting, because the effects are expected only after
 * queued main-thread work runs. Results are read from the Plugin and Ssjjsy singletons, which
 * record calls and received values.
 */
package org.cocos2dx.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.ssjjsy.net.Plugin;
import com.ssjjsy.net.Ssjjsy;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task now queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 8.
    @Test
    public void gameStartTakesWakeLockAndReachesPlugin() {
        // The recorded call list belongs to a singleton, so it is cleared first, and the check
        // below counts only calls made here.
        Plugin.getInstance().calls.clear();
        ActivityController<demo> controller = Robolectric.buildActivity(demo.class).setup();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(demo.setting);
        assertNotNull(demo.mMainThreadhandler);
        // The wake lock follows the activity: held after resume, released on pause, and taken
        // again on the next resume.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Runs the rest of the lifecycle so one containsAll can check each forwarded callback;
        // their order is not checked.
        controller.pause().stop().restart().destroy();
        assertTrue(Plugin.getInstance().calls.containsAll(
                Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onDestroy")));
    }

    // Job 9: a show request never hides the dialog.
    @Test
    public void progressShowsAndHides() {
        demo game = Robolectric.setupActivity(demo.class);
        demo.onProgressShow(true);
        idle();
        // A second show while the dialog is already up must leave it visible, so show is sent
        // twice before the assertion.
        demo.onProgressShow(true);
        idle();
        assertTrue(game.progbar.isShowing());
        assertEquals("请稍候...", shadowOf(game.progbar).getMessage());
        demo.onProgressShow(false);
        idle();
        assertFalse(game.progbar.isShowing());
    }

    // Job 10.
    @Test
    public void payReachesSdkUnpaid() {
        Robolectric.setupActivity(demo.class);
        // 12 is expected back as the SDK's serverId string, and 60 as the amount in the recorded
        // excharge call.
        demo.onPayForGameJNI(12, 60);
        idle();
        assertEquals("12", Ssjjsy.getInstance().serverId);
        assertTrue(Ssjjsy.getInstance().calls.contains("excharge 60 JNIPayForGame unpaid"));
    }

    // Job 11.
    @Test
    public void logoutReturnsToLogin() {
        demo game = Robolectric.setupActivity(demo.class);
        Ssjjsy.getInstance().loggedIn = true;
        // With the SDK logged in, logout is expected to clear the login, finish demo and start the
        // next activity. The test then launches that activity to confirm it asks for login again.
        demo.onLogoutJNI();
        idle();
        assertFalse(Ssjjsy.getInstance().isLogin());
        assertTrue(game.isFinishing());
        Robolectric.buildActivity(DownloadActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertNotNull(Ssjjsy.getInstance().authorizeListener);
    }

    // Job 12.
    @Test
    public void personalCenterOpensGameCenter() {
        Robolectric.setupActivity(demo.class);
        demo.onPersonalCenterJNI();
        idle();
        assertTrue(Ssjjsy.getInstance().calls.contains("loginGameCenter"));
    }

    // Job 13.
    @Test
    public void setServerIdShowsPlugin() {
        demo game = Robolectric.setupActivity(demo.class);
        // The id reaches both Config.SERVERID and the SDK as the string "7". The plugin must also
        // get a listener and be shown on this demo instance.
        demo.onSetServerIDJNI(7);
        idle();
        assertEquals("7", Config.SERVERID);
        assertEquals("7", Ssjjsy.getInstance().serverId);
        assertTrue(Ssjjsy.getInstance().calls.contains("loginServerLog"));
        assertNotNull(Plugin.getInstance().sdkListener);
        assertSame(game, Plugin.getInstance().shownOn);
    }

    // Job 14: the outcome reaches the plugin through postResult, not through the return value.
    @Test
    public void screenShotPostsNativeResult() {
        Robolectric.setupActivity(demo.class);
        // Called first because it is what gives the plugin the sdkListener used below.
        demo.onSetServerIDJNI(7);
        idle();
        File shot = new File(app.getCacheDir(), "shot.ppm");
        // Asks for a 4 by 3 region at 0,0. The call itself returns false, and the outcome is read
        // from the values postResult leaves on the plugin.
        assertFalse(Plugin.getInstance().sdkListener.onScreenShot(shot.getPath(), 0, 0, 4, 3));
        assertEquals(Boolean.TRUE, Plugin.getInstance().screenShotResult);
        assertEquals(shot.getPath(), Plugin.getInstance().screenShotPath);
        // A binary PPM: the 11-byte header "P6\n4 3\n255\n" plus 3 bytes per pixel, 4*3*3 = 36,
        // for 47 bytes in all.
        assertEquals("P6\n4 3\n255\n".length() + 4 * 3 * 3, shot.length());
    }

    // Job 15.
    @Test
    public void checkNetworkLeavesGameOnlyWithoutNetwork() {
        demo game = Robolectric.setupActivity(demo.class);
        demo.onCheckNetworkJNI();
        idle();
        assertFalse(game.isFinishing());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network is what makes the second check leave the game for
        // DownloadActivity.
        shadowOf(manager).setActiveNetworkInfo(null);
        demo.onCheckNetworkJNI();
        idle();
        assertTrue(game.isFinishing());
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 16: 取消 closes the dialog (确认 ends the process, so it is not pressed).
    @Test
    public void backDialogAsksAndCancelCloses() {
        Robolectric.setupActivity(demo.class);
        demo.onBackDialogJNI("确定要退出游戏吗？");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("点将台", shadowOf(dialog).getTitle().toString());
        assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    // Job 18: -1 none, 1 mobile on cmnet (any case), 2 other mobile, 3 Wi-Fi.
    @Test
    public void netModes() {
        Robolectric.setupActivity(demo.class);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives -1.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(-1, demo.onGetNetMode());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The same NetworkInfo is changed in place, so only its extra info decides between 1 and
        // 2.
        shadowOf(mobile).setExtraInfo("CMNET");
        shadowOf(manager).setActiveNetworkInfo(mobile);
        assertEquals(1, demo.onGetNetMode());
        shadowOf(mobile).setExtraInfo("cmwap");
        assertEquals(2, demo.onGetNetMode());

        // Wi-Fi gives 3, with no extra info set.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(3, demo.onGetNetMode());
    }

    // Job 19.
    @Test
    public void storageSizeInMegabytesOrMinusOne() {
        // Any state other than mounted gives -1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(-1, demo.checkSDSizeJNI());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 2,000,000 total blocks and 1,000 free. The expected 7812 is 2,000,000 × 4096 bytes ÷
        // 1,048,576 = 7812.5, truncated, while the 1,000 free blocks would give only 3.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000, 1000);
        assertEquals(7812, demo.checkSDSizeJNI());
    }
}
