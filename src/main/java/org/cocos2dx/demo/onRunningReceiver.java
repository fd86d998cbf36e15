/*
 * On any broadcast it is registered for, it starts MyService with a bundle whose key is -10, a
 * value the JNI path never sends, since it returns for any negative key.
 */
package org.cocos2dx.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class onRunningReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent _intent) {
		Intent intent = new Intent(context, MyService.class);
		Bundle _bundle = new Bundle();
		_bundle.putInt("key", -10);
		intent.putExtra("bundle", _bundle);
		context.startService(intent);
		System.out.println("开机自动服务自动启动...");
	}

}
