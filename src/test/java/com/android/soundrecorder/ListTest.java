/*
 * Exercises the recorder's list screen and playback through the clicks and taps a user makes, with
 * files written straight into the record directories. Each test builds SoundRecorder on the
 * environment Host prepares, opens the list with openList, and checks rows, page titles and views.
 * Playback is checked through the state that mBinder reports. click and tap feed input and then
 * advance the main looper, so the UI work they post runs before the assertions; OtherAppsTest
 * reuses mp3 and click.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ListTest extends Host {

    /** An MP3 of silent 192 kbps frames, modified at the given time. */
    static File mp3(String dir, String name, long modified) throws IOException {
        // Writes ten 626-byte frames that share one four-byte header and are zero past it. The
        // modification time is what orders rows in the list, newest first.
        File file = new File(dir, name);
        // Creates the record subdirectories again, since start() deleted them with the record
        // root.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 10; i++) {
                byte[] frame = new byte[626];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0xB0;
                frame[3] = (byte) 0xC0;
                out.write(frame);
            }
        }
        // Set after the stream has closed, because writing would move the time again.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Waits over a second of wall-clock time before clicking, so clicks through this helper are
     * always more than a second apart. It then advances the looper 1.1 s, so work the click posts
     * with a delay up to that runs.
     */
    static void click(View view) throws InterruptedException {
        Thread.sleep(1001);
        view.performClick();
        Host.idle(1100);
    }

    private static String title(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading an on-screen child, so it works
        // even when the list has not been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_pickname)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // Passes the fresh row as the clicked view and uses the position as the row id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle(100);
    }

    private static ListView openList(SoundRecorder activity, int rows) throws InterruptedException {
        click(activity.findViewById(R.id.btn_list));
        ListView list = activity.findViewById(android.R.id.list);
        // Rows load off the test thread, so the count is polled with waitFor instead of read once.
        Host.waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void browsesHeadersItemsAndPages() throws Exception {
        // Two files go in the root, one in the call folder and one in the FM folder; the last two
        // share a modification time.
        mp3(RecorderConstants.PATH_RECORD_ROOT, "Older.mp3", 1000000L);
        mp3(RecorderConstants.PATH_RECORD_ROOT, "Newer.mp3", 2000000L);
        mp3(RecorderConstants.PATH_RECORD_CALL, "Alice_20261215101500.mp3", 3000000L);
        mp3(RecorderConstants.PATH_RECORD_FM, "FM 98.5_20261215101500.mp3", 3000000L);
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        // Expects five rows: three category rows followed by the root's two files.
        ListView list = openList(activity, 5);
        TextView pageTitle = activity.findViewById(R.id.title_text);
        assertEquals(activity.getString(R.string.type_all), pageTitle.getText().toString());
        // The first three rows carry the integers 3, 1 and 2 as items; the taps below show that
        // they open the cloud, call and FM pages.
        assertEquals(3, list.getAdapter().getItem(0));
        assertEquals(1, list.getAdapter().getItem(1));
        assertEquals(2, list.getAdapter().getItem(2));
        // Row 1's label is formatted with 1, the count of call recordings.
        assertEquals(activity.getString(R.string.phone_call_category, 1), title(list, 1));
        // The root's files are listed newest first (Newer at 2000000 ms before Older at 1000000
        // ms), and titles drop the .mp3 extension.
        assertEquals("Newer", title(list, 3));
        assertEquals("Older", title(list, 4));
        // Durations fill in after the rows appear; 00:05 is the 5000 ms from Host's media info
        // provider.
        Host.waitFor(() -> "00:05".equals(((TextView) list.getAdapter().getView(3, null, list)
                .findViewById(R.id.txt_pickdura)).getText().toString()));

        tap(list, 1);
        assertEquals(activity.getString(R.string.type_call), pageTitle.getText().toString());
        // The call page's one row is titled with the part of the file name before the underscore,
        // followed by a space and more text.
        assertTrue(title(list, 0).startsWith("Alice "));
        // Back from a category page returns to the all page, so the next tap hits the category
        // rows again.
        activity.onBackPressed();
        tap(list, 2);
        assertEquals(activity.getString(R.string.type_fm), pageTitle.getText().toString());
        assertEquals("FM 98.5", title(list, 0));
        activity.onBackPressed();
        tap(list, 0);
        assertEquals(activity.getString(R.string.type_cloud), pageTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_cloud_records).getVisibility());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.type_all), pageTitle.getText().toString());

        // With activity checks on, Robolectric throws when nothing resolves an intent, and the app
        // answers with the file_explorer_not_found toast.
        shadowOf(Host.APP).checkActivities(true);
        activity.findViewById(R.id.btn_file_explorer).performClick();
        assertEquals(activity.getString(R.string.file_explorer_not_found), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        // Back from the list returns to the recording screen, which shows again after a short
        // looper run.
        Host.idle(10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_first).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_list).getVisibility());
    }

    @Test
    public void emptyListShowsTheEmptyView() throws Exception {
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        // start() emptied the record root, so the adapter stays at zero rows.
        openList(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_local_records_empty).getVisibility());
    }

    @Test
    public void playsPausesResumesAndStops() throws Exception {
        File file = mp3(RecorderConstants.PATH_RECORD_ROOT, "Song.mp3", 1000000L);
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        // One file gives two rows, and row 1 is the file.
        ListView list = openList(activity, 2);
        tap(list, 1);
        waitForState(4);
        // Playback runs on the tapped file, and the screen switches back to recording_first with
        // the high-quality flag shown.
        assertEquals(file.getPath(), mBinder.getPlaybackFilePath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_first).getVisibility());
        ImageView flag = activity.findViewById(R.id.img_quality_flag);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(R.drawable.quality_flag_high, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // A second of looper time lets progress updates run: the seek bar's maximum is the 5000 ms
        // duration, and its label reads 00:05.
        Host.idle(1000);
        SeekBar seekBar = activity.findViewById(R.id.skb_playback);
        assertEquals(5000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);
        assertEquals("00:05", ((TextView) activity.findViewById(R.id.txt_progress_dur)).getText().toString());

        click(activity.findViewById(R.id.btn_playpause));
        assertEquals(7, mBinder.getState());
        click(activity.findViewById(R.id.btn_play));
        waitForState(4);

        // the play icon of the row toggles pause
        click(activity.findViewById(R.id.btn_stop));
        // After a stop the state reads 0, and the row's own play icon starts the file again.
        assertEquals(0, mBinder.getState());
        list.getAdapter().getView(1, null, list).findViewById(R.id.img_pickplay).performClick();
        waitForState(4);
        View row = list.getAdapter().getView(1, null, list);
        // The rebuilt row shows the playing file's name in red_highlight.
        assertEquals(activity.getColor(R.color.red_highlight),
                ((TextView) row.findViewById(R.id.txt_pickname)).getCurrentTextColor());
        // Keeps the same one-second wall-clock gap as click() before the second press on the icon,
        // which pauses.
        Thread.sleep(1001);
        row.findViewById(R.id.img_pickplay).performClick();
        Host.idle(10);
        assertEquals(7, mBinder.getState());
    }

    @Test
    public void earpieceFocusAndCallsAffectPlayback() throws Exception {
        File file = mp3(RecorderConstants.PATH_RECORD_ROOT, "Song.mp3", 1000000L);
        // Set before playback starts, so the service already sees earpiece mode and the audio mode
        // reads MODE_IN_CALL.
        SoundRecorderSettings.setEarpieceModeEnabled(Host.APP, true);
        mBinder.startPlayback(0, file.getPath());
        waitForState(4);
        AudioManager audio = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

        // Calls the listener from the service's last focus request directly to simulate each focus
        // change.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss moves the state to 7 at once; a gain afterwards brings it back to 4
        // through the looper.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(7, mBinder.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForState(4);

        TelephonyManager tm = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call moves the state to 7 with no looper run, and a permanent focus loss then
        // takes it to 0.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(7, mBinder.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(0, mBinder.getState());
    }

    @Test
    public void playbackTakesOverARecordingAndEndsOnABrokenFile() throws Exception {
        File file = mp3(RecorderConstants.PATH_RECORD_ROOT, "Song.mp3", 1000000L);
        // An MP3 recording is running when playback is asked for, yet playback still starts on the
        // file.
        startRecording("audio/mpeg", true);
        mBinder.startPlayback(0, file.getPath());
        waitForState(4);
        assertEquals(file.getPath(), mBinder.getPlaybackFilePath());

        // the device's player refuses calls that its state does not allow
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // The create listener applies to players built from here on, so the player for the broken
        // file asserts on any call its state does not allow.
        File broken = mp3(RecorderConstants.PATH_RECORD_ROOT, "Broken.mp3", 1000000L);
        // setDataSource for this path throws the given IOException, and the service ends at state
        // 0 with no playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("corrupt"));
        mBinder.startPlayback(0, broken.getPath());
        waitForState(0);
        assertFalse(mBinder.isInPlayback());
    }
}
