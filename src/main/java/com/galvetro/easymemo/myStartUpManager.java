/*
 * On any broadcast, hands the context to ThemeApplier.scheduleAlarms; the intent itself is
 * ignored.
 */
package com.galvetro.easymemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class myStartUpManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		ThemeApplier.scheduleAlarms(context);
	}

}
