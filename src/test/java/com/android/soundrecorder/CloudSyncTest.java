/*
 * Tests the records sync with the cloud account: the file list, uploads, queued deletes and
 * renames, mark points, account changes and the Wi-Fi-only setting. The static helpers are shared
 * with CloudDownloadTest. signIn prepares the account, token and network; cloudFile seeds the
 * account's cloud; and sync runs one sync the way the system sync manager would, through
 * RecordSyncService's binder, blocking until the adapter reports a result. setUp signs in and
 * records this account as the last synced one, so a sync starts without an account change.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.android.soundrecorder.data.RecordDatabaseHelper;
import com.android.soundrecorder.markpoint.MarkPoint;
import com.android.soundrecorder.markpoint.MarkPointDatabaseUtils;
import com.xiaomi.micloudsdk.request.StandInCloud;
import com.xiaomi.opensdk.pdc.SyncFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import miui.provider.Recordings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends Host {
    static final Account ACCOUNT = new Account("user1", "com.xiaomi");
    private ContentResolver mResolver;

    /** The sign-in service's part: the account, its token with its key, and Wi-Fi. */
    static void signIn(Account account) throws Exception {
        // Each sign-in sets cloud.dir to a new, empty temporary directory.
        System.setProperty("cloud.dir", Files.createTempDirectory("cloud").toString());
        AccountManager am = AccountManager.get(Host.APP);
        shadowOf(am).addAccount(account);
        // The token is "auth," followed by a Base64 key. NO_WRAP keeps the encoded key free of
        // line breaks.
        am.setAuthToken(account, "micloud", "auth," + Base64.encodeToString(
                "0123456789abcdef".getBytes(), Base64.NO_WRAP));
        network(ConnectivityManager.TYPE_WIFI);
    }

    static void network(int type) {
        // Replaces the active network with a connected one of the given type; the tests switch
        // between TYPE_WIFI and TYPE_MOBILE with it.
        ConnectivityManager cm = (ConnectivityManager) Host.APP.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Puts a file into the cloud, as another device of the account would have. */
    static JSONObject cloudFile(String name, byte[] bytes, long modified) throws Exception {
        StandInCloud cloud = StandInCloud.of(ACCOUNT.name);
        // getSha1 takes a File, so the bytes are first written to a temporary file; the blob is
        // then stored under that SHA-1.
        String sha1 = Recordings.getSha1(write(File.createTempFile("cloud", ".mp3"), bytes));
        try (FileOutputStream out = new FileOutputStream(cloud.blob(sha1))) {
            out.write(bytes);
        }
        // The entry is added with the byte count and the given modify time, then committed.
        // Callers read its id and sha1 from the returned object.
        JSONObject file = cloud.addFile(name, sha1, bytes.length).put("modify_time", modified);
        cloud.commit();
        return file;
    }

    static File write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Runs one sync as the sync manager does, through the sync service's binder. */
    static SyncResult sync(Account account) throws Exception {
        // A new service is built on each call, so each sync gets an adapter created fresh in
        // onCreate.
        RecordSyncService service = Robolectric.buildService(RecordSyncService.class).create().get();
        // asInterface on a binder from the same process returns the local object, so startSync
        // runs in process rather than across a boundary.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        // the sync manager runs as the system
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Heartbeats are ignored; onFinished stores the result the caller waits on.
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, "records", account, new Bundle());
        // The calling uid is reset right after startSync returns, so later binder calls in the
        // test are not seen as the system's.
        ShadowBinder.reset();
        // The adapter may finish on another thread, so this blocks until onFinished has stored a
        // result.
        Host.waitFor(() -> finished.get() != null);
        return finished.get();
    }

    /** Opens the sync adapter's settings as the account's sync settings do, from its meta-data. */
    private static CloudSettingsActivity syncSettings() throws Exception {
        ServiceInfo service = Host.APP.getPackageManager().getServiceInfo(
                new ComponentName(Host.APP, RecordSyncService.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = service.loadXmlMetaData(Host.APP.getPackageManager(), "android.content.SyncAdapter");
        // Skips to the first start tag, which is the sync-adapter element whose settingsActivity
        // attribute names the settings screen.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        String activity = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "settingsActivity");
        return Host.open(new Intent().setClassName(Host.APP, activity));
    }

    private Cursor rows(Uri uri, String selection, String... args) {
        return Host.query(uri, selection, args);
    }

    @Before
    public void setUp() throws Exception {
        mResolver = Host.APP.getContentResolver();
        signIn(ACCOUNT);
        // the account has been synced before
        SyncUtils.updateSyncAccount(Host.APP, ACCOUNT.name);
    }

    /**
     * Inserts a row for a file that exists only in the cloud: not local, in the cloud, not dirty,
     * type 0. The new row id is taken from the last segment of the returned URI.
     */
    private long insertRecord(String name, String fileId, String sha1) {
        ContentValues values = new ContentValues();
        values.put("file_name", name);
        values.put("file_id", fileId);
        values.put("sha1", sha1);
        values.put("rec_type", 0);
        values.put("sync_dirty", 0);
        values.put("in_local", 0);
        values.put("in_cloud", 1);
        return Long.parseLong(mResolver.insert(RecordDatabaseHelper.Records.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Builds the JSON that the cloud's mark records hold as their content: the file's SHA-1, the
     * time point, an empty description and type 0.
     */
    private static JSONObject markJson(String sha1, long time) throws Exception {
        return new JSONObject().put("sha1", sha1).put("timePoint", time).put("desp", "").put("type", 0);
    }

    private MarkPoint localMark(String sha1, long time) {
        MarkPoint mark = new MarkPoint();
        mark.setSha1(sha1);
        mark.setTimePoint(time);
        // Saved through MarkPointDatabaseUtils, so the sync sees it as a local mark that has never
        // been uploaded.
        MarkPointDatabaseUtils.saveMarkPoint(mark, mResolver);
        return mark;
    }

    @Test
    public void oneSyncSendsListsUploadsAndSyncsMarks() throws Exception {
        // Two entries with the same name and bytes but modify times 1000 and 2000. After the sync,
        // only the newer one remains.
        JSONObject older = cloudFile("Alpha.mp3_5_0_1000_1", new byte[] {1, 2, 3}, 1000);
        JSONObject newer = cloudFile("Alpha.mp3_5_0_1000_2", new byte[] {1, 2, 3}, 2000);
        JSONObject doomed = cloudFile("Doomed.mp3_5_0_1000_3", new byte[] {4}, 1000);
        JSONObject renamed = cloudFile("Old.mp3_5_0_1000_4", new byte[] {5}, 1000);

        // queued here: a delete, and a rename that the list shows
        long doomedRow = insertRecord("Doomed.mp3", doomed.getString("id"), doomed.getString("sha1"));
        long renamedRow = insertRecord("New.mp3", renamed.getString("id"), renamed.getString("sha1"));
        // A cloud-only row whose file_id the cloud does not know. It must not survive the sync:
        // the three in_cloud rows left afterwards are Alpha, New.mp3 and Local.mp3.
        insertRecord("Gone.mp3", "404", "0000");
        // One ContentValues is reused. Its three keys are overwritten, so the second insert queues
        // oper 1 (a rename) for the renamed file's row.
        ContentValues op = new ContentValues();
        op.put("oper", 0);
        op.put("file_id", doomed.getString("id"));
        op.put("rec_id", doomedRow);
        mResolver.insert(RecordDatabaseHelper.Operations.CONTENT_URI, op);
        op.put("oper", 1);
        op.put("file_id", renamed.getString("id"));
        op.put("rec_id", renamedRow);
        mResolver.insert(RecordDatabaseHelper.Operations.CONTENT_URI, op);

        // a local recording waits for its upload
        File local = ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "Local.mp3", 3000000L);
        String localSha1 = Recordings.getSha1(local);
        Host.scanFinished();
        Host.waitFor(() -> {
            // The row is matched by the file's SHA-1 and a duration of 5; the uploaded cloud name
            // later starts with Local.mp3_5_0_.
            try (Cursor row = rows(RecordDatabaseHelper.Records.CONTENT_URI, "sha1=? AND duration=5", localSha1)) {
                return row.getCount() == 1;
            }
        });

        // marks: two new ones, one deleted here, one changed in the cloud meanwhile, one new there
        StandInCloud cloud = StandInCloud.of(ACCOUNT.name);
        cloud.records().put(new JSONObject().put("id", "m2").put("eTag", 1).put("status", "NORMAL")
                .put("content", markJson(localSha1, 2000)).put("changed", 1));
        cloud.records().put(new JSONObject().put("id", "m3").put("eTag", 2).put("status", "NORMAL")
                .put("content", markJson(localSha1, 3000)).put("changed", 1));
        cloud.records().put(new JSONObject().put("id", "m4").put("eTag", 1).put("status", "NORMAL")
                .put("content", markJson(localSha1, 4000)).put("changed", 1));
        cloud.commit();
        localMark(localSha1, 500);
        localMark(localSha1, 600);
        MarkPoint deleted = localMark(localSha1, 2000);
        deleted.seteTag(1);
        deleted.setRecordId("m2");
        MarkPointDatabaseUtils.deleteSingleMarkPoint(deleted, mResolver);
        // The local copy of m3 is left at eTag 1 while the cloud holds eTag 2. The cloud's change
        // must win, so after the sync this mark's e_tag is 2.
        MarkPoint stale = localMark(localSha1, 3000);
        ContentValues staleValues = new ContentValues();
        staleValues.put("e_tag", 1);
        staleValues.put("record_id", "m3");
        mResolver.update(RecordDatabaseHelper.MarkPoints.CONTENT_URI, staleValues, "_id=" + stale.get_id(), null);

        SyncResult result = sync(ACCOUNT);
        assertFalse(result.toDebugString(), result.hasError());

        // The cloud is read again after the sync, so the asserts see what the sync committed.
        cloud = StandInCloud.of(ACCOUNT.name);
        assertEquals(null, cloud.findFile("id", doomed.getString("id")));
        assertEquals(null, cloud.findFile("id", older.getString("id")));
        assertNotNull(cloud.findFile("id", newer.getString("id")));
        // The cloud name keeps its suffix but takes the local name New.mp3 as its start.
        assertTrue(cloud.findFile("id", renamed.getString("id")).getString("name").startsWith("New.mp3_"));
        JSONObject uploaded = cloud.findFile("sha1", localSha1);
        assertTrue(uploaded.getString("name").startsWith("Local.mp3_5_0_"));
        assertTrue(cloud.blob(localSha1).exists());

        try (Cursor cloudRows = rows(RecordDatabaseHelper.Records.CONTENT_URI, "in_cloud=1")) {
            assertEquals(3, cloudRows.getCount());
        }
        try (Cursor row = rows(RecordDatabaseHelper.Records.CONTENT_URI, "file_id=?", renamed.getString("id"))) {
            assertEquals("New.mp3", row.getString(row.getColumnIndex("file_name")));
        }
        try (Cursor row = rows(RecordDatabaseHelper.Records.CONTENT_URI, "file_id=?", uploaded.getString("id"))) {
            assertEquals("Local.mp3", row.getString(row.getColumnIndex("file_name")));
        }
        // The sync clears the dirty flag on the local row, and it empties the operation queue.
        try (Cursor row = rows(RecordDatabaseHelper.Records.CONTENT_URI, "in_local=1")) {
            assertEquals(0, row.getInt(row.getColumnIndex("sync_dirty")));
        }
        try (Cursor ops = rows(RecordDatabaseHelper.Operations.CONTENT_URI, null)) {
            assertEquals(0, ops.getCount());
        }

        JSONArray records = cloud.records();
        // Expects 5 cloud records: m2, m3 and m4, plus the uploads of the marks at 500 and 600.
        // Only m2, deleted locally, ends up DELETED.
        assertEquals(5, records.length());
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            assertEquals(record.getString("id"), "m2".equals(record.getString("id")) ? "DELETED" : "NORMAL",
                    record.getString("status"));
        }
        try (Cursor ops = rows(RecordDatabaseHelper.MarkpointsOperations.CONTENT_URI, null)) {
            assertEquals(0, ops.getCount());
        }
        try (Cursor marks = rows(RecordDatabaseHelper.MarkPoints.CONTENT_URI, "file_sha1=?", localSha1)) {
            // Expects 4 local marks: 500, 600, 3000 and 4000, the last pulled from m4. All are
            // clean, and only the 3000 one carries eTag 2.
            assertEquals(4, marks.getCount());
            for (marks.moveToFirst(); !marks.isAfterLast(); marks.moveToNext()) {
                assertEquals(0, marks.getInt(marks.getColumnIndex("sync_dirty")));
                long eTag = marks.getLong(marks.getColumnIndex("e_tag"));
                assertEquals(marks.getLong(marks.getColumnIndex("time_point")) == 3000 ? 2 : 1, eTag);
            }
        }
    }

    @Test
    public void markPullEndsWhenTheServerRefusesAfterAResync() throws Exception {
        // the stored token is stale, and the account is gone once the server has asked to resync
        SyncUtils.saveSyncToken(mResolver, "stale", 0, 0);
        AtomicInteger calls = new AtomicInteger();
        // The account supplier returns the account name on its first call and null afterwards,
        // counting every call.
        SyncFactory records = new SyncFactory(() -> calls.getAndIncrement() == 0 ? ACCOUNT.name : null);
        RecordSyncAdapter adapter = new RecordSyncAdapter(Host.APP, false);
        // pullMarkPoints is private, so it is reached by reflection. It runs on its own thread so
        // that a pull which never ends fails at the 10-second get instead of hanging.
        Method pull = RecordSyncAdapter.class.getDeclaredMethod("pullMarkPoints", SyncFactory.class);
        pull.setAccessible(true);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Future<?> pulled = thread.submit(() -> pull.invoke(adapter, records));
        try {
            pulled.get(10, TimeUnit.SECONDS);
        } finally {
            // a pull that goes on stops at its next pass without a network
            shadowOf((ConnectivityManager) Host.APP.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
            thread.shutdown();
        }
        // Exactly two account lookups: the pull asks once more after the resync, gets null, and
        // ends.
        assertEquals(2, calls.get());
    }

    @Test
    public void syncOnlyInWifiStopsItOnMobileData() throws Exception {
        JSONObject doomed = cloudFile("Doomed.mp3_5_0_1000_3", new byte[] {4}, 1000);
        ContentValues op = new ContentValues();
        op.put("oper", 0);
        op.put("file_id", doomed.getString("id"));
        mResolver.insert(RecordDatabaseHelper.Operations.CONTENT_URI, op);
        network(ConnectivityManager.TYPE_MOBILE);

        // With sync_only_in_wifi not yet set, a sync on mobile data leaves the queued delete
        // undone, so the doomed file is still in the cloud.
        sync(ACCOUNT);
        assertNotNull(StandInCloud.of(ACCOUNT.name).findFile("id", doomed.getString("id")));

        // switching the setting on off Wi-Fi cancels a pending sync
        PreferenceManager.getDefaultSharedPreferences(Host.APP).edit().putBoolean("sync_only_in_wifi", false).commit();
        // One pending request is counted before the switch and none after it.
        ContentResolver.requestSync(ACCOUNT, "records", new Bundle());
        assertEquals(1, ShadowContentResolver.getStatus(ACCOUNT, "records").syncRequests);
        CloudSettingsActivity settings = syncSettings();
        TwoStatePreference wifiOnly = (TwoStatePreference) settings.findPreference("sync_only_in_wifi");
        assertFalse(wifiOnly.isChecked());
        // Calls the change listener directly with true, as a click on the preference would.
        wifiOnly.getOnPreferenceChangeListener().onPreferenceChange(wifiOnly, true);
        assertEquals(0, ShadowContentResolver.getStatus(ACCOUNT, "records").syncRequests);
    }

    @Test
    public void accountChangeClearsSyncedRows() throws Exception {
        // Sets up a synced record, a download for it and a sync token, all of which the account
        // change must clear.
        insertRecord("Synced.mp3", "1", "aaaa");
        ContentValues download = new ContentValues();
        download.put("file_path", "/x.mp3");
        download.put("file_name", "x.mp3");
        download.put("file_id", "1");
        download.put("rec_id", 1);
        mResolver.insert(RecordDatabaseHelper.Downloads.CONTENT_URI, download);
        SyncUtils.saveSyncToken(mResolver, "7", 0, 1);

        // The receiver is targeted by class and given extra_update_type 1.
        Host.APP.sendBroadcast(new Intent(Host.APP, AccountsChangedBroadcastReceiver.class)
                .putExtra("extra_update_type", 1));
        // the cleaner's task runs on its own thread: its end is awaited, not its first step
        Field task = Host.field(RecordCleaner.class, "mFutureTask");
        Host.waitFor(() -> {
            // Reads the cleaner's private mFutureTask by reflection; the wait ends only when that
            // task exists and is done.
            Future<?> clean = (Future<?>) Host.get(task, RecordCleaner.getInstance(Host.APP));
            return clean != null && clean.isDone();
        });
        try (Cursor rows = rows(RecordDatabaseHelper.Records.CONTENT_URI, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals("", SyncUtils.getSyncToken(mResolver, 1));

        // a sync under another account than the last one clears them too
        mResolver.insert(RecordDatabaseHelper.Downloads.CONTENT_URI, download);
        SyncUtils.updateSyncAccount(Host.APP, "user0");
        sync(ACCOUNT);
        try (Cursor rows = rows(RecordDatabaseHelper.Downloads.CONTENT_URI, null)) {
            assertEquals(0, rows.getCount());
        }
        assertFalse(SyncUtils.isAccountChanged(Host.APP));
    }

    @Test
    public void cloudPageAsksToTurnSyncOnThenListsTheRecords() throws Exception {
        insertRecord("Synced.mp3", "1", "aaaa");
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        ListTest.click(activity.findViewById(R.id.btn_list));
        ListView list = activity.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        // Tapping the single entry opens the cloud page, which shows the layout that asks for sync
        // to be turned on.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        View layout = activity.findViewById(R.id.layout_cloud_records);
        assertEquals(View.VISIBLE, layout.getVisibility());

        activity.findViewById(R.id.btn_mi_cloud_sync).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming turns on automatic sync for records. After going back and tapping again, the
        // layout is gone and the list shows the synced row.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(10);
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, "records"));
        activity.onBackPressed();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Host.idle(10);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Synced.mp3", ((RecordFileInfo) list.getAdapter().getItem(0)).fileName);
    }
}
