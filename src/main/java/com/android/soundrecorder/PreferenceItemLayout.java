/*
 * Row container implementing Checkable: the checked state lives in one field and is pushed to
 * three CheckedTextView children each time setChecked or toggle changes it. It starts unchecked,
 * and construction does not touch the children.
 */
package com.android.soundrecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class PreferenceItemLayout extends LinearLayout implements Checkable {
    private boolean isChecked;

    public PreferenceItemLayout(Context context) {
        this(context, null);
    }

    public PreferenceItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.isChecked = false;
    }

    /**
     * The ids check, item_title and item_summary must each resolve to a CheckedTextView inside
     * this layout, or the cast or the setChecked call fails.
     */
    private void changeCheckMark() {
        ((CheckedTextView) findViewById(R.id.check)).setChecked(this.isChecked);
        ((CheckedTextView) findViewById(R.id.item_title)).setChecked(this.isChecked);
        ((CheckedTextView) findViewById(R.id.item_summary)).setChecked(this.isChecked);
    }

    public boolean isChecked() {
        return this.isChecked;
    }

    public void setChecked(boolean checked) {
        this.isChecked = checked;
        changeCheckMark();
    }

    public void toggle() {
        if (this.isChecked) {
            this.isChecked = false;
        } else {
            this.isChecked = true;
        }
        changeCheckMark();
    }
}
