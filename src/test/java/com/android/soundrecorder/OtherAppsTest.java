/*
 * Starts the recorder's screens with the intents other apps send: a record request, a content
 * request, viewing a file, picking a recording and a ringtone pick. Each test checks what the
 * caller gets back (result code and URI) or what the screen shows. It follows the service through
 * mBinder states while recording, playing, pausing and deleting. Clicks go through ListTest.click,
 * so they are over a second apart and followed by looper time, and test files come from
 * ListTest.mp3.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import miui.provider.Recordings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest extends Host {

    /**
     * Records through the UI. The state reads 1 right after the record click, but after the stop
     * click the test polls for state 5 instead of expecting it at once.
     */
    private void record(Activity activity) throws Exception {
        ListTest.click(activity.findViewById(R.id.btn_record));
        assertEquals(1, mBinder.getState());
        ListTest.click(activity.findViewById(R.id.btn_recordstop));
        waitForState(5);
    }

    @Test
    public void recordsPlaysDeletesAndReturnsAFileForAnotherApp() throws Exception {
        // EXTRA_MAX_BYTES limits the recording to 800000 bytes, and source_name is the caller's
        // name that the toast shows.
        Intent request = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).setType("audio/mpeg")
                .putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, 800000L).putExtra("source_name", "Notes");
        ActivityController<SoundRecorder> controller = Robolectric.buildActivity(SoundRecorder.class, request).setup();
        SoundRecorder activity = controller.get();
        // The toast names the caller and a limit of 100 formatted by formatDurationToName, which
        // is what the screen reports for the 800000-byte limit.
        assertEquals(activity.getString(R.string.max_duration_toast, "Notes",
                Utils.formatDurationToName(activity, 100)), ShadowToast.getTextOfLatestToast());
        // Runs 1.1 s of looper time after launch, before the first click.
        Host.idle(1100);

        record(activity);
        // Once recording stops, the binder's playback path is the new file, which the delete below
        // must remove.
        String path = mBinder.getPlaybackFilePath();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_finish).getVisibility());
        ListTest.click(activity.findViewById(R.id.btn_picker_mode_play));
        waitForState(4);
        ListTest.click(activity.findViewById(R.id.btn_picker_mode_play_pause));
        assertEquals(7, mBinder.getState());
        ListTest.click(activity.findViewById(R.id.btn_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog removes the file and leaves the service at state 0.
        Host.idle(10);
        assertFalse(new File(path).exists());
        assertEquals(0, mBinder.getState());

        // back stops a recording only when pressed twice
        ListTest.click(activity.findViewById(R.id.btn_record));
        // The first back press only shows the press_back_again_to_stop toast while the state stays
        // 1; the second one stops the recording.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again_to_stop), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mBinder.getState());
        activity.onBackPressed();
        waitForState(5);
        // This second recording is the file whose URI the finish button hands back.
        path = mBinder.getPlaybackFilePath();

        ListTest.click(activity.findViewById(R.id.btn_finish));
        // Finishing returns RESULT_OK with the new recording's file URI as data.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(new File(path)), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void leavingTheScreenEndsTheRequest() {
        // A content request for AMR audio, with no record action.
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/amr");
        ActivityController<SoundRecorder> controller = Robolectric.buildActivity(SoundRecorder.class, request).setup();
        // Pausing the screen plus 300 ms of looper time is enough for the activity to finish.
        controller.pause();
        Host.idle(300);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void viewIntentPlaysTheFile() throws Exception {
        File file = ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "Shared.mp3", 1000000L);
        // Given only a file URI, the screen starts playback on that exact path by itself.
        Robolectric.buildActivity(SoundRecorder.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        waitForState(4);
        assertEquals(file.getPath(), mBinder.getPlaybackFilePath());
    }

    @Test
    public void pickIntentOpensThePageOfTheFile() throws Exception {
        // Two call recordings; the one named in the pick intent is the newer one.
        File call = ListTest.mp3(RecorderConstants.PATH_RECORD_CALL, "Bob_20261215101500.mp3", 2000000L);
        ListTest.mp3(RecorderConstants.PATH_RECORD_CALL, "Carol_20261215111500.mp3", 1000000L);
        // Unread counts are set for both the call and FM types, so the test can see which one
        // opening the call page clears.
        for (String type : new String[] {"type_call", "type_fm"}) {
            Recordings.setNotificationUnreadCount(Host.APP, type, 2, null);
        }
        // The pick names the file, its record type and its directory.
        Intent pick = new Intent(Intent.ACTION_PICK, Uri.fromFile(call))
                .putExtra("extra_rectype", "type_call").putExtra("extra_dirpath", RecorderConstants.PATH_RECORD_CALL);
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class, pick).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
        // The screen opens straight on the second-level call page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_second).getVisibility());
        assertEquals(activity.getString(R.string.type_call),
                ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_pickname);
        // The newer file is row 0.
        assertTrue(name.getText().toString().startsWith("Bob "));
        // Queries with no selection args. Only the FM row is left, so opening the call page
        // removed the call type's unread row.
        try (Cursor rows = Host.query(Recordings.RecordingNotifications.CONTENT_URI, null)) {
            assertEquals(1, rows.getCount());
            assertEquals("type_fm", rows.getString(rows.getColumnIndex("rec_type")));
        }
    }

    @Test
    public void previewPicksARecordForTheCaller() throws Exception {
        File file = ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "Tone.mp3", 1000000L);
        // The data URI makes this a pick that starts on the cloud page.
        Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER, Uri.parse("cloudrec://records"));
        RecordPreviewActivity activity = Robolectric.buildActivity(RecordPreviewActivity.class, picker).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // One file gives two rows, and row 1 is the file.
        Host.waitFor(() -> list.getAdapter().getCount() == 2);

        // The row's play icon starts the file; 100 ms of looper time then lets the seek bar fill
        // in with the 5000 ms duration.
        list.getAdapter().getView(1, null, list).findViewById(R.id.img_pickplay).performClick();
        waitForState(4);
        Host.idle(100);
        SeekBar seekBar = activity.findViewById(R.id.sb_playback);
        assertEquals(5000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);

        // the top page of a cloud pick is the cloud page: back goes there, then leaves
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.type_cloud),
                ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // The second back press finishes the preview, and playback ends at state 0.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, mBinder.getState());

        // A second picker without a data URI, over the same single file.
        RecordPreviewActivity second = Robolectric.buildActivity(RecordPreviewActivity.class,
                new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).setup().get();
        ListView secondList = second.findViewById(android.R.id.list);
        Host.waitFor(() -> secondList.getAdapter().getCount() == 2);
        // Keeps the same wall-clock gap as ListTest.click. The item click then picks the file and
        // finishes the activity with no looper run.
        Thread.sleep(1001);
        secondList.performItemClick(secondList.getAdapter().getView(1, null, secondList), 1, 1);
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        // The picked file's URI comes back in EXTRA_RINGTONE_PICKED_URI.
        assertEquals(Uri.fromFile(file),
                shadowOf(second).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
    }
}
