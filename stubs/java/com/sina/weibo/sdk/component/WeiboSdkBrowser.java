/*
 * Stand-in for the page through which the Weibo SDK gets Weibo's sign-in answer: it answers at
 * once as Weibo does for a signed-in account (uid, access_token, expires_in) and closes.
 */
package com.sina.weibo.sdk.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Random;
import java.util.UUID;

public class WeiboSdkBrowser extends Activity {
    /**
     * The account signed in to the stand-in Weibo.
     */
    public static final long UID = 1000000000L + new Random().nextInt(1000000000);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle answer = new Bundle();
        answer.putString("uid", String.valueOf(UID));
        answer.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        answer.putString("expires_in", "157679999");
        setResult(RESULT_OK, new Intent().putExtras(answer));
        finish();
    }
}
