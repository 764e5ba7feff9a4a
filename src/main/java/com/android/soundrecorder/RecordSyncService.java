/*
 * Service whose binder is the RecordSyncAdapter's sync-adapter binder, so the system's sync runs
 * reach the adapter through a bind.
 */
package com.android.soundrecorder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system's sync manager the binder of the records sync adapter.
 */
public class RecordSyncService extends Service {
    private RecordSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new RecordSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run first, which the service lifecycle ensures. Every bind to
        // one service instance returns the same adapter's binder.
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
