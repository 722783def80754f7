// Stand-in for the GCM client library's GCMBroadcastReceiver (not served by any registry here): passes
// the push service's intents on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// Unlike the library, this takes no wake lock.
		context.startService(serviceIntent);
	}
}
