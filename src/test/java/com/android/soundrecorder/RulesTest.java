/*
 * Checks rules that need no screen. It covers how cloud sync names encode a record's fields and
 * recover them, and how durations, MIME types and file names are formatted. It also checks that
 * the record loader still delivers its list after overlapping load calls, and that MP3 quality is
 * read from a Xing tag.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void cloudFileNamesCarryTheRecordAndComeBack() throws Exception {
        RecordFileInfo info = new RecordFileInfo();
        info.fileName = "a/b:c_d.mp3";
        info.duration = 61;
        info.type = 1;
        info.createTime = 1234;
        String name = SyncUtils.generateSyncFileName(info);
        // Name, duration, type and create time are all recovered from the generated name. The
        // other JSON fields only supply the rest of the record.
        RecordFileInfo back = SyncUtils.resolveRecordFileInfo(new JSONObject().put("name", name)
                .put("id", "7").put("size", 8000).put("sha1", "s").put("modify_time", 5));
        // The slash and the colon do not come back as typed: '/' returns as '!' and ':' returns as
        // the fullwidth colon U+FF1A.
        assertEquals("a!b\uFF1Ac_d.mp3", back.fileName);
        assertEquals(61, back.duration);
        assertEquals(1, back.type);
        assertEquals(1234, back.createTime);

        // a name without a duration gets one from the size
        back = SyncUtils.resolveRecordFileInfo(new JSONObject().put("name", "x.mp3_1_0_1_2")
                .put("id", "7").put("size", 80000).put("sha1", "s").put("modify_time", 5));
        // A duration of 1 in the name is used as it is, and the size is ignored.
        assertEquals(1, back.duration);
        back = SyncUtils.resolveRecordFileInfo(new JSONObject().put("name", "x.mp3_0_0_1_2")
                .put("id", "7").put("size", 80000).put("sha1", "s").put("modify_time", 5));
        // A zero duration falls back to the size: here 80000 bytes give 10 seconds.
        assertEquals(10, back.duration);
    }

    @Test
    public void durationsAndTypesAreWritten() {
        // Zero is shown as one second, not as "00:00".
        assertEquals("00:01", Utils.formatDuration(0));
        // 3725 s is 1 h 2 min 5 s. Once there are hours, they get their own field.
        assertEquals("01:02:05", Utils.formatDuration(3725));
        // 3661 s is 1 h 1 min 1 s, but the spoken form drops the seconds when hours are present
        // and keeps a trailing space.
        assertEquals("1 h 1 min ", Utils.formatDurationToName(mContext, 3661));
        assertEquals("1 min 40 s", Utils.formatDurationToName(mContext, 100));
        assertEquals("01:15", Utils.formatTimeToString(mContext, 75));
        // Extension matching ignores case, and a name with no extension maps to the wildcard type.
        assertEquals("audio/mpeg", Utils.getMimeType("/a/b.MP3"));
        assertEquals("audio/amr", Utils.getMimeType("b.amr"));
        assertEquals("*/*", Utils.getMimeType("noext"));
        // A leading dot is not treated as the start of an extension.
        assertEquals("", Utils.getFileExtension(".hidden"));
        assertEquals("Recording(2)", Utils.getFileNameWithoutExtension("Recording(2).3gpp"));
    }

    @Test
    public void aRestartAskedForDuringALoadStillDeliversTheList() {
        AtomicReference<ArrayList<RecordFileInfo>> delivered = new AtomicReference<>();
        RecordLoader loader = new RecordLoader(mContext, new RecordLoader.OnDataLoadedListener() {
            public void onRecordListLoaded(ArrayList<RecordFileInfo> list) {
                delivered.set(list);
            }

            public void onRecordDurationLoaded(ArrayList<RecordFileInfo> list) {
            }

            public void onRecordMarkPointLoaded(HashMap<Long, Integer> p) {
            }
        });
        // The three calls overlap, and the listener must still receive a list even though a
        // restart was asked for mid-load.
        loader.load(false, true, false);
        loader.load(true, true, false);
        loader.load(false, true, false);
        Host.waitFor(() -> delivered.get() != null);
    }

    @Test
    public void qualityOfAMonoMpeg2VbrFileComesFromItsXingTag() throws Exception {
        File file = new File(mContext.getCacheDir(), "mono.mp3");
        byte[] frame = new byte[144];
        // MPEG-2 Layer III, 64 kbps, mono; 9 bytes of side information, then the tag with quality 30
        byte[] head = {(byte) 0xFF, (byte) 0xF3, (byte) 0x80, (byte) 0xC0};
        System.arraycopy(head, 0, frame, 0, 4);
        byte[] tag = {'X', 'i', 'n', 'g', 0, 0, 0, 8, 0, 0, 0, 30};
        // Offset 13 is the 4 header bytes plus the 9 bytes of side information, which is where the
        // tag is read from.
        System.arraycopy(tag, 0, frame, 13, tag.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(frame);
        }
        // A tag value of 30 must come back as quality 3.
        assertEquals(3, Mp3InfoGetter.parsePlaybackFileQuality(file.getPath()));
    }
}
