/*
 * Runs the account requests of HttpUtils against a local NapServer, started with port 0 before
 * each test and stopped after it. Net.call blocks until the OkHttp callback answers, and bodies
 * are read with Gson as the screens read them. setUp first resets the cached singletons, then
 * starts the server and points SettingManager at its base address, so every request goes to it.
 * The tests cover registration and sign-in, where the host is taken from the profile's server
 * endpoint. They also cover how a server error reaches a toast through BaseCallback, one-use
 * verification codes for password, security and phone changes, profile upload from the stored
 * user, and update levels by app version.
 */
package cn.allenex.naptime.http;

import static cn.allenex.naptime.http.Net.call;
import static cn.allenex.naptime.http.Net.parseUser;
import static cn.allenex.naptime.http.Net.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.model.AppVersion;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Sign-up, sign-in, codes and profile through HttpUtils against the server stand-in, read back as
 * the screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHttpTest {
    private NapServer mServer;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        // This must run before any singleton is touched, so SettingManager below is built against
        // this test's Application.
        Net.newSingletons();
        mServer = new NapServer();
        // The base address returned here is kept so later tests can compare it with the endpoint
        // the server reports.
        mBase = mServer.start(0);
        SettingManager.getInstance().setHost(mBase, "cn");
    }

    @After
    public void tearDown() {
        // Each test registers its own accounts on the server it started.
        mServer.stop();
    }

    @Test
    public void registerThenSignInTakesTheHostFromTheServerEndpoint() throws Exception {
        final HttpUtils http = HttpUtils.getInstance();
        // The number is not known to the server before registration, so the check fails until
        // userRegister succeeds.
        assertFalse(call(c -> http.userCheck("13800000001", c)).ok());
        final User user = Net.newUser("13800000001", null, "secret1");
        // The first account on a fresh server gets user ID 1.
        assertEquals(1, parseUser(call(c -> http.userRegister(user, "cn", c)).body).getUserID());
        assertTrue(call(c -> http.userCheck("13800000001", c)).ok());

        // Another name of the same machine: the profile's endpoint becomes the host.
        SettingManager.getInstance().setHost(mBase.replace("127.0.0.1", "localhost"), "cn");
        User signedIn = Net.signIn("13800000001", "secret1");
        assertEquals(mBase, signedIn.getServer().getEndpoint());
        assertEquals(mBase, ServerConfig.getInstance().getHost());
        // The middle four digits of 13800000001 are masked.
        assertEquals("138****0001", signedIn.getSafePhone());
        // newUser sets birth as year 1990, month 5, and the formatted date reads it back with day
        // 01.
        assertEquals("1990-05-01", signedIn.getBirthFormat());
        assertEquals(168, signedIn.getHeight());
    }

    @Test
    public void wrongPasswordAnswersTheServerMessageThatBaseCallbackShows() throws Exception {
        signUp("13800000002", null, "secret2");
        Net.Reply reply = call(c -> HttpUtils.getInstance().authToken("13800000002", "wrong", c));
        assertFalse(reply.ok());
        // A refused request still carries a JSON HttpMessage body with the server's text.
        assertEquals("Wrong password", new Gson().fromJson(reply.body, HttpMessage.class).getMessage());

        // BaseCallback takes an Activity, so a real one is built and set up through Robolectric.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch latch = new CountDownLatch(1);
        HttpUtils.getInstance().authToken("13800000002", "wrong", new BaseCallback(activity) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                latch.countDown();
            }
        });
        // The latch is counted down after super.onResponse, so the toast has been posted by the
        // time the wait ends. Idling the main looper then shows it.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeSentOnce() throws Exception {
        signUp(null, "ann@example.com", "secret3");
        final HttpUtils http = HttpUtils.getInstance();
        assertTrue(call(c -> http.passwordForget("ann@example.com", c)).ok());
        final String code = mServer.lastCode("ann@example.com");
        // The wrong code is picked so it always differs from the real one, whatever that is.
        final String wrong = code.equals("0000") ? "1111" : "0000";

        Net.Reply refused = call(c -> http.passwordSecurityVerify("ann@example.com", wrong, c));
        assertEquals("Wrong verification code", new Gson().fromJson(refused.body, HttpMessage.class).getMessage());
        assertTrue(call(c -> http.passwordSecurityVerify("ann@example.com", code, c)).ok());
        assertTrue(call(c -> http.passwordReset("ann@example.com", "newSecret", code, c)).ok());
        // The code is spent by the first reset, so reusing it is refused.
        assertFalse(call(c -> http.passwordReset("ann@example.com", "other", code, c)).ok());

        // After the reset, only the new password is accepted.
        assertFalse(call(c -> http.authToken("ann@example.com", "secret3", c)).ok());
        assertTrue(call(c -> http.authToken("ann@example.com", "newSecret", c)).ok());
    }

    @Test
    public void securityCheckVerifiesAndPhoneIsBoundThenChanged() throws Exception {
        signUp(null, "bob@example.com", "secret4");
        final HttpUtils http = HttpUtils.getInstance();
        // The security code goes to the e-mail, the only address.
        assertTrue(call(c -> http.userSecurity(c)).ok());
        final String code = mServer.lastCode("bob@example.com");
        assertTrue(call(c -> http.userSecurityCheck(code, c)).ok());
        assertFalse("spent", call(c -> http.userSecurityCheck(code, c)).ok());

        // Bind a phone: code to the new phone.
        assertTrue(call(c -> http.userPhoneBind("13900000001", c)).ok());
        // A made-up code is refused before the real one is read from the server.
        assertFalse(call(c -> http.userPhoneBindCheck("13900000001", "x", c)).ok());
        final String bindCode = mServer.lastCode("13900000001");
        assertTrue(call(c -> http.userPhoneBindCheck("13900000001", bindCode, c)).ok());

        // A verified phone changes only after a code to it is checked.
        assertFalse(call(c -> http.userPhoneBind("13900000002", c)).ok());
        assertTrue(call(c -> http.userPhoneModify(c)).ok());
        final String modifyCode = mServer.lastCode("13900000001");
        assertTrue(call(c -> http.userPhoneModifyCheck(modifyCode, c)).ok());
        assertTrue(call(c -> http.userPhoneBind("13900000002", c)).ok());
        final String newCode = mServer.lastCode("13900000002");
        assertTrue(call(c -> http.userPhoneBindCheck("13900000002", newCode, c)).ok());

        User user = parseUser(call(c -> http.getUserInfoSelf(c)).body);
        assertTrue(user.isEmailVerified());
        assertTrue(user.isPhoneVerified());
        assertEquals("139****0002", user.getSafePhone());
    }

    @Test
    public void updateUserInfoSendsTheStoredUser() throws Exception {
        signUp("13800000005", null, "secret5");
        // updateUserInfo takes no user argument, so the change is written to the stored user first
        // and then sent.
        UserDao userDao = new UserDao(Application.getInstance());
        User change = new User();
        change.setName("Annie");
        change.setWeight(58f);
        change.setSubscribeEmail("annie@example.com");
        userDao.updateUser(change);

        assertTrue(call(c -> HttpUtils.getInstance().updateUserInfo(c)).ok());
        User server = parseUser(call(c -> HttpUtils.getInstance().getUserInfoSelf(c)).body);
        assertEquals("Annie", server.getName());
        assertEquals(58f, server.getWeight(), 0);
        assertEquals("annie@example.com", server.getSubscribeEmail());
        // Birth was not part of the change and keeps the value it had at sign-up.
        assertEquals("1990-05-01", server.getBirthFormat());
    }

    @Test
    public void appVersionAnswersTheLevelOfTheUpdateOrNothing() throws Exception {
        // Each older version name gets one of the three levels back from the server.
        assertEquals(AppVersion.Level.unsupported, level("1.4.9"));
        assertEquals(AppVersion.Level.suggested, level("1.6.4"));
        assertEquals(AppVersion.Level.positive, level("1.7.0"));
        Net.Reply newest = call(c -> HttpUtils.getInstance().appVersion("1.7.1", c));
        // HomeActivity: no AppVersion, no dialog.
        assertNull(new Gson().fromJson(newest.body, AppVersion.class));
    }

    private AppVersion.Level level(final String versionName) throws Exception {
        Net.Reply reply = call(c -> HttpUtils.getInstance().appVersion(versionName, c));
        // valueOf throws on a level name the enum lacks, which fails the test.
        return AppVersion.Level.valueOf(new Gson().fromJson(reply.body, AppVersion.class).getLevel());
    }
}
