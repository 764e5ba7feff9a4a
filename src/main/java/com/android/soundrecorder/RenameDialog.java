/*
 * Asks for a new recording name, checks it as it is typed and reports the result through
 * RenameFinishListener. The constructor keeps the record and splits off its extension. onCreate
 * builds the edit field, the optional tip checkbox and both buttons before calling super.onCreate.
 * The text watcher enables OK only for a valid name. OK rebuilds the full name by appending the
 * saved extension, passing a local file an absolute path in the same folder and a cloud record
 * just the display name.
 */
package com.android.soundrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

public class RenameDialog extends AlertDialog {
    private RecordFileInfo mRecInfo;
    private RenameFinishListener mFinishListener;
    private boolean mIsShowTip;
    /**
     * Extension of the original name; the user edits only the base name, and this is appended
     * again on OK.
     */
    private String mExtension;

    private EditText mNameEdit;
    private CheckBox mNoMoreTipCheckBox;

    public RenameDialog(Context outerContext, RecordFileInfo recordInfo,
            RenameFinishListener listener, boolean isShowTip) {
        super(outerContext);

        mRecInfo = recordInfo;
        mExtension = Utils.getFileExtension(mRecInfo.fileName);
        mFinishListener = listener;
        mIsShowTip = isShowTip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final View view = getLayoutInflater().inflate(R.layout.miuix_appcompat_alert_edit_text, null);
        setTitle(R.string.rename_dialog);
        setView(view);
        // Parent folder of a local file; left empty for cloud records so the existence check below
        // is skipped.
        final String dir;

        if (!mRecInfo.inCloud) {
            dir = new File(mRecInfo.filePath).getParent();
        } else {
            dir = "";
        }

        mNameEdit = (EditText) view.findViewById(R.id.edit1);
        mNameEdit.setText(Utils.getFileNameWithoutExtension(mRecInfo.fileName));
        mNameEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Example: a 50-character name is rejected, while 49 characters passes this check.
                boolean tooLong = s != null && s.length() >= 50;
                boolean enable = true;
                // Whitespace-only input disables OK without setting an error message.
                if (TextUtils.isEmpty(s) || TextUtils.isEmpty(s.toString().trim())) {
                    enable = false;
                } else if (tooLong) {
                    mNameEdit.setError(getContext().getString(R.string.file_name_too_long));
                     enable = false;
                } else {
                    // Characters rejected anywhere in the name; the first one found sets the error
                    // and stops the scan.
                    String illegalChars = "\\/:*?\"<>|";
                    if (s != null) {
                        for (int i = 0; i < s.length(); i++) {
                            if (illegalChars.contains(String.valueOf(s.charAt(i)))) {
                                mNameEdit.setError(getContext().getString(R.string.file_name_valid));
                                enable = false;
                                break;
                            }
                        }
                        if (enable && !TextUtils.isEmpty(dir)) {
                            // Same path the OK handler will build, so a name that clashes with an
                            // existing file in the folder cannot be confirmed.
                            final File file = new File(dir, s.toString() + mExtension);
                            if (file.exists()) {
                                mNameEdit.setError(getContext()
                                        .getString(R.string.file_alreay_exist));
                                enable = false;
                            }
                        }
                    }
                }

                // Every call ends here, so the OK button state always follows the latest text.
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
            }

            public void afterTextChanged(Editable s) {
            }
        });

        mNoMoreTipCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        mNoMoreTipCheckBox.setVisibility(mIsShowTip ? View.VISIBLE : View.GONE);

        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel),
                        (OnClickListener) null);

        setButton(BUTTON_POSITIVE,
                getContext().getString(android.R.string.ok),
                new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!mRecInfo.inCloud) {
                            File oldFile = new File(mRecInfo.filePath);
                            File newFile = new File(oldFile.getParent(),
                                    mNameEdit.getText().toString() + mExtension);
                            // Only the target path is passed on; the listener does the actual
                            // rename.
                            mFinishListener.onLocalFileRenamed(newFile.getAbsolutePath());
                        } else {
                            mFinishListener
                                    .onCloudRecordRenamed(mNameEdit.getText().toString()
                                            + mExtension);
                        }

                        // The checkbox means do not show the tip again, so a checked box stores
                        // false for the rename-after-recording setting.
                        if (mIsShowTip) {
                            SoundRecorderSettings.setRenameAfterRecordingFinished(getContext(),
                                    !mNoMoreTipCheckBox.isChecked());
                        }
                    }
                });
        // Keeps the keyboard open for the edit field as soon as the dialog appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Called last so the view and buttons set above are in place when the dialog builds its
        // content.
        super.onCreate(savedInstanceState);
    }

    /**
     * Receives the confirmed name: onLocalFileRenamed for files on storage, onCloudRecordRenamed
     * for cloud-only records.
     */
    public interface RenameFinishListener {
        public void onLocalFileRenamed(String newPath);
        public void onCloudRecordRenamed(String newDisplayName);
    }
}
