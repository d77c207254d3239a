/*
 * Stand-in for Xiaomi's MiPushClient (push SDK): the account set for the device is kept; no push
 * service is reached.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static String sUserAccount;

    public static synchronized void setUserAccount(Context context, String userAccount, String category) {
        sUserAccount = userAccount;
    }

    public static synchronized void unsetUserAccount(Context context, String userAccount, String category) {
        if (userAccount != null && userAccount.equals(sUserAccount)) {
            sUserAccount = null;
        }
    }
}
