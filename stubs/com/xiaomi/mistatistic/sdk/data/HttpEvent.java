/* Stand-in for the maker's statistics SDK: one HTTP event. */
package com.xiaomi.mistatistic.sdk.data;

public class HttpEvent {
    private final String mUrl;

    public HttpEvent(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
