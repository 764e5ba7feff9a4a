/* Stand-in for the maker's file transfer SDK: a failed or interrupted transfer. */
package cn.kuaipan.android.exception;

public class KscException extends Exception {
    public KscException(String message) {
        super(message);
    }

    public KscException(String message, Throwable cause) {
        super(message, cause);
    }
}
