/*
 * Drives the sign-in, register and reset-code screens under Robolectric into their failure paths,
 * checking the toast shown, whether the main button is enabled and that nothing moves on to
 * another activity. Accounts the server must already know are registered directly through
 * HttpUtils with Net.call before a screen is built. Network failures are produced two ways: a host
 * pointed at a loopback port that was just released, and an OkHttp interceptor swapped into
 * HttpUtils by reflection that throws on the profile request. signInWith and registerWith build a
 * screen and fill its fields without clicking; assertNoScreenStarted idles the main looper and
 * then checks that no activity was started.
 */
package cn.allenex.naptime.jobs;

import static cn.allenex.naptime.http.Net.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.LoginActivity;
import cn.allenex.naptime.activity.RegisterActivity;
import cn.allenex.naptime.activity.ResetVerifyActivity;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.http.Net;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.view.VerifyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.OkHttpClient;

/**
 * The error paths of sign-up, sign-in and the password reset: what the screens refuse themselves
 * and what they show when the server refuses or can't be reached. None of them moves on to another
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest extends AccountScreens {

    @Test
    public void emptyOrInvalidAccountIsRefusedBeforeAnyRequest() {
        LoginActivity login = signInWith("", "secret1");
        // An empty account keeps the button off, so that case never reaches a click.
        assertFalse(login.findViewById(R.id.sign_button).isEnabled());
        // Seven digits and a seven-character password enable the button, but the click is refused
        // on the account itself.
        signInWith("1380000", "secret1").findViewById(R.id.sign_button).performClick();
        // The register screen's toast is read through the login activity; both use the app's
        // resources.
        assertEquals(login.getString(R.string.toast_account_invalid), ShadowToast.getTextOfLatestToast());

        // Eleven digits, yet refused as a phone number.
        RegisterActivity register = registerWith("Ann", "23800000000", "secret1");
        register.findViewById(R.id.regi_button).performClick();
        assertEquals(login.getString(R.string.toast_phone_invalid), ShadowToast.getTextOfLatestToast());
        assertNoScreenStarted();
    }

    @Test
    public void passwordShorterThanSixKeepsSignInAndRegisterOff() {
        // Six characters is the boundary: 5 keeps the button off and 6 turns it on, on both
        // screens.
        assertFalse(signInWith("13800000021", "12345").findViewById(R.id.sign_button).isEnabled());
        assertTrue(signInWith("13800000021", "123456").findViewById(R.id.sign_button).isEnabled());
        assertFalse(registerWith("Ann", "13800000021", "12345").findViewById(R.id.regi_button).isEnabled());
        assertTrue(registerWith("Ann", "13800000021", "123456").findViewById(R.id.regi_button).isEnabled());
    }

    @Test
    public void wrongVerificationCodeIsRefusedAndTheBoxesEmptied() throws Exception {
        assertTrue(Net.call(c -> HttpUtils.getInstance().userRegister(Net.newUser("13800000022", null, "secret2"), "cn", c)).ok());
        // Asking for a reset makes the server issue the code that lastCode reads back below.
        assertTrue(Net.call(c -> HttpUtils.getInstance().passwordForget("13800000022", c)).ok());
        // As ForgetActivity starts it.
        ResetVerifyActivity verify = Robolectric.buildActivity(ResetVerifyActivity.class,
                new Intent().putExtra("account", "13800000022")).setup().get();
        VerifyView code = verify.findViewById(R.id.verify_view);
        // The code passed is made from the one the server last sent for this account by wrongCode.
        typeCode(code, wrongCode(mServer.lastCode("13800000022")));
        // The button turns on once the boxes are filled, whatever the code.
        assertTrue(verify.findViewById(R.id.verify_button).isEnabled());
        verify.findViewById(R.id.verify_button).performClick();

        idleUntil(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the boxes are cleared, and with them empty the button is off again.
        assertEquals("", code.getValues());
        assertFalse(verify.findViewById(R.id.verify_button).isEnabled());
        assertNoScreenStarted();
    }

    @Test
    public void takenAccountIsRefusedOnRegister() throws Exception {
        // Registering the number first makes the screen's attempt below the second one for this
        // account.
        assertTrue(Net.call(c -> HttpUtils.getInstance().userRegister(Net.newUser("13800000023", null, "secret3"), "cn", c)).ok());
        RegisterActivity register = registerWith("Bob", "13800000023", "secret4");
        register.findViewById(R.id.regi_button).performClick();
        idleUntil(() -> register.getString(R.string.toast_account_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertNoScreenStarted();
    }

    @Test
    public void unreachableServerShowsTheFailureToast() throws Exception {
        // A port of this machine nothing listens on.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int closedPort;
        // Binding to port 0 gets a free port; closing the socket at the end of the try leaves
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closedPort = socket.getLocalPort();
        }
        // The trailing slash keeps the host in the form the app's requests are built on.
        SettingManager.getInstance().setHost("http://" + loopback.getHostAddress() + ":" + closedPort + "/", "cn");
        assertSignInFailsOnTheNetwork("13800000024", "secret5");
    }

    @Test
    public void profileLostAfterTheTokenClosesTheDialog() throws Exception {
        assertTrue(Net.call(c -> HttpUtils.getInstance().userRegister(Net.newUser("13800000025", null, "secret6"), "cn", c)).ok());
        // The connection drops after the token is answered, before the profile is.
        OkHttpClient client = ReflectionHelpers.getField(HttpUtils.getInstance(), "mOkHttpClient");
        // newBuilder keeps the client's existing settings and adds one interceptor; throwing
        // IOException makes the call fail as a network error.
        ReflectionHelpers.setField(HttpUtils.getInstance(), "mOkHttpClient", client.newBuilder().addInterceptor(chain -> {
            // Only the profile request fails, so the token request succeeds and the failure lands
            // in the step after it.
            if (chain.request().url().encodedPath().endsWith("users/self")) {
                throw new IOException("connection reset");
            }
            return chain.proceed(chain.request());
        }).build());
        try {
            assertSignInFailsOnTheNetwork("13800000025", "secret6");
        } finally {
            // Restored in finally so the throwing client stays out of later calls even if an
            // assertion fails.
            ReflectionHelpers.setField(HttpUtils.getInstance(), "mOkHttpClient", client);
        }
    }

    private static LoginActivity signInWith(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sign_account)).setText(account);
        ((EditText) login.findViewById(R.id.sign_password)).setText(password);
        return login;
    }

    private static void assertSignInFailsOnTheNetwork(String account, String password) throws Exception {
        LoginActivity login = signInWith(account, password);
        login.findViewById(R.id.sign_button).performClick();

        // Waits for the network toast; the screen shows the same text for both kinds of failure.
        idleUntil(() -> login.getString(R.string.toast_network_not_used).equals(ShadowToast.getTextOfLatestToast()));
        // Runs what was posted after the toast, which includes closing the progress dialog.
        ShadowLooper.idleMainLooper();
        assertFalse("the progress dialog closes", ShadowDialog.getLatestDialog().isShowing());
        // A user id of 0 means no signed-in user was stored.
        assertEquals(0, SettingManager.getInstance().getUser());
        assertNoScreenStarted();
    }

    private static RegisterActivity registerWith(String name, String phone, String password) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.regi_name)).setText(name);
        ((EditText) register.findViewById(R.id.regi_phone)).setText(phone);
        ((EditText) register.findViewById(R.id.regi_password)).setText(password);
        return register;
    }

    private static void assertNoScreenStarted() {
        // Idled first so any start posted to the main looper has run before checking.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
