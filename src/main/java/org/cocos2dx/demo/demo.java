/*
 * The game's main activity: it loads the native "game" library, keeps the screen bright while in
 * the foreground, and links native code to Android dialogs and the payment and account SDK. Native
 * code calls the static JNI methods from any thread, and each packs its arguments into a Message
 * for mMainThreadhandler, which acts on msg.what on the main thread. The handler, connectivity
 * manager and preferences are static and set in onCreate, so native code must not call in before
 * then. onGetNetMode and checkSDSizeJNI answer directly on the calling thread, and each lifecycle
 * callback is also forwarded to the Plugin singleton.
 */
package org.cocos2dx.demo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.djt.sy4399.R;
import com.ssjjsy.net.Plugin;
import com.ssjjsy.net.Ssjjsy;
import com.ssjjsy.net.SsjjsyPluginListener;
import com.ssjjsy.sdk.SdkListener;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class demo extends Cocos2dxActivity{
	
	private static final String TAG = demo.class.getSimpleName();

    public static String[] time_arrs=new String[0];
    private PowerManager.WakeLock mWakeLock;
    public ProgressDialog progbar;
    public static Handler mMainThreadhandler;
    public static ConnectivityManager mConnMgr;
    public static SharedPreferences setting;
    public static SharedPreferences.Editor editor;

    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Config.SendLoginData("301", Config.PLATFORM+Config.SUID);
    	
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"BackLight");
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
    	
    	mConnMgr=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        setting = getContext().getSharedPreferences("notify",MODE_APPEND);
		editor=setting.edit();
		
		progbar =new ProgressDialog(this);
    	progbar.setMessage("请稍候...");
    	progbar.setCancelable(false); 
    	
    	// Created with no Looper argument inside onCreate, so it is bound to the main thread, and
    	// every UI and SDK call below runs there whatever thread posted the message.
    	mMainThreadhandler=new Handler(){
    		@Override
    		public void handleMessage(Message msg)
    		{
    			if(!Thread.currentThread().isInterrupted()){
    			switch(msg.what)
    			{
	    			case 1://显示或者隐藏ProgressDialog
	    				// The encoding is inverted: onProgressShow sends arg1 0 to show and 1 to
	    				// hide.
	    				if(msg.arg1==0){
	    					showProgress(true);
	    				}else{
	    					showProgress(false);
	    				}
	    				break;
	    			case 2://充值
	    				onPayForGame(msg.arg1,msg.arg2);
	    				break;
	    			case 3://注销登录
	    				Ssjjsy.getInstance().cleanLocalData(demo.this);
	    				jumpToLogin();
	    				break;
	    			case 4://个人中心
	    				onPersonalCenter();
	    				break;
	    			case 5://设置服务器id
	    				String serverId=Integer.toString(msg.arg1);
	    				// Config.SERVERID is assigned before initSdk runs, because initSdk passes
	    				// that field to the SDK again.
	    				Config.SERVERID=serverId;
	    				Ssjjsy.getInstance().setServerId(serverId);
	    				Ssjjsy.getInstance().loginServerLog(demo.this);
	    				initSdk();
	    				break;
	    			case 6://检查网络连接
	    				onCheckNetwork();
	    				break;
	    			case 7:
	    				onBackDialog((String)msg.obj);
	    				break;
	    			}
    			}
    		}
    	};

    }
	

	static {
        System.loadLibrary("game");  
    };
	
    /**
     * Returns the total size of external storage in MiB, or -1 when it is not mounted. For
     * example, 4096-byte blocks times 1,000,000 blocks divided by 1024 twice gives 3906.
     */
    public static long checkSDSizeJNI(){
    	long nTotalBlocks=-1;
    	long nAvailaBlock;
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
    		File pathFile= Environment.getExternalStorageDirectory();
    		android.os.StatFs statfs=new android.os.StatFs(pathFile.getPath());
    		
    		long nBlocSize=statfs.getBlockSize();
    		nTotalBlocks=statfs.getBlockCount();
    		nTotalBlocks=nBlocSize*nTotalBlocks/1024/1024;
    		nAvailaBlock=statfs.getAvailableBlocks();
    		nAvailaBlock=nBlocSize*nAvailaBlock/1024/1024;
    		nAvailaBlock=statfs.getFreeBlocks();
    		nAvailaBlock=nBlocSize*nAvailaBlock/1024/1024;
    	}
    	return nTotalBlocks;
    }
    
    private void showProgress(boolean isshow){
		if(isshow){
			if(!progbar.isShowing()) progbar.show();
		}else{
			progbar.dismiss();
		}
	}
    
    /**
     * Clears the SDK's local account data first (message 3), then replaces this activity with
     * DownloadActivity.
     */
    private void jumpToLogin(){
    	Intent intent=new Intent(demo.this,DownloadActivity.class);
		finish();
		startActivity(intent);
    }
    
    private void onPayForGame(final int serverid,final int paycount){
		Log.d("payinfo", "serverid = "+serverid+",paycount = "+paycount);
		Ssjjsy.getInstance().setServerId(Integer.toString(serverid));
		// The server id is set on the SDK before excharge, so the charge is made against the
		// server the native side named.
		Ssjjsy.getInstance().excharge(demo.this, paycount, "JNIPayForGame");
    }
    
    private void onPersonalCenter(){    	
		Ssjjsy.getInstance().loginGameCenter(demo.this);  //调用接口
    }
    
  //检测是否有可用的网络
    private void onCheckNetwork(){
    	if(APNUtil.isNetworkAvailable(this)){
    		//如果有网络，则不做操作
    	}else{
    		jumptodownactivity();
    	}
    }
    
    private static native boolean nativeScreenShot(String saveName, int startX, int startY, int width, int height);
    
	/**
	 * Screenshot requests from the SDK are queued on the GL thread, where the native capture must
	 * run. The method returns false at once, and the real result reaches the SDK later through
	 * Plugin.postResult.
	 */
	private SdkListener mSdkListener = new SdkListener() {
		@Override
		public boolean onScreenShot(final String saveName, final int startX,
									final int startY, final int width, final int height) {
			Log.i(TAG, "mSdkListener.onScreenShot()");
			
			// The Thread object is never started; runOnGLThread only calls its run method as a
			// Runnable.
			demo.this.runOnGLThread(new Thread() {
				public void run(){
					boolean isSuccessed  = nativeScreenShot(saveName, startX, startY, width, height);
					Log.i(TAG, "Plugin.getInstance().postResult(), " + isSuccessed);
					Plugin.getInstance().postResult(isSuccessed, saveName);
				};
			});

			return false;
		}
	};
    
    /**
     * Confirm ends the whole process with System.exit(0), while cancel only closes the dialog.
     */
    public void onBackDialog(final String message){
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setMessage(message);
    	builder.setTitle("点将台");
    	builder.setIcon(R.drawable.icon);
    	builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		});
    	builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	builder.create().show();   	
    }
    

	void initSdk() {
		Ssjjsy.getInstance().setServerId(Config.SERVERID);
		// The listener, set on the Plugin singleton, attaches the screenshot listener and shows
		// the plugin UI only once the SDK reports success.
		Ssjjsy.getInstance().setPluginListener(new SsjjsyPluginListener(){
			@Override
			public void onSuccess() {
				Log.i(TAG, "SsjjsyPluginListener.onSuccess()");
				Plugin.getInstance().setSdkListener(mSdkListener);
				Plugin.getInstance().show(demo.this);
			}
		});
    }
	
    /**
     * Like every static JNI entry point here, this only posts to the main-thread handler and
     * returns without waiting.
     */
    public static void onProgressShow(boolean bool){
    	Message msg=Message.obtain();
    	msg.what=1;
    	if(bool)
    	{
    		msg.arg1=0;
    	}else
    	{
    		msg.arg1=1;
    	}
    	mMainThreadhandler.sendMessage(msg);
    }
    
    public static void onPayForGameJNI(final int serverID, final int paycount){
    	Log.d("DEBUG_INFO", "catch JNI info serverID = "+serverID+" ; paycount = "+paycount);

    	Message msg=Message.obtain();
    	msg.what=2;
    	msg.arg1=serverID;
    	msg.arg2=paycount;
    	mMainThreadhandler.sendMessage(msg);
    	
    }
    
    public static void onLogoutJNI(){
    	Log.d("DEBUG_INFO", "catch JNI Logout");
    	mMainThreadhandler.sendEmptyMessage(3);
    }
    
    public static void onPersonalCenterJNI(){
    	Log.d("DEBUG_INFO", "catch JNI Personal Center");
    	mMainThreadhandler.sendEmptyMessage(4);
    }
    
    
    public static void onSetServerIDJNI(int serverid){
    	Log.d("DEBUG_INFO", "catch JNI set Server id = "+serverid);
    	Message msg=Message.obtain();
    	msg.what=5;
    	msg.arg1=serverid;
    	mMainThreadhandler.sendMessage(msg);
    }
    
    public static void onBackDialogJNI(String message){
    	Message msg=Message.obtain();
    	msg.what=7;
    	msg.obj=message;
    	mMainThreadhandler.sendMessage(msg);
    }

	public static void onPowerNotificationJNI(final int timestamp, final int key, final String beginTime, final int period, final String _appName){
		Intent intent = new Intent(getContext(), MyService.class);
		Bundle _bundle = new Bundle();
		// Integer.valueOf is only evaluated when key is 0, so beginTime must be numeric in that
		// case or a NumberFormatException escapes. A key of 0 with "79" starts the service, but
		// "80" does not.
		if ( key < 0 || key == 0 && Integer.valueOf(beginTime) >= 80 ) { //只有key大于0，或key为0且数值小于80时才启动服务
			return;
		}
		
		_bundle.putInt("key", key);
		_bundle.putInt("max_power", period);
		// The Bundle keys are built from the values. For key 2 and beginTime "12", this stores
		// "2key" → "12" and "12value" → _appName.
		_bundle.putString(key+"key", beginTime);
		_bundle.putString(beginTime+"value", _appName);
		intent.putExtra("bundle", _bundle);
		getContext().startService(intent);
	}
    
    public static int onGetNetMode() 
    {
		// Returns -1 for no active network or an unlisted type, 1 for mobile whose extra info is
		// "cmnet" in any case, 2 for other mobile, and 3 for Wi-Fi.
		int mode = -1;
		NetworkInfo networkinfo = mConnMgr.getActiveNetworkInfo();

		if (networkinfo != null) {
			int type = networkinfo.getType();
			System.out.println("networkInfo.getExtraInfo() is " + networkinfo.getExtraInfo());
			if (type == ConnectivityManager.TYPE_MOBILE) {
				String extraInfo = networkinfo.getExtraInfo();
				if (extraInfo != null && extraInfo.toLowerCase().equals("cmnet"))
					mode = 1;
				else
					mode = 2;
			} else if (type == ConnectivityManager.TYPE_WIFI)
				mode = 3;
		}
		return mode;
    }
	
	public static void onCheckNetworkJNI(){
		Log.d("DEBUG_INFO", "catch JNI check network");
		mMainThreadhandler.sendEmptyMessage(6);
    }
    
    
    private void jumptodownactivity(){
		Intent intent=new Intent(demo.this,DownloadActivity.class);
		finish();
		startActivity(intent);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		Plugin.getInstance().onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Plugin.getInstance().onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Plugin.getInstance().onStop();
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
		Plugin.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock is not reference counted, so this one release undoes the acquires of onCreate
        // and onResume.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
		Plugin.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
		Plugin.getInstance().onDestroy();
    }
}
