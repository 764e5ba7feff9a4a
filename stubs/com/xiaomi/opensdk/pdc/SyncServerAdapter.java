/* Stand-in for the maker's record sync SDK: the server a SyncFactory talks to. */
package com.xiaomi.opensdk.pdc;

public interface SyncServerAdapter {
    /** The account whose records the server keeps, or null when none is signed in. */
    String getAccountName();
}
