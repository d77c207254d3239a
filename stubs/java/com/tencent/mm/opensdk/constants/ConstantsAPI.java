/*
 * Stand-in for the WeChat open SDK's ConstantsAPI: the types of requests and answers.
 */
package com.tencent.mm.opensdk.constants;

public interface ConstantsAPI {
    int COMMAND_SENDAUTH = 1;
}
