// Stand-in for WeChat's OAuth API (its sns/oauth2/access_token and sns/userinfo answers), which
// can't be reached here. NapServer serves it under /sns/ on its own address, which the app's
// setting wechat_api (res/values/server.xml) names. A code is traded once for an access_token
// and an openid; a code already used, or none, is answered with an errcode and no token. A token
// it issued gets its user's profile (openid, nickname, sex, headimgurl). As WeChat does, errors
// are answered with status 200 and {"errcode", "errmsg"}.
package cn.allenex.naptime.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class WeChatApi implements HttpHandler {
    private final Set<String> mUsedCodes = new HashSet<>();
    /** Access tokens to the profile of the user they were issued for. */
    private final Map<String, JsonObject> mProfiles = new HashMap<>();
    private int mNextUser = 1;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new NapServer.Exchange(exchange).mQuery;
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        synchronized (this) {
            if (path.equals("/sns/oauth2/access_token")) {
                answer = accessToken(query.get("code"));
            } else if (path.equals("/sns/userinfo")) {
                JsonObject profile = mProfiles.get(query.get("access_token"));
                answer = profile != null && profile.get("openid").getAsString().equals(query.get("openid"))
                        ? profile : error(40001, "invalid credential, access_token is invalid");
            } else {
                answer = error(40066, "invalid url");
            }
        }
        System.out.println("WeChatApi: GET " + path + (answer.has("errcode") ? " -> errcode " + answer.get("errcode") : ""));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private JsonObject accessToken(String code) {
        if (code == null || code.isEmpty()) {
            return error(40029, "invalid code");
        }
        if (!mUsedCodes.add(code)) {
            return error(40163, "code been used");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("openid", "o" + UUID.randomUUID().toString().replace("-", ""));
        profile.addProperty("nickname", "WeChat user " + mNextUser++);
        profile.addProperty("sex", 0);
        profile.addProperty("headimgurl", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        mProfiles.put(token, profile);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("expires_in", 7200);
        json.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        json.add("openid", profile.get("openid"));
        json.addProperty("scope", "snsapi_userinfo");
        return json;
    }

    private static JsonObject error(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("errcode", code);
        json.addProperty("errmsg", message);
        return json;
    }
}
