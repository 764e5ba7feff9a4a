/* Stand-in for the maker's cloud SDK: an error answer of the cloud server. */
package com.xiaomi.micloudsdk.exception;

public class CloudServerException extends Exception {
    public final int statusCode;

    public CloudServerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
