/*
 * Runs UsbConnManager against Headband objects plugged into Robolectric's UsbManager, with
 * HeadbandConnection installed as a shadow. It checks connecting, collection, button reports,
 * detach, firmware frames and permission handling. Events turns each callback from the manager's
 * threads into a text line on a blocking queue, and next waits up to five seconds for each line,
 * so tests read callbacks in the order they arrived. connect runs the attach and permission steps
 * most tests need first, while read drives SerialInputOutputManager alone on a scripted port.
 * setUp clears the manager singleton; tearDown sets the state idle and unplugs each headband.
 */
package com.allenex.hardware.hardware;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.allenex.naptime.broadcast.UsbConnectionReceiver;
import cn.allenex.naptime.hardware.MyUsbMsgListener;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.device.Headband;
import cn.allenex.naptime.device.HeadbandConnection;

import com.allenex.hardware.jni.AnalyzedDataPack;
import com.allenex.hardware.jni.JNI;
import com.allenex.hardware.open.NapOpen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UsbConnManager with the headband stand-in plugged into Robolectric's UsbManager: connecting, and
 * the headband's side of the nap session and the firmware update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadbandConnection.class)
public class UsbConnManagerTest {
    /**
     * The name the headband reports; connecting must deliver it to onDeviceInfo and store it as
     * the device id.
     */
    private static final String NAME = "NP20190501ABCDEF0123456789ABCDEF";

    private Context mContext;
    private UsbConnManager mManager;
    private Headband mHeadband;
    private Headband mOther;
    private final Events mEvents = new Events();

    @Before
    public void setUp() {
        // Cleared so this test's manager is built with this test's application.
        ReflectionHelpers.setStaticField(UsbConnManager.class, "mInstance", null);
        mContext = RuntimeEnvironment.getApplication();
        mManager = UsbConnManager.getInstance(mContext);
        mHeadband = new Headband(NAME);
        mHeadband.setFrameMillis(20);
    }

    @After
    public void tearDown() {
        // Every headband plugged in is unplugged, including the second one that only the
        // permission test creates.
        mManager.setConnected(UsbConnManager.CONN_IDEL);
        mHeadband.unplug();
        if (mOther != null) {
            mOther.unplug();
        }
    }

    /**
     * Attach, the permission request, the user's grant, the port opening, the device-id request
     * and its answer.
     */
    private void connect() throws InterruptedException {
        mHeadband.plugIn();
        mManager.setIOListener(mEvents);
        mManager.enumDevice();
        // Enumeration only asks for permission, so the state stays idle until grantPermission
        // answers.
        assertEquals(UsbConnManager.CONN_IDEL, mManager.getConnectedState());
        mHeadband.grantPermission();
        // Reaching the device callback shows that the port opened and the id request was answered.
        assertEquals("device " + NAME, mEvents.next());
    }

    @Test
    public void connectingAsksTheDeviceIdAndReportsTheName() throws Exception {
        connect();
        assertEquals(UsbConnManager.CONN_SUCC, mManager.getConnectedState());
        // The first frame the headband received is the device-id request.
        assertEquals("040001210100D8FF", mHeadband.getReceivedFrames().get(0));
        // MyUsbMsgListener keeps the name as the device id
        assertEquals(NAME, SettingManager.getInstance().getDeviceId().toString());
    }

    @Test
    public void collectingChecksContactAndHandsOnSamplesThatTheAnalysisTurnsIntoPacks() throws Exception {
        connect();
        mManager.sendCmd(Constants.MSG_CMD_COLLECTION_START);
        assertEquals("ok", mEvents.next());
        List<String> collected = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertEquals("check true true false", mEvents.next());
            String data = mEvents.next().substring("collect ".length());
            assertEquals(1024, data.length());
            collected.add(data);
        }
        for (String data : collected) {
            AnalyzedDataPack pack = JNI.getInstance().append(data);
            assertNotNull(pack);
            assertEquals(100, pack.getDataQuality());
        }
        // Clears the analysis state after the three appends.
        JNI.getInstance().clear();

        mHeadband.takeOff();
        String event;
        // Checks and collect lines from before the take-off may still be queued, so events are
        // skipped until a check other than the on-head one arrives.
        do {
            event = mEvents.next();
        } while (!event.startsWith("check") || event.equals("check true true false"));
        assertEquals("check false false false", event);
    }

    @Test
    public void buttonFramesSplitAcrossTwoReadsBecomeClicksAndVolumeKeys() throws Exception {
        connect();
        // A payload of 6 splits each button frame across two reads, which the reader must join
        // before the frame becomes a click or a volume key.
        mHeadband.setReportPayload(6);
        mHeadband.pressButton(Headband.BUTTON_CLICK);
        mHeadband.pressButton(Headband.BUTTON_DOUBLE_CLICK);
        mHeadband.pressButton(Headband.BUTTON_VOLUME_UP);
        mHeadband.pressButton(Headband.BUTTON_VOLUME_DOWN);
        assertEquals(Arrays.asList("click", "double", "up", "down"),
                Arrays.asList(mEvents.next(), mEvents.next(), mEvents.next(), mEvents.next()));
    }

    @Test
    public void detachLeavesTheConnectionIdle() throws Exception {
        // Registering UsbConnectionReceiver lets the detach broadcast sent by unplug return the
        // state to idle.
        mContext.registerReceiver(new UsbConnectionReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        connect();
        mHeadband.unplug();
        assertEquals(UsbConnManager.CONN_IDEL, mManager.getConnectedState());
    }

    /**
     * The firmware holds the frame's own marker and escape bytes; the headband only gets it whole
     * if they were escaped and every checksum is right.
     */
    @Test
    public void firmwareFramesAreEscapedAndCheckSummed() throws Exception {
        connect();
        NapOpen napOpen = new NapOpen(mContext);
        // updatePre must be acknowledged before update sends the firmware.
        napOpen.updatePre();
        assertEquals("ok", mEvents.next());
        // Eight leading bytes followed by 50 bytes of i × 37 & 0xFF (for example i = 7 gives 259 &
        // 255 = 3) make 58 bytes, more than one frame holds.
        StringBuilder firmware = new StringBuilder("CCAAAACCBBBB00FF");
        for (int i = 0; i < 50; i++) {
            firmware.append(String.format("%02X", i * 37 & 0xFF));
        }
        napOpen.update(firmware.toString());
        assertEquals("ok", mEvents.next());
        assertTrue(mHeadband.isFirmwareWhole());
        assertArrayEquals(HexDump.hexStringToByteArray(firmware.toString()), mHeadband.getFirmware());
        // Frames 0 and 1 are the device-id request and updatePre, so frame 2 is the first firmware
        // frame, carrying 48 of the 58 bytes.
        List<String> frames = mHeadband.getReceivedFrames();
        // LEN 52 = TYPE and board word (4) + 48 firmware bytes
        assertTrue(frames.get(2).startsWith("3400" + Constants.MSG_REQ_HARDWARE_UPDATE_TYPE + "CCAAAACC"));
    }

    /**
     * Two devices wait for the user's answer; the first is denied, the second allowed.
     */
    @Test
    public void aDeviceAllowedAfterAnotherWasDeniedStillConnects() throws Exception {
        mHeadband.plugIn();
        mOther = new Headband("NP20190501FEDCBA9876543210FEDCBA");
        mOther.setFrameMillis(20);
        mOther.plugIn();
        mManager.setIOListener(mEvents);
        mManager.enumDevice();
        // The denial for the first headband is sent as the permission broadcast and run through
        // the looper; the second, granted afterwards, must still connect and report its name.
        mContext.sendBroadcast(new Intent(USBBroadcastReceiver.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, mHeadband.getDevice())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        mOther.grantPermission();
        assertEquals("device NP20190501FEDCBA9876543210FEDCBA", mEvents.next());
    }

    /**
     * The reader on a port that hands out the given reads in turn, then fails as a port whose
     * device is gone does; its frames and its end are written to events.
     */
    private static Thread read(final BlockingQueue<String> events, final byte[]... reads) {
        // read copies each scripted array in turn into dest and returns its length; write accepts
        // every byte.
        UsbSerialPort port = new UsbSerialPort() {
            private int mNext;

            @Override
            public UsbSerialDriver getDriver() {
                return null;
            }

            @Override
            public void open(UsbDeviceConnection connection) {
            }

            @Override
            public void close() {
            }

            @Override
            public int read(byte[] dest, int timeout) throws IOException {
                // Once the scripted arrays are used up, every read fails, as a read on a detached
                // port does.
                if (mNext == reads.length) {
                    throw new IOException("Read failed");
                }
                System.arraycopy(reads[mNext], 0, dest, 0, reads[mNext].length);
                return reads[mNext++].length;
            }

            @Override
            public int write(byte[] src, int timeout) {
                return src.length;
            }

            @Override
            public String getSerial() {
                return null;
            }
        };
        // Puts each parsed frame's type on the queue; a run error goes on as "error" plus its
        // message.
        Thread thread = new Thread(new SerialInputOutputManager(RuntimeEnvironment.getApplication(), port, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(DataFrame dataFrame) {
                events.add(dataFrame.getType());
            }

            @Override
            public void onRunError(Exception e) {
                events.add("error " + e.getMessage());
            }

            @Override
            public void onErrorData(String errorData) {
            }
        }));
        thread.start();
        return thread;
    }

    @Test
    public void aPortThatFailsEndsTheReaderWithAnError() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Thread reader = read(events);
        assertEquals("error Read failed", events.poll(2, TimeUnit.SECONDS));
        reader.join(2000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void aBrokenShortFrameIsSkippedAndTheNextOneRead() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The first read holds a short frame the reader must reject; the second is a whole success
        // response that must still come through.
        read(events, HexDump.hexStringToByteArray(Constants.HEAD_HID + "06AACC0200CCAA"),
                HexDump.hexStringToByteArray(Constants.HEAD_HID + "0AAACC02000F11EDFFCCAA"));
        assertEquals(Constants.MSG_RESP_COMM_SUCC, events.poll(2, TimeUnit.SECONDS));
    }

    /**
     * Writes each callback as a line, in order, for the test thread to take.
     */
    private static class Events extends MyUsbMsgListener {
        private final BlockingQueue<String> mQueue = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // poll rather than take, so a missing callback fails the test after five seconds
            // instead of hanging it.
            String event = mQueue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback within 5 s", event);
            return event;
        }

        @Override
        protected void onDeviceInfo(String deviceName) {
            // super still runs; MyUsbMsgListener keeps the name as the device id, which the
            // connection test reads back.
            super.onDeviceInfo(deviceName);
            mQueue.add("device " + deviceName);
        }

        @Override
        protected void onCheck(boolean[] data) {
            // The three contact flags, written in index order.
            mQueue.add("check " + data[0] + " " + data[1] + " " + data[2]);
        }

        @Override
        protected void onCollect(String data) {
            mQueue.add("collect " + data);
        }

        @Override
        protected void onPlayClick() {
            mQueue.add("click");
        }

        @Override
        protected void onPlayDoubleClick() {
            mQueue.add("double");
        }

        @Override
        protected void onVolumeUp() {
            mQueue.add("up");
        }

        @Override
        protected void onVolumeDown() {
            mQueue.add("down");
        }

        @Override
        protected void onCommSucc() {
            mQueue.add("ok");
        }
    }
}
