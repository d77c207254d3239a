/*
 * Drives the Nap page's error paths through NapScreens, with the HeadbandConnection shadow in
 * place. One test denies USB permission and checks that no frames reach the headband and that the
 * start button shows the not-found popup instead of starting the nap. The other rewrites the
 * server's version answer to a level this app does not know, then checks that loading home neither
 * crashes any thread nor shows a dialog.
 */
package cn.allenex.naptime.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.PopupWindow;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.device.HeadbandConnection;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.http.Net;

import com.allenex.hardware.hardware.USBBroadcastReceiver;
import com.allenex.hardware.hardware.UsbConnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * What the Nap page's jobs do when the user or the device says no.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadbandConnection.class)
public class NapErrorPathsTest extends NapScreens {

    @Test
    public void deniedUsbPermissionLeavesTheHeadbandUnconnectedAndTheNapUnstarted() throws Exception {
        // Home opens first, so its receivers are in place before the headband is plugged in.
        HomeActivity home = home().get();
        mHeadband = new Headband(HEADBAND);
        mHeadband.plugIn();
        // Plugging in alone only shows the connecting toast; the permission answer decides the
        // rest.
        assertEquals(home.getString(R.string.nap_conn_connecting), ShadowToast.getTextOfLatestToast());

        // the user answers no in the system's dialog
        mApp.sendBroadcast(new Intent(USBBroadcastReceiver.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, mHeadband.getDevice())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Runs the main looper so the denial broadcast is handled before the state is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(UsbConnManager.CONN_IDEL, UsbConnManager.getInstance(mApp).getConnectedState());
        // An idle state and no received frames show that nothing was sent to the headband.
        assertTrue(mHeadband.getReceivedFrames().isEmpty());

        // the start button asks for the headband instead of starting the nap
        shadowOf(home).clearNextStartedActivities();
        // Cleared just before this, so a null next intent means the start button itself started
        // nothing.
        nap(home).findViewById(R.id.nap_start).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's title must say the headband was not found.
        assertEquals(home.getString(R.string.nap_conn_not_find), text(popup.getContentView(), R.id.conn_dis_title));
    }

    @Test
    public void anUpdateLevelThisVersionDoesNotKnowShowsNoPrompt() throws Exception {
        // a newer server names a level of its own
        OkHttpClient client = ReflectionHelpers.getField(HttpUtils.getInstance(), "mOkHttpClient");
        // Wraps the existing client with an interceptor that rewrites only answers whose path ends
        // in app/version.
        ReflectionHelpers.setField(HttpUtils.getInstance(), "mOkHttpClient", client.newBuilder().addInterceptor(chain -> {
            Response answer = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith("app/version")) {
                return answer;
            }
            MediaType type = answer.body().contentType();
            // Replaces any word value of "level" with "major", so the app reads a level name it
            // has no case for.
            String body = answer.body().string().replaceAll("\"level\":\"\\w+\"", "\"level\":\"major\"");
            return answer.newBuilder().body(ResponseBody.create(type, body)).build();
        }).build());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Any throw on any thread lands in crashes instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            home();
            Net.awaitAnswers();
            // an OkHttp thread's exception reaches the handler just after its call is counted done
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            // The empty crash list shows no thread threw, and the null dialog shows no update
            // prompt appeared.
            assertEquals(Collections.emptyList(), crashes);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Restores the handler and the original client even if an assertion fails, so later
            // tests see neither change.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            ReflectionHelpers.setField(HttpUtils.getInstance(), "mOkHttpClient", client);
        }
    }
}
