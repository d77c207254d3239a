package cn.allenex.naptime.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.allenex.naptime.qqapi.QQApiManager;
import cn.allenex.naptime.wbapi.WBApiMananger;
import cn.allenex.naptime.wxapi.WXApiManager;
import cn.allenex.naptime.wxapi.WXEntryActivity;
import cn.allenex.naptime.wxapi.WXHttpUtils;

import com.sina.weibo.sdk.component.WeiboSdkBrowser;
import com.tencent.connect.common.AssistActivity;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * J5's three sign-ins, each from the wrapper the sign-in button calls to the logged profile, with
 * the services' stand-ins answering as for a signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

    @Test
    public void qqAnswerReachesUserInfo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QQApiManager manager = QQApiManager.getInstance(activity);
        manager.signIn(activity);
        // As LoginActivity does since its mend: the listener is read after signIn created it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity qq = shadowOf(Robolectric.buildActivity(AssistActivity.class, request.intent).setup().get());

        assertTrue(Tencent.onActivityResultData(request.requestCode, qq.getResultCode(), qq.getResultIntent(),
                manager.getAuthListener()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("\"nickname\":\"QQ user\""));
    }

    @Test
    public void weiboAnswerReachesUsersShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WBApiMananger manager = WBApiMananger.getInstance();
        manager.signIn(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity weibo = shadowOf(Robolectric.buildActivity(WeiboSdkBrowser.class, request.intent).setup().get());

        manager.getSsoHandler().authorizeCallBack(request.requestCode, weibo.getResultCode(), weibo.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("mId='" + WeiboSdkBrowser.UID + "', mScreenName='Weibo user'"));
    }

    @Test
    public void weChatCodeIsTradedForTokenThenProfile() throws Exception {
        List<HttpUrl> requests = new CopyOnWriteArrayList<>();
        answerWeChatHostLocally(requests);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXApiManager.getInstance(activity).signIn();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();

        assertTrue(entry.isFinishing());
        // The requests run on OkHttp's threads.
        long end = System.currentTimeMillis() + 5000;
        while (!logged("mNickname='WeChat user'") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(logged("mNickname='WeChat user'"));
        assertEquals(2, requests.size());
        assertFalse(requests.get(0).queryParameter("code").isEmpty());
        assertEquals("/sns/userinfo", requests.get(1).encodedPath());
        assertEquals("T1", requests.get(1).queryParameter("access_token"));
        assertEquals("O1", requests.get(1).queryParameter("openid"));
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * WXHttpUtils asks WeChat's host itself, which a test must not reach: its client is swapped
     * for one whose interceptor answers as that host does, recording what is asked.
     */
    private static void answerWeChatHostLocally(final List<HttpUrl> requests) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            requests.add(url);
            String body = url.encodedPath().equals("/sns/oauth2/access_token")
                    ? "{\"access_token\":\"T1\",\"expires_in\":7200,\"refresh_token\":\"R1\",\"openid\":\"O1\",\"scope\":\"snsapi_userinfo\"}"
                    : "{\"openid\":\"O1\",\"nickname\":\"WeChat user\",\"sex\":1,\"headimgurl\":\"\"}";
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                    .message("OK").body(ResponseBody.create(MediaType.get("application/json"), body)).build();
        }).build();
        Field field = WXHttpUtils.class.getDeclaredField("mOkHttpClient");
        field.setAccessible(true);
        field.set(WXHttpUtils.getInstance(), client);
    }
}
