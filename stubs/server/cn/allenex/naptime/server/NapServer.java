// Stand-in for the app's server (its account, record, music and message service), which can't be
// had here. A small working HTTP server on this machine's loopback, answering exactly the
// requests cn.allenex.naptime.http.HttpUtils makes, with the JSON the app reads, and doing the
// work in memory: accounts (phone or e-mail and password), tokens and their refresh, verification
// codes (random, written to this server's log, one per request, spent by the check that uses
// them), phone binding and verified flags, profiles, records with paging, quality and deletes,
// record files, music channels with songs (short silent WAVs it makes), likes, messages (from
// stubs/server/messages.json), the app version, the headband firmware and statistics pages.
// A refused request answers a non-2xx with {"message": ...}. Under /sns/ it also serves the
// WeChat OAuth stand-in (WeChatApi).
// Start by hand from the project directory (it reads stubs/server/messages.json there):
//   java -cp <test class path> cn.allenex.naptime.server.NapServer [port]   (port 8960 by default)
package cn.allenex.naptime.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NapServer {
    private static final String MESSAGES_FILE = "stubs/server/messages.json";
    /** Newest app version; below SUGGESTED_BELOW an update is suggested, below UNSUPPORTED_BELOW required. */
    private static final String APP_LATEST = "1.7.1";
    private static final String APP_SUGGESTED_BELOW = "1.7.0";
    private static final String APP_UNSUPPORTED_BELOW = "1.5.0";
    private static final String FIRMWARE_VERSION = "2.1.0";
    private static final String[][] CHANNELS = {
            {"Ocean", "Slow waves for a light nap"},
            {"Forest", "Birds and wind in the trees"},
            {"Piano", "Quiet piano pieces"},
    };
    private static final int SONGS_PER_CHANNEL = 3;

    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private String mBase;

    private final List<Account> mAccounts = new ArrayList<>();
    /** Access and refresh tokens to the account they were given to. */
    private final Map<String, Account> mTokens = new HashMap<>();
    private final Map<String, Account> mRefreshTokens = new HashMap<>();
    /** Pending codes by purpose, account and address; and the last code sent to each address. */
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mLastCodes = new HashMap<>();
    /** Records by id, with their owner and uploaded files ("raw", "analyzed"). */
    private final Map<Long, JsonObject> mRecords = new LinkedHashMap<>();
    private final Map<Long, Account> mRecordOwners = new HashMap<>();
    private final Map<String, byte[]> mRecordFiles = new HashMap<>();
    private long mNextAccountId = 1;
    private long mNextRecordId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8960;
        String base = new NapServer().start(port);
        System.out.println("NapServer: serving " + base);
    }

    /**
     * Starts on the loopback address (port 0 = any free port) and answers the base address.
     */
    public String start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        mServer.createContext("/", this::handle);
        mServer.createContext("/sns/", new WeChatApi());
        mServer.start();
        mBase = "http://" + loopback.getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
        return mBase;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * For tests and development: the last code sent to the phone or e-mail (also in the log).
     */
    public synchronized String lastCode(String address) {
        return mLastCodes.get(address);
    }

    /** A refused request. */
    private static class Refused extends RuntimeException {
        final int mStatus;

        Refused(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    /** A request and its answer (WeChatApi reads its query too). */
    static class Exchange {
        final String mMethod;
        final String mPath;
        final Map<String, String> mQuery = new HashMap<>();
        final byte[] mBody;
        final String mToken;
        int mStatus = 200;
        String mType = "application/json; charset=utf-8";
        /** Left null by requests that answer nothing but their status: an empty body. */
        byte[] mAnswer;

        Exchange(HttpExchange exchange) throws IOException {
            mMethod = exchange.getRequestMethod();
            mPath = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    mQuery.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
            }
            mBody = readAll(exchange.getRequestBody());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            mToken = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7) : mQuery.get("access_token");
        }

        JsonObject json() {
            try {
                JsonElement json = JsonParser.parseString(new String(mBody, StandardCharsets.UTF_8));
                return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new Refused(400, "Malformed request");
            }
        }

        String string(String key) {
            JsonObject json = json();
            return Account.has(json, key) ? json.get(key).getAsString() : null;
        }

        void answer(JsonElement json) {
            mAnswer = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        void answer(String type, byte[] bytes) {
            mType = type;
            mAnswer = bytes;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange httpExchange) throws IOException {
        Exchange exchange = new Exchange(httpExchange);
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (Refused refused) {
            exchange.mStatus = refused.mStatus;
            exchange.answer(message(refused.getMessage()));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            exchange.mStatus = 500;
            exchange.answer(message("Server error"));
        }
        System.out.println("NapServer: " + exchange.mMethod + " /" + exchange.mPath + " -> " + exchange.mStatus);
        httpExchange.getResponseHeaders().set("Content-Type", exchange.mType);
        if (exchange.mAnswer == null || exchange.mAnswer.length == 0) {
            httpExchange.sendResponseHeaders(exchange.mStatus, -1);
        } else {
            httpExchange.sendResponseHeaders(exchange.mStatus, exchange.mAnswer.length);
            try (OutputStream out = httpExchange.getResponseBody()) {
                out.write(exchange.mAnswer);
            }
        }
        httpExchange.close();
    }

    private static JsonObject message(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        return json;
    }

    private static JsonObject list(JsonArray list) {
        JsonObject json = new JsonObject();
        json.addProperty("count", list.size());
        json.add("list", list);
        return json;
    }

    /**
     * The requests HttpUtils makes; "{n}" in a route is a number.
     */
    private void route(Exchange ex) throws IOException {
        String route = ex.mMethod + " " + ex.mPath.replaceAll("/\\d+(?=/|$)", "/{n}");
        Matcher numbers = Pattern.compile("/(\\d+)(?=/|$)").matcher(ex.mPath);
        long n = numbers.find() ? Long.parseLong(numbers.group(1)) : -1;
        switch (route) {
            case "POST auth/token": authToken(ex); break;
            case "POST auth/refresh": refreshToken(ex); break;
            case "POST users": register(ex); break;
            case "GET users/check":
                if (find(ex.mQuery.get("account")) == null) throw new Refused(404, "Account not found");
                break;
            case "GET users/self": ex.answer(profile(user(ex))); break;
            case "PUT users/self": user(ex).update(ex.json()); break;
            case "POST password/forget": passwordForget(ex); break;
            case "POST password/verify": passwordVerify(ex, false); break;
            case "POST password/reset": passwordVerify(ex, true); break;
            case "POST password/change": passwordChange(ex); break;
            case "POST users/self/security": security(ex); break;
            case "POST users/self/security/check": securityCheck(ex); break;
            case "POST users/self/phone/modify": phoneModify(ex); break;
            case "POST users/self/phone/modify/check": phoneModifyCheck(ex); break;
            case "POST users/self/phone/bind": phoneBind(ex); break;
            case "POST users/self/phone/bind/check": phoneBindCheck(ex); break;
            case "GET app/version": appVersion(ex); break;
            case "GET firmware": firmware(ex); break;
            case "GET files/firmware.bin": ex.answer("application/octet-stream", Media.firmware(4096)); break;
            case "GET music/channels": channels(ex); break;
            case "GET music/channels/{n}/musics": channelSongs(ex, (int) n); break;
            case "GET music/smart": smartSongs(ex); break;
            case "GET music/likes": likes(ex); break;
            case "PUT music/likes/{n}": like(ex, (int) n, true); break;
            case "DELETE music/likes/{n}": like(ex, (int) n, false); break;
            case "GET records": records(ex); break;
            case "POST records": uploadRecord(ex); break;
            case "DELETE records/{n}": deleteRecord(ex, n); break;
            case "PUT records/{n}/quality": quality(ex, n); break;
            case "PUT records/{n}/files/raw": uploadFile(ex, n, "raw"); break;
            case "PUT records/{n}/files/analyzed": uploadFile(ex, n, "analyzed"); break;
            case "GET records/{n}/files/analyzed": fileInfo(ex, n, "analyzed"); break;
            case "GET messages/available": messages(ex); break;
            default: files(ex);
        }
    }

    /**
     * What is served by url alone (the links in JSON answers): songs, covers, record files,
     * message and statistics pages.
     */
    private void files(Exchange ex) throws IOException {
        Matcher m;
        if (!ex.mMethod.equals("GET")) {
            throw new Refused(404, "Not found");
        } else if ((m = Pattern.compile("files/music/(\\d+)\\.wav").matcher(ex.mPath)).matches()
                && isSong(Integer.parseInt(m.group(1)))) {
            ex.answer("audio/wav", Media.silentWav(2));
        } else if ((m = Pattern.compile("files/covers/(\\d+)\\.png").matcher(ex.mPath)).matches()
                && Integer.parseInt(m.group(1)) < CHANNELS.length) {
            ex.answer("image/png", Media.png(0x3060A0 + 0x202020 * Integer.parseInt(m.group(1))));
        } else if ((m = Pattern.compile("files/records/(\\d+)/(raw|analyzed)").matcher(ex.mPath)).matches()
                && mRecordFiles.containsKey(m.group(1) + "/" + m.group(2))) {
            ex.answer("application/octet-stream", mRecordFiles.get(m.group(1) + "/" + m.group(2)));
        } else if (ex.mPath.equals("app/releases")) {
            html(ex, "Naptime " + APP_LATEST, "<p>The newest version of the app.</p>");
        } else if ((m = Pattern.compile("messages/(\\d+)").matcher(ex.mPath)).matches()) {
            messagePage(ex, Integer.parseInt(m.group(1)));
        } else if ((m = Pattern.compile("statistics/(\\d+)/(sleep_index|relax_index|relax_duration)").matcher(ex.mPath)).matches()) {
            statistics(ex, Long.parseLong(m.group(1)), m.group(2));
        } else {
            throw new Refused(404, "Not found");
        }
    }

    // Accounts and tokens

    private Account find(String account) {
        for (Account each : mAccounts) {
            if (account != null && (account.equals(each.mPhone) || account.equalsIgnoreCase(each.mEmail))) {
                return each;
            }
        }
        return null;
    }

    private Account user(Exchange ex) {
        Account account = ex.mToken == null ? null : mTokens.get(ex.mToken);
        if (account == null) throw new Refused(401, "Please sign in again");
        return account;
    }

    private JsonObject server(String name) {
        JsonObject server = new JsonObject();
        server.addProperty("name", name);
        server.addProperty("region", "cn".equals(name) ? "China mainland" : "International");
        server.addProperty("endpoint", mBase);
        return server;
    }

    private JsonObject profile(Account account) {
        return account.toJson(server(account.mServerName));
    }

    private JsonObject tokens(Account account) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        mTokens.put(access, account);
        mRefreshTokens.put(refresh, account);
        JsonObject json = new JsonObject();
        json.addProperty("id", account.mId);
        json.addProperty("access_token", access);
        json.addProperty("refresh_token", refresh);
        json.addProperty("token_type", "Bearer");
        return json;
    }

    private void authToken(Exchange ex) {
        Account account = find(ex.string("account"));
        if (account == null) throw new Refused(404, "Account not found");
        if (!account.mPassword.equals(ex.string("password"))) throw new Refused(401, "Wrong password");
        ex.answer(tokens(account));
    }

    private void refreshToken(Exchange ex) {
        String refresh = ex.string("refresh_token");
        Account account = refresh == null ? null : mRefreshTokens.remove(refresh);
        if (account == null) throw new Refused(401, "Please sign in again");
        mTokens.values().removeIf(account::equals);
        ex.answer(tokens(account));
    }

    private void register(Exchange ex) {
        JsonObject json = ex.json();
        String phone = ex.string("phone");
        String email = ex.string("email");
        String password = ex.string("password");
        if (phone == null && email == null) throw new Refused(400, "Phone or e-mail needed");
        if (phone != null && !phone.matches("\\d{11}")) throw new Refused(400, "Not a phone number");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+")) throw new Refused(400, "Not an e-mail address");
        if (password == null || password.isEmpty()) throw new Refused(400, "Password needed");
        if (find(phone) != null || find(email) != null) throw new Refused(409, "Account already exists");
        Account account = new Account(mNextAccountId++);
        account.mPhone = phone;
        account.mEmail = email;
        account.mPassword = password;
        account.mServerName = Account.has(json, "server_name") ? json.get("server_name").getAsString() : "cn";
        account.update(json);
        mAccounts.add(account);
        ex.mStatus = 201;
        ex.answer(profile(account));
    }

    private void passwordChange(Exchange ex) {
        Account account = user(ex);
        if (!account.mPassword.equals(ex.string("old_password"))) throw new Refused(400, "Wrong password");
        String password = ex.string("password");
        if (password == null || password.isEmpty()) throw new Refused(400, "Password needed");
        account.mPassword = password;
    }

    // Verification codes

    /**
     * A new random 4-digit code for the purpose, replacing any pending one; "sent" to the address
     * by writing it to the log.
     */
    private void sendCode(String purpose, Account account, String address) {
        String code = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
        mCodes.put(purpose + "|" + account.mId + "|" + address, code);
        mLastCodes.put(address, code);
        System.out.println("NapServer: code " + code + " sent to " + address + " (" + purpose + ")");
    }

    /**
     * Checks a code; a right one is spent unless keep is set.
     */
    private void checkCode(String purpose, Account account, String address, String code, boolean keep) {
        String key = purpose + "|" + account.mId + "|" + address;
        if (code == null || !code.equals(mCodes.get(key))) throw new Refused(400, "Wrong verification code");
        if (!keep) mCodes.remove(key);
    }

    private void passwordForget(Exchange ex) {
        String address = ex.string("account");
        Account account = find(address);
        if (account == null) throw new Refused(404, "Account not found");
        sendCode("password", account, address);
    }

    /**
     * password/verify checks the code and keeps it for password/reset, which spends it.
     */
    private void passwordVerify(Exchange ex, boolean reset) {
        String address = ex.string("account");
        Account account = find(address);
        if (account == null) throw new Refused(404, "Account not found");
        String password = ex.string("password");
        if (reset && (password == null || password.isEmpty())) throw new Refused(400, "Password needed");
        checkCode("password", account, address, ex.string("code"), !reset);
        if (reset) account.mPassword = password;
    }

    /** Where userSecurity codes go: the phone, or without one the e-mail. */
    private static String securityAddress(Account account) {
        if (account.hasPhone()) return account.mPhone;
        if (account.hasEmail()) return account.mEmail;
        throw new Refused(400, "No phone or e-mail to verify");
    }

    private void security(Exchange ex) {
        Account account = user(ex);
        sendCode("security", account, securityAddress(account));
    }

    private void securityCheck(Exchange ex) {
        Account account = user(ex);
        checkCode("security", account, securityAddress(account), ex.string("code"), false);
        if (account.hasPhone()) {
            account.mPhoneVerified = true;
        } else {
            account.mEmailVerified = true;
        }
    }

    private void phoneModify(Exchange ex) {
        Account account = user(ex);
        if (!account.hasPhone()) throw new Refused(400, "No phone to change");
        sendCode("modify", account, account.mPhone);
    }

    private void phoneModifyCheck(Exchange ex) {
        Account account = user(ex);
        if (!account.hasPhone()) throw new Refused(400, "No phone to change");
        checkCode("modify", account, account.mPhone, ex.string("code"), false);
        account.mPhoneChangeAllowed = true;
    }

    private void phoneBind(Exchange ex) {
        Account account = user(ex);
        String phone = ex.string("phone");
        if (phone == null || !phone.matches("\\d{11}")) throw new Refused(400, "Not a phone number");
        Account owner = find(phone);
        if (owner != null && owner != account) throw new Refused(409, "The phone is bound to another account");
        if (account.mPhoneVerified && !account.mPhoneChangeAllowed) throw new Refused(403, "Verify the current phone first");
        sendCode("bind", account, phone);
    }

    private void phoneBindCheck(Exchange ex) {
        Account account = user(ex);
        String phone = ex.string("phone");
        checkCode("bind", account, phone, ex.string("code"), false);
        Account owner = find(phone);
        if (owner != null && owner != account) throw new Refused(409, "The phone is bound to another account");
        account.mPhone = phone;
        account.mPhoneVerified = true;
        account.mPhoneChangeAllowed = false;
    }

    // App and headband

    /** Compares dotted versions number by number: "1.10.0" is after "1.9.2". */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = (i < x.length ? Integer.parseInt(x[i].replaceAll("\\D.*", "0")) : 0)
                    - (i < y.length ? Integer.parseInt(y[i].replaceAll("\\D.*", "0")) : 0);
            if (difference != 0) return difference;
        }
        return 0;
    }

    /**
     * No answer (204) when the app is the newest; else the newest version with the level of the
     * update: unsupported (must), suggested, positive (optional).
     */
    private void appVersion(Exchange ex) {
        String version = ex.mQuery.get("version");
        if (version == null || !version.matches("\\d+(\\.\\d+)*.*")) throw new Refused(400, "Bad version");
        if (compareVersions(version, APP_LATEST) >= 0) {
            ex.mStatus = 204;
            return;
        }
        String level = compareVersions(version, APP_UNSUPPORTED_BELOW) < 0 ? "unsupported"
                : compareVersions(version, APP_SUGGESTED_BELOW) < 0 ? "suggested" : "positive";
        JsonObject json = new JsonObject();
        json.addProperty("version", APP_LATEST);
        json.addProperty("title", "Naptime " + APP_LATEST);
        json.addProperty("detail", "unsupported".equals(level) ? "This version is no longer supported; please update."
                : "A new version with improvements is available.");
        json.addProperty("level", level);
        json.addProperty("url", mBase + "app/releases");
        ex.answer(json);
    }

    private void firmware(Exchange ex) {
        JsonObject json = new JsonObject();
        json.addProperty("platform", "android");
        json.addProperty("hardware", "naptime-headband");
        json.addProperty("version", FIRMWARE_VERSION);
        json.addProperty("title", "Firmware " + FIRMWARE_VERSION);
        json.addProperty("detail", "Steadier contact detection.");
        json.addProperty("url", mBase + "files/firmware.bin");
        json.addProperty("level", "suggested");
        json.addProperty("options", "");
        ex.answer(json);
    }

    // Music

    /** Songs are numbered from 1, channel after channel. */
    private static boolean isSong(int id) {
        return id >= 1 && id <= CHANNELS.length * SONGS_PER_CHANNEL;
    }

    private JsonObject song(int id) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", CHANNELS[(id - 1) / SONGS_PER_CHANNEL][0] + " " + ((id - 1) % SONGS_PER_CHANNEL + 1));
        json.addProperty("url", mBase + "files/music/" + id + ".wav");
        return json;
    }

    private void channels(Exchange ex) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < CHANNELS.length; i++) {
            JsonObject channel = new JsonObject();
            channel.addProperty("id", i + 1);
            channel.addProperty("name", CHANNELS[i][0]);
            channel.addProperty("description", CHANNELS[i][1]);
            channel.addProperty("cover", mBase + "files/covers/" + i + ".png");
            channel.addProperty("music_count", SONGS_PER_CHANNEL);
            list.add(channel);
        }
        ex.answer(list(list));
    }

    private void channelSongs(Exchange ex, int channel) {
        if (channel < 1 || channel > CHANNELS.length) throw new Refused(404, "No such channel");
        JsonArray list = new JsonArray();
        for (int i = 1; i <= SONGS_PER_CHANNEL; i++) {
            list.add(song((channel - 1) * SONGS_PER_CHANNEL + i));
        }
        ex.answer(list(list));
    }

    /**
     * The smart channel: the user's liked songs first, then the others.
     */
    private void smartSongs(Exchange ex) {
        List<Integer> ids = new ArrayList<>(user(ex).mLikes);
        for (int id = 1; isSong(id); id++) {
            if (!ids.contains(id)) ids.add(id);
        }
        JsonArray list = new JsonArray();
        for (int id : ids) {
            list.add(song(id));
        }
        ex.answer(list(list));
    }

    private void likes(Exchange ex) {
        JsonArray list = new JsonArray();
        for (int id : user(ex).mLikes) {
            list.add(song(id));
        }
        ex.answer(list(list));
    }

    private void like(Exchange ex, int id, boolean like) {
        Account account = user(ex);
        if (!isSong(id)) throw new Refused(404, "No such song");
        account.mLikes.remove(Integer.valueOf(id));
        if (like) account.mLikes.add(0, id);
    }

    // Records

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The signed-in user's record, else 404. */
    private JsonObject record(Exchange ex, long id) {
        Account account = user(ex);
        if (mRecordOwners.get(id) != account) throw new Refused(404, "No such record");
        return mRecords.get(id);
    }

    private void uploadRecord(Exchange ex) {
        Account account = user(ex);
        JsonObject record = ex.json();
        if (!Account.has(record, "start_time")) throw new Refused(400, "start_time needed");
        long id = mNextRecordId++;
        record.addProperty("id", id);
        record.addProperty("user_id", account.mId);
        if (!Account.has(record, "updated_at")) record.addProperty("updated_at", now());
        if (!Account.has(record, "musics")) record.add("musics", new JsonArray());
        mRecords.put(id, record);
        mRecordOwners.put(id, account);
        ex.mStatus = 201;
        ex.answer(record);
    }

    /**
     * The user's records with from < id < to, newest (highest id) first, at most count.
     */
    private void records(Exchange ex) {
        Account account = user(ex);
        long from = Long.parseLong(ex.mQuery.getOrDefault("from", "0"));
        long to = Long.parseLong(ex.mQuery.getOrDefault("to", String.valueOf(Long.MAX_VALUE)));
        int count = Integer.parseInt(ex.mQuery.getOrDefault("count", "20"));
        List<Long> ids = new ArrayList<>(mRecords.keySet());
        ids.sort((a, b) -> Long.compare(b, a));
        JsonArray list = new JsonArray();
        for (long id : ids) {
            if (list.size() < count && id > from && id < to && mRecordOwners.get(id) == account) {
                list.add(mRecords.get(id));
            }
        }
        ex.answer(list(list));
    }

    private void quality(Exchange ex, long id) {
        JsonObject record = record(ex, id);
        JsonObject json = ex.json();
        if (!Account.has(json, "user_quality")) throw new Refused(400, "user_quality needed");
        record.addProperty("user_quality", json.get("user_quality").getAsInt());
        record.addProperty("updated_at", now());
    }

    private void deleteRecord(Exchange ex, long id) {
        record(ex, id);
        mRecords.remove(id);
        mRecordOwners.remove(id);
        mRecordFiles.remove(id + "/raw");
        mRecordFiles.remove(id + "/analyzed");
    }

    private void uploadFile(Exchange ex, long id, String kind) {
        record(ex, id);
        if (ex.mBody.length == 0) throw new Refused(400, "Empty file");
        mRecordFiles.put(id + "/" + kind, ex.mBody);
    }

    private void fileInfo(Exchange ex, long id, String kind) {
        record(ex, id);
        byte[] file = mRecordFiles.get(id + "/" + kind);
        if (file == null) throw new Refused(404, "No such file");
        JsonObject json = new JsonObject();
        json.addProperty("size", file.length);
        json.addProperty("url", mBase + "files/records/" + id + "/" + kind);
        ex.answer(json);
    }

    /**
     * A page of the user's records up to this one (the last 7), showing the chosen value.
     */
    private void statistics(Exchange ex, long id, String source) {
        record(ex, id);
        StringBuilder rows = new StringBuilder();
        int shown = 0;
        List<Long> ids = new ArrayList<>(mRecords.keySet());
        ids.sort((a, b) -> Long.compare(b, a));
        for (long each : ids) {
            if (each <= id && mRecordOwners.get(each) == mRecordOwners.get(id) && shown++ < 7) {
                JsonObject record = mRecords.get(each);
                String value = source.equals("sleep_index") ? "" + number(record, "sleep_degree")
                        : source.equals("relax_index") ? "" + number(record, "relax_degree")
                        : number(record, "duration") / 60 + " min";
                rows.insert(0, "<tr><td>" + escape(record.get("start_time").getAsString()) + "</td><td>" + value + "</td></tr>");
            }
        }
        html(ex, source.replace('_', ' '), "<table>" + rows + "</table>");
    }

    private static int number(JsonObject json, String key) {
        return Account.has(json, key) ? json.get(key).getAsInt() : 0;
    }

    // Messages

    private JsonArray loadMessages() throws IOException {
        JsonArray messages = JsonParser.parseString(new String(Files.readAllBytes(new File(MESSAGES_FILE).toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement message : messages) {
            JsonObject json = message.getAsJsonObject();
            json.addProperty("url", mBase + "messages/" + json.get("id").getAsInt());
            json.addProperty("thumb", mBase + "files/covers/" + json.get("id").getAsInt() % CHANNELS.length + ".png");
        }
        return messages;
    }

    private void messages(Exchange ex) throws IOException {
        user(ex);
        ex.answer(list(loadMessages()));
    }

    private void messagePage(Exchange ex, int id) throws IOException {
        for (JsonElement message : loadMessages()) {
            JsonObject json = message.getAsJsonObject();
            if (json.get("id").getAsInt() == id) {
                html(ex, escape(json.get("title").getAsString()), "<p>" + escape(json.get("body").getAsString()) + "</p>");
                return;
            }
        }
        throw new Refused(404, "No such message");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void html(Exchange ex, String title, String body) {
        ex.answer("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
