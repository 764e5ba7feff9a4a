/* Stand-in for the maker's file transfer SDK: an item that is moved to or from the cloud. */
package cn.kuaipan.android.kss;

public class KssMaster {
    public interface IRemote {
        String getIdentity();
    }
}
