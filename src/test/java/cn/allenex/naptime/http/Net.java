package cn.allenex.naptime.http;

import static org.junit.Assert.assertTrue;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.RegexUtil;
import cn.allenex.naptime.utils.SyncManager;

import com.google.gson.GsonBuilder;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * What the tests against the server stand-in share: waiting for an answer on an OkHttp thread,
 * and an account registered and signed in through HttpUtils as the sign-up and sign-in screens do.
 */
public final class Net {

    private Net() {
    }

    /**
     * Robolectric makes a new Application for each test: the singletons holding the last one are
     * made again.
     */
    public static void newSingletons() {
        ReflectionHelpers.setStaticField(SettingManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ServerConfig.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SyncManager.class, "mInstance", null);
    }

    /**
     * The answer of one request: status and body, or the failure.
     */
    public static class Reply implements Callback {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        int code;
        public String body;
        IOException failure;

        @Override
        public void onFailure(Call call, IOException e) {
            failure = e;
            mLatch.countDown();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            code = response.code();
            body = response.body().string();
            mLatch.countDown();
        }

        Reply await() throws InterruptedException {
            assertTrue("no answer", mLatch.await(10, TimeUnit.SECONDS));
            return this;
        }

        public boolean ok() {
            return failure == null && code >= 200 && code < 300;
        }
    }

    public interface Request {
        void send(Callback callback);
    }

    public static Reply call(Request request) throws InterruptedException {
        Reply reply = new Reply();
        request.send(reply);
        return reply.await();
    }

    /**
     * Waits (at most 60 s, for a loaded machine) until the condition holds: the sync calls have no
     * listener to wait on.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until no request of the app's client is queued or running (with its callback).
     */
    public static void awaitAnswers() throws Exception {
        final OkHttpClient client = ReflectionHelpers.getField(HttpUtils.getInstance(), "mOkHttpClient");
        await(() -> client.dispatcher().runningCallsCount() == 0 && client.dispatcher().queuedCallsCount() == 0);
    }

    /**
     * Runs the main looper until the condition holds: OkHttp, the headband, the player and timers
     * answer on their own threads and post to it.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        await(() -> {
            ShadowLooper.idleMainLooper();
            return condition.call();
        });
    }

    public static User parseUser(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(json, User.class);
    }

    public static User newUser(String phone, String email, String password) {
        User user = new User();
        user.setPhone(phone);
        user.setEmail(email);
        user.setPassword(password);
        user.setName("Ann");
        user.setGender("0");
        user.setBirth(1990, 5);
        user.setHeight((short) 168);
        user.setWeight(55.5f);
        return user;
    }

    /**
     * Registers the account (BirthActivity) and signs it in; answers the stored user.
     */
    public static User signUp(String phone, String email, String password) throws Exception {
        final User user = newUser(phone, email, password);
        assertTrue(call(c -> HttpUtils.getInstance().userRegister(user, "cn", c)).ok());
        return signIn(phone != null ? phone : email, password);
    }

    /**
     * Signs in as LoginActivity does: token, the user stored with it, the profile, whose server
     * endpoint becomes the host; answers the stored user (with its server).
     */
    public static User signIn(final String account, final String password) throws Exception {
        Reply token = call(c -> HttpUtils.getInstance().authToken(account, password, c));
        assertTrue(token.ok());
        UserDao userDao = new UserDao(Application.getInstance());
        userDao.create(parseUser(token.body));
        User user = parseUser(call(c -> HttpUtils.getInstance().getUserInfoSelf(c)).body);
        user.setToken(parseUser(token.body).getToken());
        user.setRefreshToken(parseUser(token.body).getRefreshToken());
        user.setPassword(password);
        if (RegexUtil.isPhone(account)) {
            user.setPhone(account);
        } else {
            user.setEmail(account);
        }
        userDao.create(user);
        SettingManager.getInstance().setHost(user.getServer().getEndpoint(), user.getServer().getName());
        SettingManager.getInstance().setUser(user.getUserID());
        return user;
    }
}
