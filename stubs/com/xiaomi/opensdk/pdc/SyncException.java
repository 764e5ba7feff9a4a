/* Stand-in for the maker's record sync SDK: a sync that could not be run. */
package com.xiaomi.opensdk.pdc;

public class SyncException extends Exception {
    public SyncException(String message) {
        super(message);
    }
}
