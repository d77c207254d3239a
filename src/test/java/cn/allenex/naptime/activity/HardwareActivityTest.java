/*
 * Drives the headband firmware update from end to end. setUp puts a NapServer's address into the
 * settings as host, plugs in a simulated Headband, and waits until UsbConnManager reports
 * CONN_SUCC, so every test starts with a connected device. The first test waits for
 * HardwareActivity to show the headband's version and the server's newer one, clicks update,
 * rebuilds the launched HardwareUpdateActivity from the same intent, checks the bytes the headband
 * received, and hands the result back to HardwareActivity. The second test leaves the update
 * screen straight away, then replaces the USB listener so the end of the firmware gets an error
 * reply. tearDown idles the connection, unplugs the headband and stops the server.
 */
package cn.allenex.naptime.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.R;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.device.HeadbandConnection;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.server.NapServer;
import cn.allenex.naptime.setting.SettingManager;

import com.allenex.hardware.hardware.HexDump;
import com.allenex.hardware.hardware.UsbMsgListener;
import com.allenex.hardware.hardware.UsbConnManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static cn.allenex.naptime.http.Net.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware update of the headband: HardwareActivity with the headband stand-in connected and
 * the server stand-in offering a newer firmware, through HardwareUpdateActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadbandConnection.class)
public class HardwareActivityTest {
    /**
     * All three are created fresh in setUp for each test and released in tearDown.
     */
    private NapServer mServer;
    private Headband mHeadband;
    private UsbConnManager mUsbConnManager;

    @Before
    public void setUp() throws Exception {
        mServer = new NapServer();
        // The address returned by start is stored with region "cn" in the SettingManager
        // singleton, so the activities' HTTP calls reach this server.
        SettingManager.getInstance().setHost(mServer.start(0), "cn");
        // Clearing the singleton's static field makes getInstance build a new manager for this
        // test, so connection state from an earlier test does not carry over.
        ReflectionHelpers.setStaticField(UsbConnManager.class, "mInstance", null);
        mUsbConnManager = UsbConnManager.getInstance(Application.getInstance());
        mHeadband = new Headband("NP20190501ABCDEF0123456789ABCDEF");
        // The device is plugged in and permission granted before enumDevice runs, so enumeration
        // finds a device it is allowed to open.
        mHeadband.plugIn();
        mHeadband.grantPermission();
        // as NapFragment connects: a listener first (frames are only read while one is set)
        mUsbConnManager.setIOListener(new MyUsbMsgListener());
        // Connecting is asynchronous; idleUntil polls until the manager's state reads CONN_SUCC.
        mUsbConnManager.enumDevice();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UsbConnManager.CONN_SUCC == mUsbConnManager.getConnectedState();
            }
        });
    }

    @After
    public void tearDown() {
        // The connection is set to idle before the headband is removed and the server stopped.
        mUsbConnManager.setConnected(UsbConnManager.CONN_IDEL);
        mHeadband.unplug();
        mServer.stop();
    }

    @Test
    public void newerFirmwareIsDownloadedAndSentToTheHeadband() throws Exception {
        // setup() takes the activity through create, start and resume, which is where it begins
        // querying the headband and the server.
        final HardwareActivity activity = Robolectric.buildActivity(HardwareActivity.class).setup().get();
        final Button update = activity.findViewById(R.id.hardware_update);
        // The button is enabled only once the versions are known. After that, the labels must show
        // the headband's 1.0.20 and the server's 2.1.0.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return update.isEnabled();
            }
        });
        assertEquals("1.0.20", ((TextView) activity.findViewById(R.id.hardware_current_version)).getText().toString());
        assertEquals("2.1.0", ((TextView) activity.findViewById(R.id.hardware_latest_version)).getText().toString());

        // The click is expected to fetch the firmware and then start HardwareUpdateActivity for a
        // result. peek leaves the intent queued, so the get call below can still take it.
        update.performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        // The same intent builds the update screen and later delivers its result back to
        // HardwareActivity.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HardwareUpdateActivity.class.getName(), intent.getComponent().getClassName());

        // HardwareUpdateActivity asks the headband to get ready after 1 s and sends after 3 s
        HardwareUpdateActivity updateActivity = Robolectric.buildActivity(HardwareUpdateActivity.class, intent).setup().get();
        // The first dialog to appear ends the wait; by then the headband should hold the complete
        // firmware.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // The received bytes are compared with hexStringToByteArray of readFile's string, so
        // readFile is expected to return firmware.bin as hex.
        assertTrue(mHeadband.isFirmwareWhole());
        assertArrayEquals(HexDump.hexStringToByteArray(FileUtil.readFile(FileUtil.getFirmwareDir() + "/firmware.bin")),
                mHeadband.getFirmware());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.hardware_update_succ_tip),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the success dialog must finish the update screen with result code 1 once the
        // main looper has run the posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updateActivity.isFinishing());
        assertEquals(1, shadowOf(updateActivity).getResultCode());

        // The two activities were built separately, so the result is delivered by hand.
        // HardwareActivity should then show the hardware_update_succ toast.
        shadowOf(activity).receiveResult(intent, shadowOf(updateActivity).getResultCode(), shadowOf(updateActivity).getResultIntent());
        assertEquals(activity.getString(R.string.hardware_update_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateScreenLeftEarlySendsNothingAndAnErrorIsNoSuccess() throws Exception {
        // firmware.bin as HardwareActivity saves it
        File firmware = new File(FileUtil.getFirmwareDir(), "firmware.bin");
        // mkdirs is needed because a fresh test may not have the firmware directory yet; eight
        // known bytes are written as the firmware.
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});

        // left at once: past the 3 s of the send, nothing reached the headband and nothing shows
        Robolectric.buildActivity(HardwareUpdateActivity.class).setup().pause().stop().destroy();
        // Thread.sleep waits 4 s of real time, beyond the 3 s send delay, and the idle then runs
        // anything still posted. The headband must have received zero bytes and no dialog may
        // exist.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mHeadband.getFirmware().length);
        assertNull(ShadowDialog.getLatestDialog());

        // the headband answers the firmware's end with its error (1102) instead of 110F
        Robolectric.buildActivity(HardwareUpdateActivity.class).setup();
        // Reads the listener that the second update screen installed in the manager's private
        // mUsbMsgListener field.
        final UsbMsgListener screen = ReflectionHelpers.getField(mUsbConnManager, "mUsbMsgListener");
        // The replacement forwards each success to that screen. Before any firmware bytes have
        // arrived it calls the screen's onCommSucc; after that it calls onUpdate, which is how
        // this test produces the error answer to the firmware's end.
        mUsbConnManager.setIOListener(new UsbMsgListener() {
            @Override
            protected void onCommSucc() {
                ReflectionHelpers.callInstanceMethod(screen, mHeadband.getFirmware().length > 0 ? "onUpdate" : "onCommSucc");
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // the 2 s fallback passes and the error stays the last word
        Thread.sleep(2500);
        // After the 2.5 s sleep, idling runs whatever the fallback posted. The latest dialog must
        // still carry the hardware_try_again text.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Application.getInstance().getString(R.string.hardware_try_again),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
