/*
 * Runs the launch screen that gets the game ready before its main activity starts. It checks the
 * network, asks the login SDK about an app update, logs the player in, and makes sure the bundled
 * resource zip is unpacked to external storage. The game starts once both conditions in mFinish
 * are met: index 0 when resources are current and index 1 when login succeeds. Copying and
 * extraction run on a worker thread that reaches the UI only through messages to downloadhandler.
 * Message 3 then reruns check_update_start, which finds the freshly written Version file and marks
 * resources ready.
 */
package org.cocos2dx.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.djt.sy4399.R;
import com.ssjjsy.net.DialogError;
import com.ssjjsy.net.Ssjjsy;
import com.ssjjsy.net.SsjjsyDialogListener;
import com.ssjjsy.net.SsjjsyException;
import com.ssjjsy.net.SsjjsyVersionUpdateListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxHelper;

public class DownloadActivity extends Activity {
    public TextView downloadText;

    ProgressBar pb;

    TextView notify;

    public static Boolean firstInstallition = true;

	private ImageButton loginButton;
	private ImageButton deleteButton;
	private ProgressBar deleteProgressBar;
    /**
     * Holds the Resources/Version entry during Unzip so it can be written after every other entry;
     * set back to null once written.
     */
    private ZipEntry versionEntry = null;

    public TextView notify1;

	public static TextView tv;

    /**
     * Number of file entries Unzip has written so far; each progress message carries this running
     * total in arg1.
     */
    int downLoadFileSize;

    String fileNa;

    String fileEx;

    String[] Versions;

    String filename;

    private String mResNameFile = "FNM.zip";  //资源包名

    private String mLocalFilePath = SDPATH + "/" + mResNameFile;

    private String mVersionFile = "Version"; //版本管理文件名

    public String mPingtai = "TW";  //渠道标识

    public String mPversion = "";  //应用版本号

    /**
     * Set to 2 by copyFileToSDcard and to 1 by Unzip; downloadhandler reads it to pick the status
     * text.
     */
    private int downtype = 0; //0为下载  1为解压  2为复制

    private Dialog mShowDialog;  // 提示对话框

    private APNUtil mAPNUtil; // 网络类型监视

    private PowerManager.WakeLock mWakeLock;

    public static TelephonyManager mTelephonyManager;

    /**
     * During extraction this is reset after every progress message, because arg1 is already a
     * running total rather than a step.
     */
    long mCurSizeCount = 0;  //当前解压或复制或下载的文件个数
    long mCurSpeedCount = 0;

    boolean mIsReg = false; // 是否注册广播接收了.true为已注册
    int mCount = 0;
    int mCur = 0;
    int mCurPatch = 0;


    /**
     * Index 0 is set by jumptomain(0) when local resources are at least the bundled version; index
     * 1 is set by jumptomain(1) after login. The two can arrive in either order.
     */
    int[] mFinish = {0, 0};// 数值中0未完成，1为完成


    /**
     * Entry count of the zip being extracted, as given by ZipFile.size; it is the progress bar
     * maximum and the divisor for percentages.
     */
    static int mfileSize;

    public static String TAG = "Hi";

    public static String channelId = "";  //渠道编号

    private String versionFileName = null;  // 版本文件路径
    private Thread mInstallThread;  // 复制并解压资源的线程
    /**
     * Runs on the main thread, so the worker thread in ApkToSdcard changes views only by sending
     * numbered messages here. 0 sets the bar maximum, 1 reports progress, 3 reruns the version
     * check, 4 records resources ready, and 5 to 7 switch the status views.
     */
    private Handler downloadhandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        if (downtype == 2) {
                            tv.setText("正在复制资源");
                        }
                        pb.setMax(mfileSize);
                        break;
                    case 1:
                        // arg1 is the cumulative count from Unzip, not an increment.
                        int curSize = msg.arg1;// 已解压的文件个数
                        mCurSizeCount += curSize;
                        pb.setProgress((int) mCurSizeCount);

                        // Example: with mfileSize 200 and arg1 50, mCurSizeCount becomes 50,
                        // giving 25 percent.
                        int result = (int) (mCurSizeCount * 100 / mfileSize);

                        String type = "检测更新...  ";
                        switch (downtype) {
                            case 1:
                                type = "安装中...  ";
                                notify.setText(type + result + "% ");
                                // Cleared after computing the percent so the next cumulative arg1
                                // is not added on top of this one.
                                mCurSizeCount = 0;
                                pb.setVisibility(View.VISIBLE);
                                downloadText.setText("正在解压资源，此过程不产生流量");
                                break;
                            case 2:
                                type = "正在安装...   ";
                                notify.setText(type + result + "% ");
                                pb.setVisibility(View.VISIBLE);
                                downloadText.setText("正在解压资源，此过程不产生流量");
                                break;
                            default:
                                notify.setText(type + result + "% ");
                                break;
                        }

                        break;
                    // Sent by Unzip after the zip is closed and deleted; the rerun check now reads
                    // the new Version file and can call jumptomain(0).
                    case 3:

                        check_update_start();
                        break;
                    case 4:
                        jumptomain(0);
                        break;
                    case 5:
                        notify1.setVisibility(View.INVISIBLE);
                        pb.setVisibility(View.VISIBLE);
                        downloadText.setText("正在解压资源，此过程不产生流量");
                        break;
                    case 6:
                        notify1.setVisibility(View.INVISIBLE);
                        downloadText.setText("正在连接服务器...");
                        pb.setVisibility(View.INVISIBLE);
                        break;
                    case 7:
                        notify1.setText("检测游戏信息...");
                        pb.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Acquires a bright-screen wake lock so the device stays awake during the long copy and
     * extraction. onDestroy releases it.
     */
    @SuppressLint("Wakelock")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_download);

        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Reports step 101 before the SDK is initialised; later steps send 201 and 202 from
        // jumptomain.
        Config.SendLoginData("101","");
        // Must run before any Ssjjsy.getInstance call, which check_network reaches through
        // check_update_sdk at the end of this method.
        Ssjjsy.init(this, Config.CLIENT_ID, Config.CLIENT_KEY);
        // 保持屏幕不锁屏
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");
        mWakeLock.acquire();

        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // The app's versionName becomes mPversion, passed to setPlayerID at login and to
            // setVersion before the game starts.
            mPversion = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        downloadText = findViewById(R.id.down_text);
        pb = findViewById(R.id.down_pb);
        notify = findViewById(R.id.notify);
        tv = findViewById(R.id.tv);
		deleteProgressBar = findViewById(R.id.progressBar1);
		deleteProgressBar.setVisibility(View.INVISIBLE);
        findViewById(R.id.image_logo).setVisibility(View.INVISIBLE);

        this.mShowDialog = null;
        this.mAPNUtil = new APNUtil();
        this.mAPNUtil.setActivity(this);
        notify1 = findViewById(R.id.notify1);

		// 联运SDK
		loginButton = findViewById(R.id.loginbutton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SsjjsyLogin();
			}
		});
		// Both buttons start hidden; the delete path in deletealert is reachable only if another
		// path shows deleteButton.
		loginButton.setVisibility(View.INVISIBLE);
		
		deleteButton = findViewById(R.id.deletebutton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletealert();
			}
		});
		deleteButton.setVisibility(View.INVISIBLE);

        // Starts the whole chain: network check, SDK update check, login and resource install all
        // follow from here.
        check_network();
        // Queued now but handled only after onCreate returns, since the handler runs on this same
        // thread.
        downloadhandler.sendEmptyMessage(7);

        Intent intent = new Intent(getApplicationContext(), MyService.class);
        //判断服务是否运行
        boolean isServiceRunning = false;
        // Scans running services for that class name and starts MyService with a bundle holding
        // key -10 only when no match is found.
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        	if ("org.cocos2dx.demo.onRunningReceiver".equals(service.service.getClassName())) {
        		isServiceRunning = true;
			}
		}
        if(!isServiceRunning){
        	Bundle _bundle = new Bundle();
            _bundle.putInt("key", -10);
            intent.putExtra("bundle", _bundle);
            getApplicationContext().startService(intent);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing a wake lock that is no longer held throws, so the isHeld check guards the
        // release.
        if (mWakeLock.isHeld()) mWakeLock.release();
    }

    // 检查网络状态
    public void check_network() {
        // Offline: shows a dialog and listens for connectivity broadcasts through mAPNUtil.
        // Online: dismisses any earlier dialog, drops the listener and moves on to the SDK update
        // check.
        boolean net = APNUtil.isNetworkAvailable(this);//判斷當前網絡狀態
        if (!net) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage("连接失败，请设置网络后重试");
            ab.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    System.exit(0);
                }
            });
            // Registered before the dialog is shown so a connectivity change while it is open
            // still reaches mAPNUtil.
            this.regReceiver();
            mShowDialog = ab.show();
        } else {
            if (this.mShowDialog != null) {
                this.mShowDialog.dismiss();
            }
            // 注销广播
            if (this.mIsReg) {
                this.unregReceiver();
                this.mIsReg = false;
            }
            this.check_update_sdk();
        }
    }

    // 注册网络状态监听广播
    private void regReceiver() {
        // Set first so check_network and unregReceiver know a receiver exists to remove.
        this.mIsReg = true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(this.mAPNUtil, mFilter);
    }

    // 注销广播
    public void unregReceiver() {
        // Guarded because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (this.mIsReg) {
            unregisterReceiver(this.mAPNUtil);
        }
    }

    // SDK版本检测更新
    private void check_update_sdk() {
        Ssjjsy.getInstance().activityOpenLog(this);
        // The result arrives later through VersionUpdateListener, which either exits, retries this
        // call or goes on to login.
        Ssjjsy.getInstance().versionUpdate(this, new VersionUpdateListener());
    }

    // 版本更新监听
    class VersionUpdateListener implements SsjjsyVersionUpdateListener {
        @Override
        public void onCheckVersionFailure() {
            Log.i(TAG, "VersionUpdateListener--------->onCheckVersionFailure");
            SsjjsyLogin();

        }

        @Override
        public void onSsjjsyException(SsjjsyException e) {
            // Retries the update check at once, with no delay or retry count.
            check_update_sdk();
        }

        @Override
        public void onCancelNormalUpdate() {
            Log.i(TAG, "VersionUpdateListener--------->onCancelNormalUpdate");
            SsjjsyLogin();

        }

        @Override
        public void onCancelForceUpdate() {
            Log.i(TAG, "VersionUpdateListener--------->onCancelForceUpdate");
            // Declining a forced update ends the process.
            System.exit(0);
        }

        @Override
        public void onForceUpdateLoading() {
        }

        @Override
        public void onNormalUpdateLoading() {
        }

        @Override
        public void onNotNewVersion() {
            Log.i(TAG, "VersionUpdateListener--------->onNotNewVersion");
            downloadhandler.sendEmptyMessage(6);
            SsjjsyLogin();
        }

        @Override
        public void onNotSDCard() {
        }

        @Override
        public void onNetWorkError() {
            check_update_sdk();
        }
    }

    /**
     * Creates mRootPath if needed, then compares the integer on the first line of the local
     * Resources/Version with the first line of the bundled Version asset. Resources are installed
     * from assets when the local file is missing, empty or older; otherwise jumptomain(0) records
     * them as ready.
     */
    public void check_update_start() {

        // 创建本地文件夹
        File rootpath = new File(mRootPath);
        if (!rootpath.exists() || !rootpath.isDirectory()) {
            rootpath.mkdir();
        }
        // 检查本地版本管理文件
        String versionPath = mRootPath + "Resources/Version";

        File versionfile = new File(versionPath);

        InputStream apkres = null;
        InputStream apkver = null;

        // Turns false if either asset, the zip or the Version file, cannot be opened; then nothing
        // is installed from here.
        Boolean hasRes = true;

        // 读取APK版本管理文件
        try {
            apkres = getResources().getAssets().open(mResNameFile);
            apkver = getResources().getAssets().open(mVersionFile);
        } catch (IOException e1) {
            hasRes = false;//没有资源文件
        }

        // 查到本地有没有版本管理文件   
        if (!versionfile.exists() || versionfile.length() == 0) {
            if (hasRes) {
                this.ApkToSdcard(apkres);//复制assets中资源到sdcard 并且解压
            }
        } else {
            BufferedReader buffer;

            try {
                buffer = new BufferedReader(new FileReader(versionfile));
                Integer LocalVersion = Integer.parseInt(buffer.readLine());
                buffer.close();
                //读取资源包中的version文件
                InputStreamReader read = new InputStreamReader(apkver);
                BufferedReader buffer2 = new BufferedReader(read);
                Integer ApkVersion = Integer.parseInt(buffer2.readLine());

                // The optional second line of the bundled Version file replaces the default mType
                // when it is not empty.
                String type = buffer2.readLine();
                if (type != null && !type.equals("")) {
                    mType = type;
                }

                // Example: local 5 and bundled 5 goes straight on; local 4 and bundled 5
                // reinstalls from the bundled zip.
                if (LocalVersion != null && ApkVersion != null && LocalVersion >= ApkVersion) {
                    // 直接进入游戏
                    downloadhandler.sendEmptyMessage(6);
                    jumptomain(0);
                } else if (LocalVersion != null && ApkVersion != null && LocalVersion < ApkVersion) {
                    if (hasRes) {
                        Log.i(TAG, "版本更新");
                        ApkToSdcard(apkres);
                    }

                } else {
                    // 直接复制。
                    if (hasRes) {
                        ApkToSdcard(apkres);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the bundled zip to external storage and extracts it on a worker thread. The UI hears
     * of progress only through downloadhandler. While that thread runs, a further call does nothing.
     */
    private void ApkToSdcard(InputStream apkfile) {
        // Keeps a second call from starting another copy while extraction is still running; this
        // method is reached from both login and message 3.
        if (mInstallThread != null && mInstallThread.isAlive()) return;
        Log.i(TAG, "ApkToSdcard");
        File targetFile = new File(this.mLocalFilePath);
        // 如果已经存在则先删除。
        if (targetFile.exists())
            targetFile.delete();

        try {
            // available() on the asset stream is taken as the zip size for the space check.
            final int filesize = apkfile.available();
            File path = new File(SDPATH);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long availableSize = availableBlocks * blockSize;
            // Asks for room for the copy plus its extracted files. Example: a 100 MB zip needs at
            // least 250 MB free, otherwise a dialog reports about 250M and its button exits the
            // app.
            if (availableSize < (filesize * 2.5)) {
                AlertDialog.Builder alertab = new AlertDialog.Builder(this);
                long size = (long) (filesize * 2.5 / 1024 / 1024);
                alertab.setMessage("空间不足，大约需要临时空间  " + size + "M");
                alertab.setNeutralButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        System.exit(0);
                    }
                });
                alertab.show();
                return;
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            targetFile.createNewFile();
            // Copy then extract, in that order, since Unzip reads the copied file on disk. On a
            // ZipException or IOException the trace is logged and message 3 is not sent.
            mInstallThread = new Thread() {
                public void run() {
                    try {
                        downloadhandler.sendEmptyMessage(5);
                        copyFileToSDcard(apkfile, targetFile);
                        Unzip(targetFile, mRootPath);

                    } catch (ZipException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.i("debug", "e===============================" + e);
                        e.printStackTrace();
                    }
                }
            };
            mInstallThread.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Static initialisers run at class load, before any instance field initialiser, so
     * mLocalFilePath can use this value.
     */
    private static String SDPATH = getSDcardPath();

    public static String mRootPath = SDPATH + "/.FNM/";

    // 获取SD卡路径
    public static String getSDcardPath() {
        File sdDir = null;
        // Uses external storage when it is mounted, otherwise the download cache directory.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        Log.d("1111", "已经开始 获取sdcard路径");
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
            return sdDir.getAbsolutePath();
        } else {
            sdDir = Environment.getDownloadCacheDirectory();
            return sdDir.getAbsolutePath();
        }
    }
    
    // SD卡文件复制，sourceFileStream为源文件流 targetFile为目标文件
    public void copyFileToSDcard(InputStream sourceFileStream, File targetFile) throws IOException {
        Log.i(TAG, "copyFileToSDcard");
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        // Switches the handler's status text to copy mode before any bytes move.
        downtype = 2;
        try {
            inBuff = new BufferedInputStream(sourceFileStream);
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

            // Copies in 50 KB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] b = new byte[1024 * 50];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            outBuff.flush();
        } finally {
            if (inBuff != null) {
                inBuff.close();
            }
            if (outBuff != null) {
                outBuff.close();
            }
        }
    }

    /**
     * Default type, replaced in check_update_start by the second line of the bundled Version file.
     */
    static String mType = "clientdebug";
    static String mVersion = "20130130";

    /**
     * Receives the login result. A non-empty suid is stored in Config and passed to the game,
     * which completes the login half of mFinish. An empty suid, an error, a cancel or an exception
     * opens the login again.
     */
    private SsjjsyDialogListener listener = new SsjjsyDialogListener() {
        public void onComplete(Bundle values) {
            String username = values.getString("username");
            String suid = values.getString("suid");
            String targetServerId = values.getString("targetServerId");

            if (suid != null && !suid.equals("")) {
                String tmDevice = "" + Config.getIMEI();
                Config.SUID = suid;
                Config.SERVERID = targetServerId;

                // The player id is Config.PLATFORM followed by suid; the device id is the IMEI
                // turned into a string.
                Cocos2dxHelper.setPlayerID(Config.PLATFORM + suid, username, tmDevice, mPversion);

                Log.d("GameDebug", "suid = " + suid + "  username = " + username);
                Log.d("GameDebug", "targetServerId = " + targetServerId + "  version = " + mPversion);
                jumptomain(1);
                loginButton.setVisibility(View.INVISIBLE);
            } else {
                SsjjsyLogin();
            }
        }

        public void onError(DialogError e) {
            Toast.makeText(getApplicationContext(), "Auth errors : " + e.getMessage(), Toast.LENGTH_LONG).show();
            // 此处进行重新呼起登录
            SsjjsyLogin();
        }

        public void onCancel() {
            Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
            // 此处进行重新呼起登录
            SsjjsyLogin();
        }

        public void onSsjjsyException(SsjjsyException e) {
            Toast.makeText(getApplicationContext(), "Auth exceptions : " + e.getMessage(), Toast.LENGTH_LONG).show();
            // 此处进行重新呼起登录
            SsjjsyLogin();
        }
    };
    
    /**
     * Records one half of startup as done and reports it, then starts demo only when both entries
     * of mFinish are 1. The first call returns early; the second finishes this activity and opens
     * the game.
     */
    private void jumptomain(int type) {
        mFinish[type] = 1;

        if (type == 1) {
            notify1.setText("正在校验本地文件...");
            Config.SendLoginData("202",Config.PLATFORM+Config.SUID);
        } else {
            notify1.setText("正在加载帐号信息...");
            Config.SendLoginData("201","");
        }

        // Any entry still 0 means the other half has not finished yet.
        for (int i : mFinish) {
            if (i == 0) {
                return;
            }
        }

        Cocos2dxHelper.setVersion(mPversion);

        Intent intent = new Intent(this, demo.class);
        this.finish();
        startActivity(intent);
    }

    /**
     * 解压zip格式文件到指定目录
     *
     * @param zipFile    待解压的zip文件
     * @param folderPath 解压之后存放目录
     * @throws ZipException
     * @throws IOException
     */
    public int Unzip(File zipFile, String folderPath) throws ZipException, IOException {
        // Writes every entry of zipFile under folderPath and sends a progress message per file.
        // Resources/Version is written last, then the zip is deleted and message 3 is sent.
        ZipFile zfile = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> zList = zfile.entries();

        ZipEntry ze = null;
        byte[] buf = new byte[4096];
        downtype = 1;


        // Sent as message 0 before any entry so the progress bar maximum is set before the first
        // progress update arrives.
        mfileSize = zfile.size();
        downLoadFileSize = 0;
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = mfileSize;
        downloadhandler.sendMessage(msg);

        while (zList.hasMoreElements()) {


            ze = zList.nextElement();
            // Checks each raw entry name first, so a name such as ../x throws before any directory
            // or file is made.
            ensureInsideFolder(folderPath, new File(folderPath, ze.getName()));
            if (ze.isDirectory()) {
                Log.d("upZipFile", "isDirectory---------------ze.getName() = " + ze.getName());
                String dirstr = folderPath + ze.getName();
                dirstr.trim();
                // Takes the name's bytes as ISO-8859-1 and decodes them as GB2312, so Chinese
                // names in the zip become readable; the result is checked again in the next step.
                String dirstr1 = new String(dirstr.getBytes("8859_1"), "GB2312");
                Log.d("upZipFile", "str = " + dirstr1);
                File f = new File(dirstr1);
                ensureInsideFolder(folderPath, f);
                f.mkdir();
                continue;
            }
            Log.d("upZipFile", "ze.getName() = " + ze.getName());

            // The version entry is only remembered here; writing it last means an interrupted
            // extraction leaves the old or missing Version file, so the next check reinstalls.
            if (ze.getName().equals("Resources/Version")) {
                versionEntry = ze;
                versionFileName = folderPath + ze.getName();
            } else {
                File outFile = getRealFileName(folderPath, ze.getName());
                ensureInsideFolder(folderPath, outFile);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
                InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
                int readLen = 0;
                while ((readLen = is.read(buf, 0, 4096)) != -1) {
                    os.write(buf, 0, readLen);
                }
                os.flush();
                // Only file entries are counted, and the running total goes in arg1 for the
                // handler.
                downLoadFileSize += 1;
                Message msg2 = Message.obtain();
                msg2.what = 1;
                msg2.arg1 = downLoadFileSize;
                downloadhandler.sendMessage(msg2);
                is.close();
                os.close();
            }
        }
        /*********** version文件放在最后写入************/
        if (versionEntry != null) {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(getRealFileName(folderPath, versionEntry.getName())));
            InputStream is = new BufferedInputStream(zfile.getInputStream(versionEntry));
            int readLen = 0;
            while ((readLen = is.read(buf, 0, 4096)) != -1) {
                os.write(buf, 0, readLen);
            }
            downLoadFileSize += 1;
            Message msg2 = Message.obtain();
            msg2.what = 1;
            msg2.arg1 = downLoadFileSize;
            downloadhandler.sendMessage(msg2);
            is.close();
            os.close();
            versionEntry = null;
        }
        zfile.close();
        Log.d("upZipFile", "finishssssssssssssssssssss");
        // The copied zip is temporary and is removed after extraction to free the space the check
        // in ApkToSdcard reserved for it.
        if( zipFile.exists()) zipFile.delete(); 
        // Lets the main thread rerun check_update_start, which now finds the new Version file.
        downloadhandler.sendEmptyMessage(3);


        return 0;
    }

    /**
     * Throws ZipException unless target resolves, after canonicalisation, to folderPath itself or
     * somewhere below it.
     */
    private static void ensureInsideFolder(String folderPath, File target) throws IOException {
        String base = new File(folderPath).getCanonicalPath();
        String path = target.getCanonicalPath();
        // A separator is appended to the base so that, with base /sd/.FNM, a path such as
        // /sd/.FNMx is rejected as well as /sd/x.
        if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new ZipException("Zip entry outside target folder: " + target.getPath());
        }
    }

    /**
     * 给定根目录，返回一个相对路径所对应的实际文件名.
     *
     * @param baseDir     指定根目录
     * @param absFileName 相对路径名，来自于ZipEntry中的name
     * @return java.io.File 实际的文件
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        // Example: "a/b/c.png" builds baseDir/a/b, creates it if missing and returns
        // baseDir/a/b/c.png; each segment gets the same GB2312 re-decoding as directory entries.
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        String substr = null;
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                substr = dirs[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, substr);
            }
            if (!ret.exists())
                ret.mkdirs();
            substr = dirs[dirs.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret = new File(ret, substr);

        } else {
            // A name without "/" is used as given, without re-decoding.
            ret = new File(ret, absFileName);
        }
        return ret;
    }


    static {
        // Loads the native game library when the class loads, before any instance exists.
        System.loadLibrary("game");
    }


    /*****************SSJJSY  联运SDK  专属区******************************/
    /**
     * 登录
     */
    private void SsjjsyLogin() {
        // When not logged in, opens the SDK login dialog, whose result goes to listener. If a
        // session already exists, it marks login done directly. Both branches also run the
        // resource check, so install and login proceed side by side.
        if (!Ssjjsy.getInstance().isLogin()) {
            Ssjjsy.getInstance().authorize(this, listener);
            Ssjjsy.getInstance().activityBeforeLoginLog(this);
            Log.i(TAG, "SsjjsyLogin------1");
            check_update_start();
        } else {
            Log.i(TAG, "SsjjsyLogin------2");
            Toast.makeText(getApplicationContext(), "您已登录！", Toast.LENGTH_SHORT).show();
            check_update_start();
            jumptomain(1);
        }
    }

    /**
     * Asks for confirmation, then deletes mRootPath on the UI thread and reports the outcome
     * through showResult.
     */
    public void deletealert() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage("确认删除资源吗？");
		bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteProgressBar.setVisibility(View.VISIBLE);
				File filepath = new File(mRootPath);
				boolean flag = false;
				if (filepath.exists()) {
					if (filepath.isFile()) {
						flag = deleteFile(filepath.getPath());
					} else {
						flag = deleteDirectory(filepath.getPath());
					}
				}
				deleteProgressBar.setVisibility(View.INVISIBLE);
				if (flag) {
					showResult(1);
				} else {
					showResult(0);
				}
			}
		});
		bld.setNegativeButton("CANCEL", null);
		Log.d("delete resources", "Showing alert dialog: delete resource");
		bld.create().show();
    }   

	/**
	 * The dialog cannot be cancelled, so its single button is the only way forward; it reruns
	 * check_update_start, which reinstalls since the Version file is gone.
	 */
	public void showResult(int i) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		if (i == 1) {
			ab.setMessage("已成功清除现有资源,即将进入重新安装");
		} else {
			ab.setMessage("删除失败或资源文件不存在,即将进入重新安装");
		}

		ab.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				check_update_start();
			}
		});
		ab.setCancelable(false);
		ab.show();
	}

	// 删除文件夹  递归
	public boolean deleteDirectory(String sPath) {
		boolean flag = false;
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符  
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出  
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		flag = true;
		// 删除文件夹下的所有文件(包括子目录)  
		File[] files = dirFile.listFiles();
		// listFiles is taken after the existence and directory checks, when it is expected to
		// return an array.
		for (int i = 0; i < files.length; i++) {
			// 删除子文件  
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
			// 删除子目录  
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录  
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	// 删除文件
	@Override
	public boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除  
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

}
