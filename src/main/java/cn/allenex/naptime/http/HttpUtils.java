package cn.allenex.naptime.http;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.file.Constants;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.utils.GsonUTCDateAdapter;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Date;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's requests to its server, through one OkHttpClient. Every request is enqueued, and its
 * answer arrives on the callback given last, on an OkHttp thread; callers only check
 * isSuccessful() and read the JSON body. The base address (ServerConfig) and the stored user's
 * token are read when each request is made, so a host or user stored just before a call is the
 * one it uses.
 */
public class HttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private static HttpUtils mInstance;
    private OkHttpClient mOkHttpClient;

    /**
     * The statistics a record's page can show. The ordinal is the Statistics page index, so the
     * order is fixed.
     */
    public enum DataSource {
        sleep_index, relax_index, relax_duration
    }

    public static HttpUtils getInstance() {
        if (null == mInstance) {
            synchronized (HttpUtils.class) {
                if (null == mInstance) {
                    mInstance = new HttpUtils();
                }
            }
        }
        return mInstance;
    }

    private HttpUtils() {
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * JSON as the server has it: only the fields named by @SerializedName, dates "yyyy-MM-dd".
     */
    private static Gson getUserGson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").setExclusionStrategies(new SerializedOnly()).create();
    }

    /**
     * Records carry their times in UTC (GsonUTCDateAdapter), as the server answers them.
     */
    private static Gson getRecordGson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .setExclusionStrategies(new SerializedOnly()).create();
    }

    private static String getToken() {
        User user = new UserDao(Application.getInstance()).getUser();
        return user == null ? null : user.getToken();
    }

    private static HttpUrl.Builder url(String path) {
        return HttpUrl.get(ServerConfig.getInstance().getHost()).newBuilder(path);
    }

    /**
     * A request to the server on behalf of the stored user, if there is one.
     */
    private static Request.Builder request(HttpUrl.Builder url) {
        Request.Builder builder = new Request.Builder().url(url.build());
        String token = getToken();
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    private static RequestBody json(JsonObject json) {
        return RequestBody.create(JSON, json.toString());
    }

    private static JsonObject object(String... keyValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    private void enqueue(Request.Builder request, Callback callback) {
        mOkHttpClient.newCall(request.build()).enqueue(callback);
    }

    private void get(String path, Callback callback) {
        enqueue(request(url(path)), callback);
    }

    private void post(String path, JsonObject body, Callback callback) {
        enqueue(request(url(path)).post(json(body)), callback);
    }

    /**
     * Answers the account's tokens: User JSON with access_token and refresh_token.
     */
    public void authToken(String account, String password, Callback callback) {
        post("auth/token", object("account", account, "password", password), callback);
    }

    /**
     * Trades the stored user's refresh token for new tokens (User JSON, as authToken).
     */
    public void refreshToken(Callback callback) {
        User user = new UserDao(Application.getInstance()).getUser();
        post("auth/refresh", object("refresh_token", user == null ? null : user.getRefreshToken()), callback);
    }

    /**
     * The signed-in user's profile, with its server (name, region, endpoint).
     */
    public void getUserInfoSelf(Callback callback) {
        get("users/self", callback);
    }

    /**
     * Sends the stored user's profile, as it is now.
     */
    public void updateUserInfo(Callback callback) {
        User user = new UserDao(Application.getInstance()).getUser();
        enqueue(request(url("users/self")).put(json(getUserGson().toJsonTree(user).getAsJsonObject())), callback);
    }

    /**
     * Creates the account (phone or e-mail, password, profile) on the named server; answers its
     * User JSON with the id.
     */
    public void userRegister(User user, String serverName, Callback callback) {
        JsonObject json = getUserGson().toJsonTree(user).getAsJsonObject();
        json.addProperty("phone", user.getPhone());
        json.addProperty("email", user.getEmail());
        json.addProperty("password", user.getPassword());
        json.addProperty("server_name", serverName);
        post("users", json, callback);
    }

    /**
     * A 2xx answer means the account exists; any other, that it is free.
     */
    public void userCheck(String account, Callback callback) {
        enqueue(request(url("users/check").addQueryParameter("account", account)), callback);
    }

    /**
     * Sends a code to the account (phone or e-mail) for a new password.
     */
    public void passwordForget(String account, Callback callback) {
        post("password/forget", object("account", account), callback);
    }

    /**
     * Checks the code passwordForget sent; it stays valid for passwordReset.
     */
    public void passwordSecurityVerify(String account, String code, Callback callback) {
        post("password/verify", object("account", account, "code", code), callback);
    }

    public void passwordReset(String account, String password, String code, Callback callback) {
        post("password/reset", object("account", account, "password", password, "code", code), callback);
    }

    public void passwordChange(String oldPassword, String newPassword, Callback callback) {
        post("password/change", object("old_password", oldPassword, "password", newPassword), callback);
    }

    /**
     * Sends a code to the signed-in user's phone or, without one, e-mail.
     */
    public void userSecurity(Callback callback) {
        post("users/self/security", new JsonObject(), callback);
    }

    /**
     * Checks the code userSecurity sent; the phone (or e-mail) it went to becomes verified.
     */
    public void userSecurityCheck(String code, Callback callback) {
        post("users/self/security/check", object("code", code), callback);
    }

    /**
     * Sends a code to the current phone, before changing it.
     */
    public void userPhoneModify(Callback callback) {
        post("users/self/phone/modify", new JsonObject(), callback);
    }

    public void userPhoneModifyCheck(String code, Callback callback) {
        post("users/self/phone/modify/check", object("code", code), callback);
    }

    /**
     * Sends a code to the new phone.
     */
    public void userPhoneBind(String phone, Callback callback) {
        post("users/self/phone/bind", object("phone", phone), callback);
    }

    /**
     * Checks the code userPhoneBind sent; the phone becomes the user's, verified.
     */
    public void userPhoneBindCheck(String phone, String code, Callback callback) {
        post("users/self/phone/bind/check", object("phone", phone, "code", code), callback);
    }

    /**
     * Answers an AppVersion when there is a newer version; a non-2xx or empty answer means none.
     */
    public void appVersion(String versionName, Callback callback) {
        enqueue(request(url("app/version").addQueryParameter("platform", "android")
                .addQueryParameter("version", versionName)), callback);
    }

    /**
     * Answers model.Firmware, the newest headband firmware and the url of its file.
     */
    public void getFirmware(Callback callback) {
        get("firmware", callback);
    }

    /**
     * Answers HttpList of MusicChannel.
     */
    public void getChannels(Callback callback) {
        get("music/channels", callback);
    }

    /**
     * Answers HttpList of Music of a server channel.
     */
    public void getChannelMusics(int channelId, Callback callback) {
        get("music/channels/" + channelId + "/musics", callback);
    }

    /**
     * Answers HttpList of Music the server picks for the user (the smart channel).
     */
    public void getSmartMusics(Callback callback) {
        get("music/smart", callback);
    }

    public void musicLike(int id, Callback callback) {
        enqueue(request(url("music/likes/" + id)).put(json(new JsonObject())), callback);
    }

    public void musicUnlike(int id, Callback callback) {
        enqueue(request(url("music/likes/" + id)).delete(), callback);
    }

    /**
     * Answers HttpList of Music the user likes.
     */
    public void getMusicLike(Callback callback) {
        get("music/likes", callback);
    }

    /**
     * Fetches a file by its full url (a song, a record file, the firmware); the body is left to
     * the callback to stream.
     */
    public void downloadFile(String url, Callback callback) {
        enqueue(new Request.Builder().url(url), callback);
    }

    /**
     * Answers the server's copy of the record, with the server id.
     */
    public void uploadRecord(Record record, Callback callback) {
        enqueue(request(url("records")).post(RequestBody.create(JSON, getRecordGson().toJson(record))), callback);
    }

    /**
     * name is the record's file name ("yyyy-MM-dd-HH-mm-ss"); the file is the one FileUtil writes
     * under the raw dir with the .raw extension.
     */
    public void uploadRecordFileRaw(long recordId, String name, Callback callback) {
        uploadRecordFile(recordId, "raw", new File(new File(Application.getInstance().getFilesDir(),
                Constants.RECORD_RAW_FILE), name + ".raw"), callback);
    }

    /**
     * As uploadRecordFileRaw, for the analyzed file (.analyzed under the analyzed dir).
     */
    public void uploadRecordFileAnalyzed(long recordId, String name, Callback callback) {
        uploadRecordFile(recordId, "analyzed", new File(new File(Application.getInstance().getFilesDir(),
                Constants.RECORD_ANALYZED_FILE), name + ".analyzed"), callback);
    }

    private void uploadRecordFile(long recordId, String kind, File file, Callback callback) {
        enqueue(request(url("records/" + recordId + "/files/" + kind)).put(RequestBody.create(OCTET_STREAM, file)), callback);
    }

    public void deleteRecord(long recordId, Callback callback) {
        enqueue(request(url("records/" + recordId)).delete(), callback);
    }

    /**
     * Answers HttpList of Record, newest first: at most count records whose ids lie between from
     * and to, both excluded.
     */
    public void getRecordsList(long from, long to, int count, Callback callback) {
        enqueue(request(url("records").addQueryParameter("from", String.valueOf(from))
                .addQueryParameter("to", String.valueOf(to))
                .addQueryParameter("count", String.valueOf(count))), callback);
    }

    public void updateRecordQuality(long recordId, int quality, Callback callback) {
        JsonObject json = new JsonObject();
        json.addProperty("user_quality", quality);
        enqueue(request(url("records/" + recordId + "/quality")).put(json(json)), callback);
    }

    /**
     * Answers a RecordFile (size, url) for the record's analyzed file.
     */
    public void getRecordFileInfoAnalyzed(long recordId, Callback callback) {
        get("records/" + recordId + "/files/analyzed", callback);
    }

    /**
     * Answers HttpList of Message.
     */
    public void messagesAvailable(Callback callback) {
        get("messages/available", callback);
    }

    /**
     * The page (for a WebView, which sends no header: the token goes in the url) of a record's
     * statistics.
     */
    public String getStatisticsUrl(long recordId, DataSource dataSource) {
        HttpUrl.Builder url = url("statistics/" + recordId + "/" + dataSource.name());
        String token = getToken();
        if (token != null) {
            url.addQueryParameter("access_token", token);
        }
        return url.build().toString();
    }

    /**
     * Leaves out the fields the server does not know (those without @SerializedName, such as local
     * ids and flags).
     */
    private static class SerializedOnly implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(SerializedName.class) == null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
