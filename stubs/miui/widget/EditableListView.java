/* Stand-in for the phone maker's editable list: its multiple-choice listener. */
package miui.widget;

import android.view.ActionMode;
import android.widget.AbsListView;

public class EditableListView {
    public interface MultiChoiceModeListener extends AbsListView.MultiChoiceModeListener {
        void onAllItemCheckedStateChanged(ActionMode mode, boolean checked);
    }
}
