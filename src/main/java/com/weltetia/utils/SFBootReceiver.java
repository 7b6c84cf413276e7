/*
 * A broadcast receiver whose handler does nothing with any intent it receives.
 */
package com.weltetia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SFBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
