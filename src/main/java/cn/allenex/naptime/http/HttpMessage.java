package cn.allenex.naptime.http;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a refused request (any non-2xx): {"message": "..."}, text meant for the
 * user.
 */
public class HttpMessage {

    @SerializedName("message")
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "HttpMessage{" +
                "mMessage='" + mMessage + '\'' +
                '}';
    }
}
