/*
 * Tests the record list's selection actions: send, rename and delete. setUp writes three
 * recordings into the record root and lets the app's scan handling create their rows. It adds one
 * mark point for the first file, opens the list page and waits for 4 adapter entries. Each test
 * checks rows, picks an action by its visible title, and asserts on the started intent, the
 * dialogs, the files and the provider rows.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.soundrecorder.data.RecordDatabaseHelper;

import java.io.File;
import java.util.ArrayList;

import miui.provider.Recordings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest extends Host {
    private SoundRecorder mActivity;
    private ListView mList;
    private File mFirst;
    private File mSecond;
    private File mThird;

    @Before
    public void setUp() throws Exception {
        mFirst = ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "First.mp3", 2000000L);
        mSecond = ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "Second.mp3", 1000000L);
        // The .amr extension gives this file a MIME type different from the two .mp3 files, which
        // the three-file send depends on.
        mThird = ListTest.mp3(RecorderConstants.PATH_RECORD_ROOT, "Voice.amr", 500000L);
        // the media scanner's notice makes the app write their rows
        Host.scanFinished();
        // Waits until the provider holds exactly three record rows, so the activity opens on a
        // complete list.
        Host.waitFor(() -> {
            try (Cursor rows = Host.query(RecordDatabaseHelper.Records.CONTENT_URI, null)) {
                return rows.getCount() == 3;
            }
        });
        // A mark point tied to the first file by both its SHA-1 and its path.
        // deletesFilesRowsAndMarks expects it to show as count 1 and to go away with the file.
        ContentValues mark = new ContentValues();
        mark.put("file_sha1", Recordings.getSha1(mFirst));
        mark.put("path", mFirst.getPath());
        mark.put("time_point", 1000);
        Host.APP.getContentResolver().insert(RecordDatabaseHelper.MarkPoints.CONTENT_URI, mark);
        mActivity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        ListTest.click(mActivity.findViewById(R.id.btn_list));
        mList = mActivity.findViewById(android.R.id.list);
        // There are 4 entries for 3 files; the tests address First, Second and Voice as positions
        // 1, 2 and 3.
        Host.waitFor(() -> mList.getAdapter().getCount() == 4);
    }

    /** A long press checks the row, which starts the list's action mode. */
    private void select(int... positions) {
        for (int position : positions) {
            mList.setItemChecked(position, true);
        }
        // Idles so that the checked state reaches the action mode before its menu is searched.
        Host.idle(10);
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly. Returns null
     * when none matches, which menu() turns into an assertion failure.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the action by its localized title anywhere in the window, asserts that it is enabled,
     * and clicks it. The action titles must therefore be shown as text somewhere in the view tree.
     */
    private void menu(int titleId) {
        View item = findText(mActivity.getWindow().getDecorView(), mActivity.getString(titleId));
        assertNotNull(item);
        assertTrue(item.isEnabled());
        item.performClick();
        Host.idle(10);
    }

    /**
     * One file is sent as ACTION_SEND with its file URI as the single stream. Two .mp3 files are
     * sent as ACTION_SEND_MULTIPLE with a URI list under audio/mpeg.
     */
    @Test
    public void sendsOneOrMoreFiles() {
        select(1);
        menu(R.string.menu_send);
        Intent send = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        assertEquals(Uri.fromFile(mFirst), send.getParcelableExtra(Intent.EXTRA_STREAM));

        select(1, 2);
        menu(R.string.menu_send);
        send = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("audio/mpeg", send.getType());

        // files of different types go as any type
        select(1, 2, 3);
        menu(R.string.menu_send);
        send = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Uri.fromFile(mThird), send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(2));
        assertEquals("*/*", send.getType());
    }

    @Test
    public void renamesAndRefusesBadNames() {
        // A two-file send runs first, so the rename happens after an earlier action on the same
        // list.
        select(1, 2);
        menu(R.string.menu_send);
        select(1);
        menu(R.string.menu_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit1);
        // The dialog offers the current name without its extension.
        assertEquals("First", name.getText().toString());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Each pair is an input and its expected error. A blank name disables OK with no error
        // shown. A 51-character name is too long, a colon is refused, and the name of an existing
        // file is refused.
        String[][] refusals = {
                {" ", null},
                {"012345678901234567890123456789012345678901234567890", mActivity.getString(R.string.file_name_too_long)},
                {"a:b", mActivity.getString(R.string.file_name_valid)},
                {"Second", mActivity.getString(R.string.file_alreay_exist)},
        };
        for (String[] refusal : refusals) {
            // The error is cleared before each input, so a message left by the previous input
            // cannot satisfy the next assertion.
            name.setError(null);
            name.setText(refusal[0]);
            assertFalse(refusal[0], ok.isEnabled());
            assertEquals(refusal[1], name.getError() == null ? null : name.getError().toString());
        }
        name.setText("Third");
        assertTrue(ok.isEnabled());
        ok.performClick();
        Host.idle(10);
        // The rename keeps the .mp3 extension and moves the file itself, so the old path no longer
        // exists.
        File renamed = new File(RecorderConstants.PATH_RECORD_ROOT, "Third.mp3");
        assertTrue(renamed.exists());
        assertFalse(mFirst.exists());
        // the media store is told to drop the old path
        ShadowContentResolver.DeleteStatement media = null;
        // Keeps the last delete sent to the media authority. Its first selection argument must be
        // the old absolute path.
        for (ShadowContentResolver.DeleteStatement statement
                : shadowOf(Host.APP.getContentResolver()).getDeleteStatements()) {
            if ("media".equals(statement.getUri().getAuthority())) {
                media = statement;
            }
        }
        assertEquals(mFirst.getAbsolutePath(), media.getSelectionArgs()[0]);
        // The record row follows the new path, takes the new file name, and is marked dirty for
        // the next sync.
        try (Cursor row = Host.query(RecordDatabaseHelper.Records.CONTENT_URI, "file_path=?", renamed.getPath())) {
            assertEquals("Third.mp3", row.getString(row.getColumnIndex("file_name")));
            assertEquals(1, row.getInt(row.getColumnIndex("sync_dirty")));
        }
        // Position 1 now reads Third, which shows the list reloaded after the rename.
        assertEquals("Third", ((TextView) mList.getAdapter().getView(1, null, mList)
                .findViewById(R.id.txt_pickname)).getText().toString());
    }

    @Test
    public void deletesFilesRowsAndMarks() throws Exception {
        // Waits until the first record's row shows a mark count of 1, so the mark from setUp is
        // loaded before anything is deleted.
        Host.waitFor(() -> "1".equals(((TextView) mList.getAdapter().getView(1, null, mList)
                .findViewById(R.id.txt_markpoint_count)).getText().toString()));
        select(1);
        menu(R.string.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.delete_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One delete leaves 3 adapter entries, 2 record rows and no mark rows, and the second file
        // is untouched.
        Host.waitFor(() -> mList.getAdapter().getCount() == 3);
        assertFalse(mFirst.exists());
        assertTrue(mSecond.exists());
        try (Cursor rows = Host.query(RecordDatabaseHelper.Records.CONTENT_URI, null)) {
            assertEquals(2, rows.getCount());
        }
        try (Cursor marks = Host.query(RecordDatabaseHelper.MarkPoints.CONTENT_URI, null)) {
            assertEquals(0, marks.getCount());
        }
    }
}
