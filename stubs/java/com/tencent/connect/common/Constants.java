/*
 * Stand-in for the Tencent (QQ) open SDK's Constants: the request codes of its activity results.
 */
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final String KEY_RESPONSE = "key_response";
}
