/*
 * Drives the recorder end to end through the SoundRecorder screen, broadcasts from other apps,
 * phone call state and storage conditions, and checks the state the service binder reports after
 * each step. The mService and mBinder fields and the startRecording and waitForState helpers come
 * from Host. Going by the assertions here, getState reads 0 while idle, 1 while recording, 2 while
 * paused, 4 while playing and 5 once a stop has finished. Each saved file is then checked on disk,
 * in the records and mark point tables, and in the notifications and dialogs that follow it.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.soundrecorder.data.RecordDatabaseHelper;
import com.android.soundrecorder.markpoint.MarkPoint;

import java.io.File;

import miui.provider.Recordings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends Host {

    /** The screen takes one click a second (by the wall clock), the flag button excepted. */
    private static void click(SoundRecorder activity, int id) throws InterruptedException {
        // Flag clicks skip the wait, so the first test can take its two marks back to back.
        if (id != R.id.btn_flag) {
            Thread.sleep(1001);
        }
        activity.findViewById(id).performClick();
        Host.idle(1100);
    }

    private static String text(int resId, Object... args) {
        // Formats an app string resource with the given arguments, so it can be compared with
        // dialog and notification text.
        return Host.APP.getString(resId, args);
    }

    private Cursor recordRow(String path) {
        // Rows of the records table are found by their full file path.
        return Host.query(RecordDatabaseHelper.Records.CONTENT_URI, "file_path=?", path);
    }

    @Test
    public void recordsMarksStopsAndRenamesFromTheScreen() throws Exception {
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        Host.idle(1100);
        TextView timer = activity.findViewById(R.id.txt_timer);

        click(activity, R.id.btn_record);
        assertEquals(1, mBinder.getState());
        // The timer must have moved off zero within the time the click is given to settle.
        assertNotEquals("00:00.0", timer.getText().toString());
        // While recording, the foreground notification shows the resume prompt string.
        Notification recording = shadowOf(mService).getLastForegroundNotification();
        assertEquals(text(R.string.click_resume_recording), shadowOf(recording).getContentText());

        click(activity, R.id.btn_flag);
        click(activity, R.id.btn_flag);
        ListView marks = activity.findViewById(R.id.list_pointer);
        assertEquals(2, marks.getAdapter().getCount());
        // The adapter lists marks newest first, so item 0 holds the later time. The value is kept
        // for the seek check at the end of the test.
        long newest = ((MarkPoint) marks.getAdapter().getItem(0)).getTimePoint();
        assertTrue(newest > ((MarkPoint) marks.getAdapter().getItem(1)).getTimePoint());

        click(activity, R.id.btn_recordpause);
        assertEquals(2, mBinder.getState());
        assertEquals(text(R.string.recording_pause),
                shadowOf(shadowOf(mService).getLastForegroundNotification()).getContentText());
        // While paused, the timer must not change across an idle period.
        String pausedAt = timer.getText().toString();
        Host.idle(1100);
        assertEquals(pausedAt, timer.getText().toString());
        click(activity, R.id.btn_record);
        assertEquals(1, mBinder.getState());
        click(activity, R.id.btn_recordstop);
        // The stop finishes later, so the test waits for state 5 before it reads the file path.
        waitForState(5);

        String path = mBinder.getPlaybackFilePath();
        File file = new File(path);
        // The recording is saved directly in the record root, not in a subfolder.
        assertEquals(new File(RecorderConstants.PATH_RECORD_ROOT), file.getParentFile());
        assertTrue(path.endsWith(".mp3"));
        // With no quality set, the file reads back as quality 2, the default Standard setting seen
        // in SettingsTest.
        assertEquals(2, Mp3InfoGetter.parsePlaybackFileQuality(path));
        String sha1 = Recordings.getSha1(file);
        // The row is polled rather than read once, because state 5 alone does not mean the
        // database row and its duration of 5 are already in place.
        Host.waitFor(() -> {
            try (Cursor row = recordRow(path)) {
                return row.getCount() == 1 && row.getInt(row.getColumnIndex("duration")) == 5;
            }
        });
        try (Cursor row = recordRow(path)) {
            // The row's sha1 column must match the hash of the file's bytes.
            assertEquals(sha1, row.getString(row.getColumnIndex("sha1")));
        }
        Host.waitFor(() -> {
            // Marks are stored against the file's sha1 rather than its path. That is why they are
            // found again after the rename below.
            try (Cursor saved = Host.query(RecordDatabaseHelper.MarkPoints.CONTENT_URI, "file_sha1=?", sha1)) {
                return saved.getCount() == 2;
            }
        });

        // The rename prompt is on by default, so a finished recording opens a RenameDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RenameDialog);
        ((EditText) dialog.findViewById(R.id.edit1)).setText("Interview");
        // Ticking the checkbox turns the prompt off for later recordings, which
        // needToShowRenameDialog confirms below.
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // The extension is kept, and only the base name is replaced by the typed text.
        File renamed = new File(file.getParent(), "Interview.mp3");
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        try (Cursor row = recordRow(renamed.getPath())) {
            assertEquals("Interview.mp3", row.getString(row.getColumnIndex("file_name")));
            // A rename sets sync_dirty on the row along with the new file_name.
            assertEquals(1, row.getInt(row.getColumnIndex("sync_dirty")));
        }
        assertFalse(SoundRecorderSettings.needToShowRenameDialog(activity));

        // the marks come back when the file plays, and a tap on one plays from its time
        mBinder.startPlayback(0, renamed.getPath());
        waitForState(4);
        assertEquals(2, marks.getAdapter().getCount());
        // Tapping row 0, the newest mark, must move playback to within 100 ms of that mark's time,
        // and playback must stay in state 4.
        marks.performItemClick(null, 0, 0);
        Host.waitFor(() -> {
            try {
                return mBinder.getState() == 4 && Math.abs(mBinder.getPlaybackPosition() - newest) < 100;
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void recordsOnRequestOfAnotherAppInEachQuality() throws Exception {
        // The array is indexed by quality 1 to 3, so slot 0 stays unused.
        String[] paths = new String[4];
        for (int quality = 1; quality <= 3; quality++) {
            // The quality is written into the default preferences file before each request, so
            // each broadcast records with a different setting.
            Host.APP.getSharedPreferences("com.android.soundrecorder_preferences", Context.MODE_PRIVATE)
                    .edit().putString("pref_key_recording_quality", String.valueOf(quality)).commit();
            Host.APP.sendBroadcast(new Intent("com.android.soundrecorder.RECORDING_REQUEST")
                    .putExtra("mimetype", "audio/mpeg"));
            Host.idle(10);
            // Robolectric does not run started services by itself, so the start requests sent by
            // the broadcast are handed to mService here.
            Host.deliverStartedServices(mService);
            assertEquals(1, mBinder.getState());
            Host.idle(1500);
            Host.APP.sendBroadcast(new Intent("com.android.soundrecorder.RECORDING_STOP"));
            Host.idle(10);
            Host.deliverStartedServices(mService);
            waitForState(5);
            paths[quality] = mBinder.getPlaybackFilePath();
                // Each file's header must give back the quality it was recorded with.
                assertEquals(quality, Mp3InfoGetter.parsePlaybackFileQuality(paths[quality]));
        }
        // Three requests leave exactly three files in the root.
        assertEquals(3, new File(RecorderConstants.PATH_RECORD_ROOT).list().length);

        // the stopped notification opens the list on the file
        NotificationManager nm = (NotificationManager) Host.APP.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stopped notification is posted with the app_name resource as its id.
        Notification stopped = shadowOf(nm).getNotification(R.string.app_name);
        Intent open = shadowOf(stopped.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_PICK, open.getAction());
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class, open).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits until the adapter holds four entries and rows have been laid out, because the
        // highlight check reads the child views.
        Host.waitFor(() -> list.getAdapter().getCount() == 4 && list.getChildCount() > 0);
        int highlighted = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_pickname);
            // Only the last recording, paths[3], should be drawn in the highlight colour. Its
            // shown name is a prefix of the file name, so startsWith is used.
            if (name.getCurrentTextColor() == Host.APP.getColor(R.color.red_highlight)) {
                highlighted++;
                assertTrue(new File(paths[3]).getName().startsWith(name.getText().toString()));
            }
        }
        assertEquals(1, highlighted);
    }

    @Test
    public void amrGoesThroughTheFrameworkRecorder() throws Exception {
        // An AMR request must still allow pause and resume and must save a .amr file.
        startRecording("audio/amr", false);
        assertEquals(1, mBinder.getState());
        assertTrue(mBinder.canRecordPause());
        mBinder.pauseRecording();
        assertTrue(mBinder.isRecordingPaused());
        mBinder.resumeRecording();
        assertEquals(1, mBinder.getState());
        mBinder.stopRecording();
        waitForState(5);
        assertTrue(mBinder.getPlaybackFilePath().endsWith(".amr"));
    }

    @Test
    public void callsPauseAndResumeARecording() throws Exception {
        startRecording("audio/mpeg", true);
        assertEquals(1, mBinder.getState());
        TelephonyManager tm = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call pauses the recording (state 2), and the return to idle resumes it
        // (state 1), with no user action.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Host.idle(10);
        assertEquals(2, mBinder.getState());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.idle(10);
        assertEquals(1, mBinder.getState());
    }

    @Test
    public void sizeLimitOfAPickRequestIsRefused() throws Exception {
        // A 1000-byte cap is refused at the record click. The dialog names the requesting source
        // "Notes", and the state stays 0.
        Intent request = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).setType("audio/mpeg")
                .putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, 1000L).putExtra("source_name", "Notes");
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class, request).setup().get();
        Host.idle(1100);
        click(activity, R.id.btn_record);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.size_limit_message, "Notes"), shadowOf(dialog).getMessage().toString());
        assertEquals(0, mBinder.getState());
    }

    @Test
    public void storageErrorsShowTheirDialogs() throws Exception {
        // The shadow reports 100 blocks, with 10 free and 10 available, for the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        // with no screen bound the error waits for the next one
        startRecording("audio/mpeg", true);
        Host.idle(10);
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        Host.idle(1100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The storage-full message appears on the screen created after the failed start.
        assertEquals(text(R.string.storage_full_message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // With privacy mode on, the record click shows the storage-unavailable dialog and nothing
        // is recorded.
        Settings.Secure.putInt(Host.APP.getContentResolver(), "privacy_mode_enabled", 1);
        click(activity, R.id.btn_record);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.storage_unavailable_title), shadowOf(dialog).getTitle().toString());
        assertEquals(0, mBinder.getState());
    }
}
