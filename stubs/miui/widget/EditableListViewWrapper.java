/* Stand-in for the phone maker's editable list wrapper: drives the wrapped list's multiple-choice modal mode. */
package miui.widget;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class EditableListViewWrapper {
    private final AbsListView mListView;
    private boolean mInActionMode;

    public EditableListViewWrapper(AbsListView listView) {
        mListView = listView;
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void setMultiChoiceModeListener(final EditableListView.MultiChoiceModeListener l) {
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                l.onItemCheckedStateChanged(mode, position, id, checked);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mInActionMode = l.onCreateActionMode(mode, menu);
                return mInActionMode;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return l.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return l.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mInActionMode = false;
                l.onDestroyActionMode(mode);
            }
        });
    }

    public void clearChoices() {
        mListView.clearChoices();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return mListView.getCheckedItemPositions();
    }

    public int getCheckedItemCount() {
        return mListView.getCheckedItemCount();
    }

    public boolean isInActionMode() {
        return mInActionMode;
    }
}
