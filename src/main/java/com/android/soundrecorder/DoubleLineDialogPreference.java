/*
 * List preference whose dialog shows each entry with a second line from mEntrySummaries through
 * PreferenceAdapter, and commits a choice on the first tap instead of waiting for an OK button.
 * setEntrySummaries must be called before the dialog opens. onPrepareDialogBuilder records the
 * tapped index, and onDialogClosed turns that index into the stored value.
 */
package com.android.soundrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class DoubleLineDialogPreference extends ListPreference {
    /**
     * Index into the entry arrays of the chosen row; -1 when the current value matches no entry.
     */
    private int mClickedDialogEntryIndex;
    private CharSequence[] mEntrySummaries;

    public DoubleLineDialogPreference(Context context) {
        this(context, null);
    }

    public DoubleLineDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence[] getEntrySummaries() {
        return this.mEntrySummaries;
    }

    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        CharSequence[] charSequences = getEntryValues();
        // The guards keep an unselected dialog or a missing values array from being indexed; a
        // change listener that returns false vetoes the change.
        if (positiveResult && this.mClickedDialogEntryIndex >= 0 && charSequences != null) {
            String value = charSequences[this.mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        if (entries == null || entryValues == null || this.mEntrySummaries == null) {
            throw new IllegalStateException("Preference requires an entries array and an entryValues array.");
        }
        // The current value's index preselects its row, with no row preselected when it is -1. A
        // tap stores the row and reports a positive click, so the dismiss path closes the dialog
        // with positiveResult true.
        builder.setSingleChoiceItems(new PreferenceAdapter(getContext(), getEntries(), this.mEntrySummaries), this.mClickedDialogEntryIndex = findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DoubleLineDialogPreference.this.mClickedDialogEntryIndex = which;
                DoubleLineDialogPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // Drops the OK button, since a tap already commits.
        builder.setPositiveButton(null, null);
    }

    public void setEntrySummaries(int entrySummariesResId) {
        this.mEntrySummaries = getContext().getResources().getTextArray(entrySummariesResId);
    }
}
