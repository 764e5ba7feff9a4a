/* Stand-in for the maker's sign-in token: "<authToken>,<security>", security being the Base64 AES key. */
package com.xiaomi.accountsdk.account.data;

public class ExtendedAuthToken {
    public final String security;

    private ExtendedAuthToken(String security) {
        this.security = security;
    }

    public static ExtendedAuthToken parse(String token) {
        int comma = token == null ? -1 : token.indexOf(',');
        return comma < 0 ? null : new ExtendedAuthToken(token.substring(comma + 1));
    }
}
