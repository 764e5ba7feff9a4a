/* Stand-in for the maker's file transfer SDK: progress of a transfer as (bytes so far, total). */
package cn.kuaipan.android.http;

public interface IKscTransferListener {
    void onDataReceived(long current, long total);

    void onDataSended(long current, long total);

    abstract class KscTransferListener implements IKscTransferListener {
    }
}
