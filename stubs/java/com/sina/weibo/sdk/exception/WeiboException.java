/*
 * Stand-in for the Weibo SDK's WeiboException: the error of a sign-in or an API request.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
