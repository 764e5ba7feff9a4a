/*
 * Stand-in for the phone maker's cloud state view: shows the total text it is given and the
 * unsynced text from its provider, refreshed on changes of the provider's authority while registered.
 */
package miui.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

public class MiCloudStateView extends TextView {
    public interface ISyncInfoProvider {
        String getAuthority();

        int[] getUnsyncedCount(Context context);

        String getUnsyncedCountText(Context context, int[] unsyncedCounts);
    }

    private ISyncInfoProvider mProvider;
    private CharSequence mTotalText = "";
    private String mUnsyncedText = "";
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            updateState();
        }
    };

    public MiCloudStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSyncInfoProvider(ISyncInfoProvider provider) {
        mProvider = provider;
    }

    public void setTotalCountText(CharSequence text) {
        mTotalText = text;
        refresh();
    }

    public void updateState() {
        if (mProvider != null) {
            mUnsyncedText = mProvider.getUnsyncedCountText(getContext(), mProvider.getUnsyncedCount(getContext()));
        }
        refresh();
    }

    private void refresh() {
        setText(mTotalText + "\n" + mUnsyncedText);
    }

    public void registerObserver() {
        getContext().getContentResolver().registerContentObserver(
                Uri.parse("content://" + mProvider.getAuthority()), true, mObserver);
        updateState();
    }

    public void unregisterObserver() {
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }
}
