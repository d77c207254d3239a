/*
 * Stand-in for the activity through which the Tencent (QQ) open SDK gets QQ's sign-in answer: it
 * answers at once as QQ does for a signed-in account (openid, access_token, expires_in) and
 * closes.
 */
package com.tencent.connect.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class AssistActivity extends Activity {
    /**
     * The account signed in to the stand-in QQ.
     */
    private static final String OPEN_ID = UUID.randomUUID().toString().replace("-", "").toUpperCase();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject answer = new JSONObject()
                    .put("ret", 0)
                    .put("openid", OPEN_ID)
                    .put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase())
                    .put("expires_in", 7776000);
            setResult(RESULT_OK, new Intent().putExtra(Constants.KEY_RESPONSE, answer.toString()));
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
