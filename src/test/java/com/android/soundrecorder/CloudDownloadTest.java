/*
 * Tests downloading cloud records from the list's cloud page. setUp binds a DownloadService, signs
 * the account in on Wi-Fi, allows automatic sync and sets a cloud transfer rate. It then puts two
 * 40000-byte files into the cloud, syncs them, opens the list and taps its single entry to reach
 * the cloud page with two records. The tests drive downloads through list taps and dialogs, and
 * read their progress from the Downloads table and from DownloadServiceManager's status.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.soundrecorder.data.RecordDatabaseHelper;

import java.io.File;

import miui.provider.Recordings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudDownloadTest extends Host {
    private DownloadService mDownloads;
    private SoundRecorder mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        mDownloads = Robolectric.buildService(DownloadService.class).create().get();
        // The service is created here and its binder registered, so the app's binds to
        // DownloadService reach this instance.
        Host.bind(DownloadService.class, mDownloads.onBind(null));
        CloudSyncTest.signIn(CloudSyncTest.ACCOUNT);
        SyncUtils.updateSyncAccount(Host.APP, CloudSyncTest.ACCOUNT.name);
        ContentResolver.setSyncAutomatically(CloudSyncTest.ACCOUNT, "records", true);
        // At 20000 bytes per second, each 40000-byte file needs about two seconds, long enough to
        // pause one midway.
        System.setProperty("cloud.bytesPerSecond", "20000");
        CloudSyncTest.cloudFile("Talk.mp3_5_0_1000_1", new byte[40000], 1000);
        byte[] song = new byte[40000];
        // A single differing byte gives the two files different SHA-1 values.
        song[0] = 1;
        CloudSyncTest.cloudFile("Song.mp3_5_0_2000_2", song, 2000);
        CloudSyncTest.sync(CloudSyncTest.ACCOUNT);

        mActivity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        ListTest.click(mActivity.findViewById(R.id.btn_list));
        mList = mActivity.findViewById(android.R.id.list);
        // The list first shows one entry; tapping it opens the cloud page, which then lists the
        // two synced records.
        Host.waitFor(() -> mList.getAdapter().getCount() == 1);
        tap(0);
        Host.waitFor(() -> mList.getAdapter().getCount() == 2);
        assertEquals(mActivity.getString(R.string.type_cloud),
                ((TextView) mActivity.findViewById(R.id.title_text)).getText().toString());
    }

    @After
    public void tearDown() {
        // Cleared so that this rate, or the slower one set in a test, does not carry into other
        // tests.
        System.clearProperty("cloud.bytesPerSecond");
    }

    private void tap(int position) throws InterruptedException {
        // Keeps consecutive taps at least a second apart.
        Thread.sleep(1001);
        mList.performItemClick(mList.getAdapter().getView(position, null, mList), position, position);
        Host.idle(10);
    }

    private void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle(10);
    }

    private Cursor download(long recId) {
        return Host.query(RecordDatabaseHelper.Downloads.CONTENT_URI, "rec_id=?", String.valueOf(recId));
    }

    private RecordFileInfo item(int position) {
        return (RecordFileInfo) mList.getAdapter().getItem(position);
    }

    /**
     * Returns -1 when the manager holds no DownloadInfo for the record, which is how the tests see
     * a download as finished or removed.
     */
    private int status(RecordFileInfo info) {
        DownloadInfo download = DownloadServiceManager.getInstance(Host.APP).getDownloadInfo(info.dbId);
        return download == null ? -1 : download.status;
    }

    @Test
    public void downloadsPausesResumesAndPlays() throws Exception {
        // Position 0 is Song.mp3, the file whose modify time is 2000.
        RecordFileInfo song = item(0);
        assertEquals("Song.mp3", song.fileName);
        // A record that has not been downloaded yet shows its download ring.
        View ring = mList.getAdapter().getView(0, null, mList).findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, ring.getVisibility());

        // The first tap asks whether to download. Confirming starts the download, and the test
        // waits until the row's progress passes 10.
        tap(0);
        assertEquals(mActivity.getString(R.string.msg_download),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> {
            try (Cursor row = download(song.dbId)) {
                return row.getCount() == 1 && row.getInt(row.getColumnIndex("progress")) > 10;
            }
        });
        // A tap on the running download pauses it. The status becomes 3, and the partial file has
        // stopped somewhere between 0 and 40000 bytes.
        tap(0);
        Host.waitFor(() -> status(song) == 3);
        String partial;
        try (Cursor row = download(song.dbId)) {
            partial = row.getString(row.getColumnIndex("file_path"));
        }
        long pausedAt = new File(partial).length();
        assertTrue(pausedAt > 0 && pausedAt < 40000);

        // Another tap resumes the download. The full file lands in the cloud folder, the partial
        // file is removed, and the record row points at the new path.
        tap(0);
        File done = new File(RecorderConstants.PATH_RECORD_CLOUD, "Song.mp3");
        Host.waitFor(done::exists);
        assertEquals(40000, done.length());
        assertFalse(new File(partial).exists());
        try (Cursor row = Host.query(RecordDatabaseHelper.Records.CONTENT_URI, "_id=?", String.valueOf(song.dbId))) {
            assertEquals(done.getPath(), row.getString(row.getColumnIndex("file_path")));
        }
        // Once the download is complete, the manager drops its entry, so the status goes back to
        // -1.
        Host.waitFor(() -> status(song) == -1);

        NotificationManager nm = (NotificationManager) Host.APP.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by its fixed notification id. Sending the notification's delete intent as a
        // broadcast brings the rec_download unread count from 1 to 0.
        Notification complete = shadowOf(nm).getNotification(-1015449745);
        assertNotNull(complete);
        assertEquals(1, Recordings.getNotificationUnreadCount(Host.APP, "rec_download"));
        Host.APP.sendBroadcast(shadowOf(complete.deleteIntent).getSavedIntent());
        Host.idle(10);
        assertEquals(0, Recordings.getNotificationUnreadCount(Host.APP, "rec_download"));

        // A tap on a downloaded record plays it. The test waits for the bound recorder to report
        // state 4 with that file as its playback path.
        tap(0);
        Host.waitFor(() -> {
            try {
                return mBinder.getState() == 4 && done.getPath().equals(mBinder.getPlaybackFilePath());
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void mobileDataAsksAndLosingWifiMakesDownloadsWait() throws Exception {
        RecordFileInfo song = item(0);
        RecordFileInfo talk = item(1);
        tap(0);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Status 1 is awaited before the network changes, so the running download is the one that
        // has to wait.
        Host.waitFor(() -> status(song) == 1);

        // Wi-Fi goes and mobile data was not allowed: the running download waits for the network
        CloudSyncTest.network(ConnectivityManager.TYPE_MOBILE);
        // The broadcast makes the app look at the mobile network that was set just above.
        Host.APP.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE"));
        Host.waitFor(() -> status(song) == 5);

        // On mobile data, confirming the second record's download brings up the mobile-data
        // prompt. Refusing it leaves that download waiting too, with status 5.
        tap(1);
        confirm(AlertDialog.BUTTON_POSITIVE);
        AlertDialog mobile = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.download_mobile_data_confirm_title),
                shadowOf(mobile).getTitle().toString());
        confirm(AlertDialog.BUTTON_NEGATIVE);
        Host.waitFor(() -> status(talk) == 5);

        // Tapping the waiting record again and answering yes once is enough for Talk.mp3 to
        // finish, while the network is still mobile.
        tap(1);
        confirm(AlertDialog.BUTTON_POSITIVE);
        File done = new File(RecorderConstants.PATH_RECORD_CLOUD, "Talk.mp3");
        Host.waitFor(done::exists);
    }

    @Test
    public void aDownloadWhoseRecordIsGoneLetsTheNextOneStart() throws Exception {
        // Both downloads are queued on mobile data with the mobile prompt refused, so both wait
        // with status 5. The song's record row is then deleted directly in the provider, and once
        // Wi-Fi returns, Talk.mp3 must still complete.
        RecordFileInfo song = item(0);
        RecordFileInfo talk = item(1);
        CloudSyncTest.network(ConnectivityManager.TYPE_MOBILE);
        for (int position = 0; position < 2; position++) {
            tap(position);
            confirm(AlertDialog.BUTTON_POSITIVE);
            confirm(AlertDialog.BUTTON_NEGATIVE);
        }
        Host.waitFor(() -> status(song) == 5 && status(talk) == 5);
        Host.APP.getContentResolver().delete(RecordDatabaseHelper.Records.CONTENT_URI, "_id=?",
                new String[] {String.valueOf(song.dbId)});
        CloudSyncTest.network(ConnectivityManager.TYPE_WIFI);
        Host.APP.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE"));
        Host.waitFor(new File(RecorderConstants.PATH_RECORD_CLOUD, "Talk.mp3")::exists);
    }

    @Test
    public void deletingACloudRecordRemovesItsDownload() throws Exception {
        // slow enough that the download outlasts the wait for its thread
        System.setProperty("cloud.bytesPerSecond", "1000");
        RecordFileInfo song = item(0);
        tap(0);
        confirm(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> status(song) == 1);
        // Wi-Fi comes again: the running download counts as pending while its thread goes on
        Host.APP.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE"));
        Host.waitFor(() -> status(song) == 2);

        // Checking the row opens the action mode; this time its delete item is found by id.
        mList.setItemChecked(0, true);
        Host.idle(10);
        View delete = mActivity.getWindow().getDecorView().findViewById(R.id.menu_delete);
        delete.performClick();
        Host.idle(10);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // The delete must remove both the Downloads row and the manager's entry. It queues one
        // operation with oper 0, the same value the sync tests use for a queued delete.
        Host.waitFor(() -> {
            try (Cursor row = download(song.dbId)) {
                return row.getCount() == 0 && status(song) == -1;
            }
        });
        try (Cursor ops = Host.query(RecordDatabaseHelper.Operations.CONTENT_URI, "rec_id=?", String.valueOf(song.dbId))) {
            assertEquals(1, ops.getCount());
            assertEquals(0, ops.getInt(ops.getColumnIndex("oper")));
        }
        // its thread stops with it
        Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("$DownloadingThread")));
        assertFalse(new File(RecorderConstants.PATH_RECORD_CLOUD, "Song.mp3").exists());
    }
}
