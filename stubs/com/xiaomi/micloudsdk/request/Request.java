/* Stand-in for the maker's cloud SDK: signed requests to the cloud server. */
package com.xiaomi.micloudsdk.request;

import android.content.Context;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.util.Map;

public class Request {
    public static void init(Context context) {
    }

    public static String secureGet(String userId, ExtendedAuthToken token, String url,
            Map<String, String> params) throws CloudServerException {
        throw new CloudServerException(503, "No cloud server");
    }

    public static String securePost(String userId, ExtendedAuthToken token, String url,
            Map<String, String> params) throws CloudServerException {
        throw new CloudServerException(503, "No cloud server");
    }
}
