/*
 * Supplies one row per entry, with the entry as title and the summary at the same index beneath
 * it; the count follows the entries array alone.
 */
package com.android.soundrecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class PreferenceAdapter extends BaseAdapter {
    private Context mContext;
    private CharSequence[] mEntries;
    private CharSequence[] mEntrySummaries;

    public PreferenceAdapter(Context context, CharSequence[] entries, CharSequence[] entrySummaries) {
        this.mContext = context;
        this.mEntries = entries;
        this.mEntrySummaries = entrySummaries;
    }

    public int getCount() {
        return this.mEntries.length;
    }

    public Object getItem(int position) {
        return this.mEntries[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a new row is inflated; a recycled convertView keeps its views and just gets new
            // text.
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.preference_item_layout, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.item_title);
        TextView summary = (TextView) convertView.findViewById(R.id.item_summary);
        title.setText(getItem(position).toString());
        // mEntrySummaries must be at least as long as mEntries, since positions run up to
        // getCount() - 1.
        summary.setText(this.mEntrySummaries[position]);
        return convertView;
    }
}
