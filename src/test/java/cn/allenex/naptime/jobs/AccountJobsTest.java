/*
 * Walks the account flows end to end under Robolectric: each test builds the screen a user starts
 * on, clicks through it, and gets each following screen from the intent the previous one started,
 * using next and nextIntent. At the end it checks the user kept by UserDao, the user id held by
 * SettingManager and what the server answers through HttpUtils. Verification codes are read from
 * the server with lastCode and typed into the code boxes. The social sign-in test starts a second
 * NapServer on the port of the app's wechat_api setting, builds the services' activities from the
 * intents the login screen sends, and hands their results back; it checks log lines, not a
 * sign-in. Before and after each test, reflection clears the sign-in managers' static instances.
 */
package cn.allenex.naptime.jobs;

import static cn.allenex.naptime.http.Net.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.MainActivity;
import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.BirthActivity;
import cn.allenex.naptime.activity.ForgetActivity;
import cn.allenex.naptime.activity.GenderActivity;
import cn.allenex.naptime.activity.HeightActivity;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.activity.LocationActivity;
import cn.allenex.naptime.activity.LoginActivity;
import cn.allenex.naptime.activity.RegisterActivity;
import cn.allenex.naptime.activity.RegisterUsActivity;
import cn.allenex.naptime.activity.ResetActivity;
import cn.allenex.naptime.activity.ResetVerifyActivity;
import cn.allenex.naptime.activity.VerifyActivity;
import cn.allenex.naptime.activity.WeightActivity;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.http.Net;
import cn.allenex.naptime.http.ServerConfig;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.qqapi.QQApiManager;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.wbapi.WBApiMananger;
import cn.allenex.naptime.wxapi.WXApiManager;
import cn.allenex.naptime.wxapi.WXEntryActivity;

import com.sina.weibo.sdk.component.WeiboSdkBrowser;
import com.tencent.connect.common.AssistActivity;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Start, register, sign in, forgotten password and sign-in through WeChat / Weibo / QQ,
 * each from the screen the user starts it on, through the screens as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AccountScreens {

    /**
     * The sign-in managers keep the first context they are given, and the QQ stand-in its session,
     * for the process: each test starts signed out of them with its own application.
     */
    @Before
    @After
    public void forgetSignIns() {
        // Each of the three classes holds its instance in a static named mInstance; a renamed
        // field makes setStaticField throw here.
        for (Class<?> manager : new Class<?>[]{QQApiManager.class, WBApiMananger.class, WXApiManager.class}) {
            ReflectionHelpers.setStaticField(manager, "mInstance", null);
        }
        ReflectionHelpers.setStaticField(Tencent.class, "sInstance", null);
    }

    @Test
    public void startShowsTheScrollingGuideOrHomeWhenSignedIn() throws Exception {
        // A user stored while SettingManager holds no user id; starting then drops it (checked
        // below).
        new UserDao(Application.getInstance()).create(Net.newUser("13800000010", null, "secret0"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.guide_viewpager);
        // Four guide pages, the first showing guide_1_title.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.guide_1_title),
                ((TextView) pager.getChildAt(0).findViewById(R.id.guide_title)).getText().toString());
        assertNull("signed out, a stored user is dropped", new UserDao(main).getUser());
        // A page each 3 s; the last is followed by the first.
        for (int page : new int[]{1, 2, 3, 0}) {
            // Advances the main looper by 3000 ms per step; after page 3 the pager goes back to 0.
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
            assertEquals(page, pager.getCurrentItem());
        }

        // With a user id set, start skips the guide and goes to HomeActivity.
        SettingManager.getInstance().setUser(7);
        Robolectric.buildActivity(MainActivity.class).setup();
        nextIntent(HomeActivity.class);
    }

    @Test
    public void registerByPhoneThenVerifyCode() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.string.layout_register);
        LocationActivity location = next(LocationActivity.class);
        // Choosing the world location leads to RegisterUsActivity, the China one (below) to
        // RegisterActivity.
        press(location.findViewById(R.id.location_world));
        tap(location, R.string.sign_next);
        Intent us = nextIntent(RegisterUsActivity.class);
        // opened again with what was typed before: the e-mail layout fills its fields
        RegisterUsActivity registerUs = Robolectric.buildActivity(RegisterUsActivity.class,
                us.putExtra("userInfo", Net.newUser(null, "ann@example.com", "secret1"))).setup().get();
        assertEquals("ann@example.com", ((EditText) registerUs.findViewById(R.id.regi_email)).getText().toString());
        press(location.findViewById(R.id.location_china));
        tap(location, R.string.sign_next);

        RegisterActivity register = next(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.regi_name)).setText("Ann");
        ((EditText) register.findViewById(R.id.regi_phone)).setText("13800000011");
        ((EditText) register.findViewById(R.id.regi_password)).setText("secret1");
        register.findViewById(R.id.regi_button).performClick();

        GenderActivity gender = next(GenderActivity.class);
        // The male choice is stored as gender "1" (checked below), which also sets the 170 cm
        // default.
        press(gender.findViewById(R.id.gender_male));
        gender.findViewById(R.id.gender_button).performClick();
        // The rulers start at the defaults: 170 cm for a man, 60 kg, June 1988.
        tap(next(HeightActivity.class), R.string.sign_next);
        tap(next(WeightActivity.class), R.string.sign_next);
        BirthActivity birth = next(BirthActivity.class);
        tap(birth, R.string.sign_complete);

        VerifyActivity verify = next(VerifyActivity.class);
        assertEquals("13800000011", ((TextView) verify.findViewById(R.id.verify_account)).getText().toString());
        // The code is sent by a request that runs off the main thread, so the test waits until the
        // server has one.
        idleUntil(() -> mServer.lastCode("13800000011") != null);
        typeCode(verify.findViewById(R.id.verify_view), mServer.lastCode("13800000011"));
        verify.findViewById(R.id.verify_button).performClick();
        // needReset is true after this registration, and after the password sign-in below.
        assertTrue(nextIntent(HomeActivity.class).getBooleanExtra("needReset", false));

        User user = new UserDao(Application.getInstance()).getUser();
        assertEquals(user.getUserID(), SettingManager.getInstance().getUser());
        assertNull("the password is not kept on the device", user.getPassword());
        assertEquals("Ann", user.getName());
        assertEquals("1", user.getGender());
        assertEquals(170, user.getHeight());
        assertEquals(60, user.getWeight(), 0);
        Calendar born = Calendar.getInstance();
        born.setTime(user.getBirth());
        assertEquals(1988, born.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, born.get(Calendar.MONTH));
        assertTrue(user.isPhoneVerified());
        // The profile on the server agrees with the local one, including the verified phone.
        User server = Net.parseUser(Net.call(c -> HttpUtils.getInstance().getUserInfoSelf(c)).body);
        assertTrue(server.isPhoneVerified());
        assertEquals("Ann", server.getName());
        assertEquals(170, server.getHeight());
    }

    @Test
    public void signInWithPhoneAndPasswordAfterAWrongOne() throws Exception {
        assertTrue(Net.call(c -> HttpUtils.getInstance().userRegister(Net.newUser("13800000012", null, "secret2"), "cn", c)).ok());
        // Another name of the same machine: the profile's endpoint replaces it and the token is asked again.
        SettingManager.getInstance().setHost(mBase.replace("127.0.0.1", "localhost"), "cn");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.string.sign_sign_in);
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.sign_account)).setText("13800000012");
        ((EditText) login.findViewById(R.id.sign_password)).setText("wrong1");
        login.findViewById(R.id.sign_button).performClick();
        // The wrong password leaves the user signed out, so the same screen can be used for the
        // second attempt.
        idleUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, SettingManager.getInstance().getUser());

        ((EditText) login.findViewById(R.id.sign_password)).setText("secret2");
        login.findViewById(R.id.sign_button).performClick();
        assertTrue(nextIntent(HomeActivity.class).getBooleanExtra("needReset", false));
        assertEquals(login.getString(R.string.toast_sign_succ), ShadowToast.getTextOfLatestToast());
        User user = new UserDao(Application.getInstance()).getUser();
        assertEquals(user.getUserID(), SettingManager.getInstance().getUser());
        assertEquals("13800000012", user.getPhone());
        assertNull("the password is not kept on the device", user.getPassword());
        assertEquals(mBase, ServerConfig.getInstance().getHost());
        // The stored token is one the server takes.
        assertTrue(Net.call(c -> HttpUtils.getInstance().getUserInfoSelf(c)).ok());
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeAndSignsIn() throws Exception {
        assertTrue(Net.call(c -> HttpUtils.getInstance().userRegister(Net.newUser(null, "ann@example.com", "secret3"), "cn", c)).ok());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sign_account)).setText("ann@example.com");
        // The account typed here is carried over to the forgot-password screen.
        tap(login, R.string.layout_forget_password);

        ForgetActivity forget = next(ForgetActivity.class);
        assertEquals("ann@example.com", ((EditText) forget.findViewById(R.id.forget_account)).getText().toString());
        tap(forget, R.string.sign_next);
        ResetVerifyActivity verify = next(ResetVerifyActivity.class);
        // The code was sent when ForgetActivity moved on, so lastCode has it here.
        typeCode(verify.findViewById(R.id.verify_view), mServer.lastCode("ann@example.com"));
        verify.findViewById(R.id.verify_button).performClick();

        ResetActivity reset = next(ResetActivity.class);
        ((EditText) reset.findViewById(R.id.reset_password)).setText("newSecret");
        reset.findViewById(R.id.reset_button).performClick();
        nextIntent(HomeActivity.class);
        User user = new UserDao(Application.getInstance()).getUser();
        assertEquals("ann@example.com", user.getEmail());
        assertNull("the password is not kept on the device", user.getPassword());
        assertEquals(user.getUserID(), SettingManager.getInstance().getUser());
        // The old password no longer gets a token and the new one does, so the reset reached the
        // server.
        assertFalse(Net.call(c -> HttpUtils.getInstance().authToken("ann@example.com", "secret3", c)).ok());
        assertTrue(Net.call(c -> HttpUtils.getInstance().authToken("ann@example.com", "newSecret", c)).ok());
    }

    @Test
    public void weChatWeiboAndQqProfilesAreFetchedAndLogged() throws Exception {
        // the WeChat stand-in where the app's setting points
        NapServer weChat = new NapServer();
        // The port is read from the wechat_api setting so the app's requests reach this second
        // server.
        weChat.start(Uri.parse(Application.getInstance().getString(R.string.wechat_api)).getPort());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        tap(login, R.string.layout_wechat);
        Intent answer = nextIntent(WXEntryActivity.class);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        // The profile is only logged, so the test waits for the log line.
        idleUntil(() -> logged("mNickname='WeChat user 1', mSex='0', mHeadimgurl=''"));
        // the same code a second time is refused
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        idleUntil(() -> logged("WeChat token refused"));
        // Stopped before the Weibo step, which does not use it.
        weChat.stop();

        tap(login, R.string.layout_weibo);
        answer(login, WeiboSdkBrowser.class);
        // UID is the constant the Weibo sign-in activity answers with.
        idleUntil(() -> logged("mId='" + WeiboSdkBrowser.UID + "', mScreenName='Weibo user'"));

        tap(login, R.string.layout_qq);
        answer(login, AssistActivity.class);
        idleUntil(() -> logged("\"nickname\":\"QQ user\""));
        // All three flows end without setting a user id in SettingManager.
        assertEquals("none of them signs in to the app", 0, SettingManager.getInstance().getUser());
    }

    /**
     * The service's sign-in page answers and the answer comes back to the login screen.
     */
    private static void answer(LoginActivity login, Class<? extends Activity> page) {
        // The login screen starts the service's page for a result; this takes that request and
        // checks where it goes.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(page.getName(), request.intent.getComponent().getClassName());
        // The page is built from the request's intent and sets its result while being set up.
        ShadowActivity service = shadowOf(Robolectric.buildActivity(page, request.intent).setup().get());
        // The page's result code and intent are delivered to the login screen as the answer to its
        // request.
        shadowOf(login).receiveResult(request.intent, service.getResultCode(), service.getResultIntent());
    }

    private static boolean logged(String text) {
        // Scans every captured log line; entries with a null message are skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
