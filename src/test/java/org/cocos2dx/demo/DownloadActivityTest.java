/*
 * Robolectric tests of the launcher activity: SDK setup, waiting for a network, the version-check
 * outcomes, login handling, extracting the bundled resource package, and deleting resources.
 * AppRun.mountStorage sets the free space. 0 stops the install at its space dialog, and 100000
 * lets it finish. The install runs on its own thread, so tests wait with AppRun.idleUntil on a
 * status text or a started activity. The SDK singleton exposes the listeners the activity
 * registers, and tests call them directly, clearing a listener first to see whether the callback
 * registers it again.
 */
package org.cocos2dx.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.djt.sy4399.R;
import com.ssjjsy.net.DialogError;
import com.ssjjsy.net.Ssjjsy;
import com.ssjjsy.net.SsjjsyDialogListener;
import com.ssjjsy.net.SsjjsyException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The bundle the login callback receives. An empty suid counts as no login in
     * loginSetsPlayerOrAsksAgain.
     */
    private static Bundle login(String suid) {
        Bundle values = new Bundle();
        values.putString("suid", suid);
        values.putString("username", "player");
        values.putString("targetServerId", "s1");
        return values;
    }

    /**
     * Message of the most recently created alert dialog, the one each assertion refers to.
     */
    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * First line of Resources/Version under the install root, or null when the file is absent and
     * nothing is installed.
     */
    private static String installedVersion() throws Exception {
        File version = new File(DownloadActivity.mRootPath + "Resources/Version");
        return version.exists() ? Files.readAllLines(version.toPath()).get(0) : null;
    }

    /**
     * Clicks a button on the newest dialog, then idles so the work its handler posts runs.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 1, with storage that has no room, so the install stops at its dialog.
    @Test
    public void launchInitsSdkPostsStatusAndStartsService() throws Exception {
        // With no free space the install stops at its space dialog, which keeps this test to the
        // launch steps.
        AppRun.mountStorage(0);
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);

        assertEquals(Config.CLIENT_ID, Ssjjsy.getInstance().clientId);
        assertEquals(Config.CLIENT_KEY, Ssjjsy.getInstance().clientKey);
        assertEquals("1.0.0", activity.mPversion);
        assertEquals("检测游戏信息...", activity.notify1.getText().toString());
        assertEquals("空间不足，大约需要临时空间  0M", latestDialogMessage());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        // -10 is the key MyService reads as "bring kept reminders back" and stores nothing for.
        assertEquals(-10, service.getBundleExtra("bundle").getInt("key"));
    }

    // Job 2.
    @Test
    public void noNetworkWaitsForConnectivityChange() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network is kept here so it can be restored later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        assertEquals("连接失败，请设置网络后重试", latestDialogMessage());
        // While offline, exactly one receiver is registered for connectivity changes.
        assertEquals(1, shadowOf(app).getReceiversForIntent(change).size());
        // A change with still no network leaves the dialog up and starts no version check.
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(Ssjjsy.getInstance().versionListener);

        // With a network back, the next broadcast dismisses the dialog, unregisters the receiver
        // and starts the version check.
        shadowOf(manager).setActiveNetworkInfo(network);
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, shadowOf(app).getReceiversForIntent(change).size());
        assertNotNull(Ssjjsy.getInstance().versionListener);

        // The offline dialog's positive button opens the system settings screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Job 3: each outcome of the SDK's version check.
    @Test
    public void versionCheckOutcomes() throws Exception {
        AppRun.mountStorage(100000);
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        // Waits for the install thread to finish and the flow to reach the account-loading step.
        AppRun.idleUntil(() -> "正在加载帐号信息...".equals(activity.notify1.getText().toString()));
        Ssjjsy sdk = Ssjjsy.getInstance();
        assertEquals("正在连接服务器...", activity.downloadText.getText().toString());
        assertNotNull(sdk.authorizeListener);

        // Clearing authorizeListener before a callback shows whether that callback asks for login
        // again.
        sdk.authorizeListener = null;
        sdk.versionListener.onCheckVersionFailure();
        assertNotNull(sdk.authorizeListener);

        sdk.authorizeListener = null;
        // notify1 is blanked so the assertion proves onCancelNormalUpdate itself writes the
        // loading text.
        activity.notify1.setText("");
        sdk.versionListener.onCancelNormalUpdate();
        assertEquals("正在加载帐号信息...", activity.notify1.getText().toString());
        assertNotNull(sdk.authorizeListener);

        // The count is taken first because earlier steps already added activityOpenLog calls. Each
        // of the two callbacks below must add exactly one.
        int checks = Collections.frequency(sdk.calls, "activityOpenLog");
        sdk.versionListener.onNetWorkError();
        sdk.versionListener.onSsjjsyException(new SsjjsyException("check"));
        assertEquals(checks + 2, Collections.frequency(sdk.calls, "activityOpenLog"));
    }

    // Job 4: a suid logs in; anything else asks again; the button says when already logged in.
    @Test
    public void loginSetsPlayerOrAsksAgain() {
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        Ssjjsy sdk = Ssjjsy.getInstance();
        // Kept in a local, so later callbacks still reach it after the SDK field is cleared.
        SsjjsyDialogListener listener = sdk.authorizeListener;

        sdk.authorizeListener = null;
        // An empty suid is no login, so the listener must be registered again.
        listener.onComplete(login(""));
        assertNotNull(sdk.authorizeListener);
        // Errors and cancel only show a toast carrying the SDK's message.
        listener.onError(new DialogError("timeout"));
        assertEquals("Auth errors : timeout", ShadowToast.getTextOfLatestToast());
        listener.onCancel();
        assertEquals("Auth cancel", ShadowToast.getTextOfLatestToast());
        sdk.authorizeListener = null;
        // An exception shows a toast and also asks for login again.
        listener.onSsjjsyException(new SsjjsyException("bad sign"));
        assertEquals("Auth exceptions : bad sign", ShadowToast.getTextOfLatestToast());
        assertNotNull(sdk.authorizeListener);

        // A non-empty suid fills Config and Cocos2dxHelper. playerID is Config.PLATFORM followed
        // by the suid.
        listener.onComplete(login("1001"));
        assertEquals("1001", Config.SUID);
        assertEquals("s1", Config.SERVERID);
        assertEquals("sy4399_1001", Cocos2dxHelper.playerID);
        assertEquals("player", Cocos2dxHelper.userName);
        assertEquals("" + Config.getIMEI(), Cocos2dxHelper.deviceID);
        assertEquals("1.0.0", Cocos2dxHelper.playerVersion);
        assertEquals("正在校验本地文件...", activity.notify1.getText().toString());

        // Pressing the login button while the SDK reports a login only shows a toast.
        sdk.loggedIn = true;
        activity.findViewById(R.id.loginbutton).performClick();
        assertEquals("您已登录！", ShadowToast.getTextOfLatestToast());
    }

    // Jobs 5 and 6: the bundled package is installed, then login starts the game.
    @Test
    public void installThenLoginStartsGame() throws Exception {
        AppRun.mountStorage(100000);
        // The controller is kept so the test can later pause, stop and destroy the activity and
        // check the wake lock.
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity activity = controller.get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppRun.idleUntil(() -> "正在加载帐号信息...".equals(activity.notify1.getText().toString()));

        // The bundled package is extracted (version "1" and a placeholder file), FNM.zip beside
        // the root is gone, and progress ends at 100%.
        assertEquals("1", installedVersion());
        assertTrue(new File(DownloadActivity.mRootPath + "Resources/placeholder.txt").isFile());
        assertFalse(new File(DownloadActivity.mRootPath + "../FNM.zip").exists());
        assertEquals("安装中...  100% ", activity.notify.getText().toString());
        // No game starts before a login arrives.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A login after the install starts demo and finishes this activity.
        Ssjjsy.getInstance().authorizeListener.onComplete(login("1001"));
        assertEquals(demo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("1.0.0", Cocos2dxHelper.version);
        controller.pause().stop().destroy();
        // The wake lock taken at launch is released by the end of the lifecycle.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Job 6 when the SDK already holds the login: the install still runs, then the game starts.
    @Test
    public void alreadyLoggedInStillInstallsThenStartsGame() throws Exception {
        AppRun.mountStorage(0);
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        // The launch ran with no space, so its install stopped. With room given and the SDK
        // already logged in, the login button must restart the install, which ends by starting the
        // game.
        AppRun.mountStorage(100000);
        Ssjjsy.getInstance().loggedIn = true;
        activity.findViewById(R.id.loginbutton).performClick();
        AppRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("1", installedVersion());
    }

    // Job 5 while the install thread runs: login asked again starts no second install.
    @Test
    public void loginAskedAgainDuringInstallStartsNoSecondInstall() throws Exception {
        AppRun.mountStorage(100000);
        // The test thread is the main looper's thread, and Java monitors are reentrant, so the
        // test can still post while other threads block on this lock.
        synchronized (Looper.getMainLooper().getQueue()) { // holds the install thread at its first message
            Robolectric.setupActivity(DownloadActivity.class);
            Ssjjsy.getInstance().authorizeListener.onCancel();
            // Polls up to 50 times, 20 ms apart (about one second), for a second install thread.
            // The assertion then requires exactly one.
            for (int i = 0; i < 50 && installThreads() < 2; i++) {
                Thread.sleep(20);
            }
            assertEquals(1, installThreads());
        }
        // Leaving the block releases the held thread. Waiting for zero keeps it from running on
        // into the next test.
        AppRun.idleUntil(() -> installThreads() == 0);
    }

    /**
     * Counts live threads with a run frame in a nested or anonymous class of DownloadActivity,
     * taken as the number of install threads.
     */
    private static long installThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().startsWith(DownloadActivity.class.getName() + "$") && frame.getMethodName().equals("run"))).count();
    }

    // Job 5's rules: an older local version is extracted again; an entry outside the folder is refused.
    @Test
    public void olderLocalVersionReinstallsAndEscapingEntryIsRefused() throws Exception {
        AppRun.mountStorage(100000);
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        AppRun.idleUntil(() -> "正在加载帐号信息...".equals(activity.notify1.getText().toString()));

        // Version 0 is below the bundled 1, so check_update_start must extract again, which shows
        // when the file reads 1.
        Files.write(new File(DownloadActivity.mRootPath + "Resources/Version").toPath(), "0\n".getBytes());
        activity.check_update_start();
        AppRun.idleUntil(() -> {
            try {
                return "1".equals(installedVersion());
            } catch (Exception e) {
                return false;
            }
        });

        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry resolves outside the target folder. Unzip must throw ZipException and
            // write nothing beside that folder.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes());
        }
        assertThrows(ZipException.class, () -> activity.Unzip(zip, new File(dir, "inside").getPath() + "/"));
        assertFalse(new File(dir, "outside.txt").exists());
    }

    // Job 7, and job 6 with login before the install.
    @Test
    public void deleteResourcesThenReinstall() throws Exception {
        AppRun.mountStorage(0);
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        Ssjjsy.getInstance().authorizeListener.onComplete(login("1001"));
        // With no room the install is stopped, so even a successful login starts no game yet.
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppRun.mountStorage(100000);
        File root = new File(DownloadActivity.mRootPath);
        // With no root in place, confirming the delete reports the failure message and still
        // announces a reinstall.
        root.delete();
        activity.findViewById(R.id.deletebutton).performClick();
        assertEquals("确认删除资源吗？", latestDialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("删除失败或资源文件不存在,即将进入重新安装", latestDialogMessage());

        // A root holding a file is removed as a whole tree once confirmed, and success is
        // reported.
        root.mkdirs();
        new File(root, "old.txt").createNewFile();
        activity.findViewById(R.id.deletebutton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(root.exists());
        assertEquals("已成功清除现有资源,即将进入重新安装", latestDialogMessage());
        // The result dialog's neutral button starts the reinstall. Login already happened, so the
        // game starts when the install finishes.
        press(AlertDialog.BUTTON_NEUTRAL);
        AppRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("1", installedVersion());
        assertEquals(demo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
