/*
 * When the broadcast's "extra_update_type" extra is 1, asks RecordCleaner to clean synced records
 * (argument false); any other or missing value does nothing.
 */
package com.android.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountsChangedBroadcastReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		int type = intent.getIntExtra("extra_update_type", -1);
		if (type == 1) {
			RecordCleaner.getInstance(context).cleanSyncedRecords(false);
		}
	}
}
