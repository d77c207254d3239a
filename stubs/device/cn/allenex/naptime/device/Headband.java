/*
 * Stand-in for the USB EEG headband (a device, not rebuilt here), for runs under Robolectric.
 * It plugs a USB HID device into Robolectric's UsbManager and plays the headband's side of the
 * protocol over the connection the app opens (HeadbandConnection must be among the run's shadows).
 */
package cn.allenex.naptime.device;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import com.allenex.hardware.hardware.USBBroadcastReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The headband. Frames both ways are AA CC | LEN | TYPE | body | CHK | CC AA with u16 little-endian
 * words, AA/CC/BB inside escaped by BB, LEN = bytes of TYPE and body, CHK = ~sum(LEN..body). The
 * app's frames arrive as plain bytes; the headband's go out in 64-byte HID input reports
 * 01 00 00 00 00 00 55 | N | N frame bytes (N at most 56), each frame starting a new report.
 * It answers: device id (1201 with its 32-character name), firmware version (1206), start/stop of
 * collection and the other commands (110F), firmware frames (110F at the end frame when all came
 * whole, else 1102). While collecting it sends a 1203 frame (2 contact bytes, 256 samples) every
 * frame interval.
 * Use from the test thread: plugIn(), grantPermission(), pressButton(), takeOff(), unplug().
 */
public class Headband {
    public static final int BUTTON_CLICK = 1;
    public static final int BUTTON_DOUBLE_CLICK = 2;
    public static final int BUTTON_VOLUME_UP = 3;
    public static final int BUTTON_VOLUME_DOWN = 4;
    public static final int SAMPLES_PER_FRAME = 256;

    private static final int REPORT_SIZE = 64;
    private static final int REPORT_PAYLOAD = 56;
    private static final byte[] REPORT_HEAD = {0x01, 0, 0, 0, 0, 0, 0x55};
    private static final int CONTACT_GOOD = 0x70;
    private static final int CONTACT_NONE = 0x20;
    /**
     * The stand-in's firmware version word; the app shows "1.0.20".
     */
    private static final int FIRMWARE_VERSION = 0x1020;

    private static final List<Headband> sPlugged = Collections.synchronizedList(new ArrayList<Headband>());

    private final String mName;
    private final UsbDevice mDevice;
    private final String mInterfaceName;
    private final Random mRandom = new Random(7);
    private final BlockingQueue<byte[]> mReports = new LinkedBlockingQueue<>();
    private final List<String> mReceivedFrames = Collections.synchronizedList(new ArrayList<String>());
    private final ByteArrayOutputStream mFirmware = new ByteArrayOutputStream();
    private volatile ShadowUsbDeviceConnection mConnection;
    private volatile UsbDeviceConnection mRealConnection;
    private PipedOutputStream mIncoming;
    private volatile boolean isCollecting;
    private volatile boolean isWorn = true;
    private volatile boolean isPlugged;
    private volatile long mFrameMillis = 1000;
    private volatile int mReportPayload = REPORT_PAYLOAD;
    private boolean isFirmwareWhole = true;
    private long mFrameIndex;
    private Thread mCommandThread, mReportThread, mStreamThread;

    /**
     * name: the id the headband reports, 32 printable ASCII characters at most (padded with
     * spaces), e.g. "NP" and a serial.
     */
    public Headband(String name) {
        StringBuilder padded = new StringBuilder(name);
        while (padded.length() < 32) {
            padded.append(' ');
        }
        mName = padded.substring(0, 32);
        mInterfaceName = "headband-" + System.identityHashCode(this);
        UsbEndpoint in = new UsbEndpoint(0x81, 3, REPORT_SIZE, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, 3, REPORT_SIZE, 1);
        UsbInterface usbInterface = new UsbInterface(0, 0, mInterfaceName, 3, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "headband", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        mDevice = new UsbDevice.Builder("/dev/bus/usb/001/" + (sPlugged.size() + 2), 0x1209, 0x0001,
                0, 0, 0, "Headband", "EEG headband", "1.0", new UsbConfiguration[]{configuration},
                name, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return name;
            }
        });
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    /**
     * Time between two EEG frames while collecting: 1000 ms is real time (256 samples a second).
     */
    public void setFrameMillis(long frameMillis) {
        mFrameMillis = frameMillis;
    }

    /**
     * Frame bytes per report (1..56); fewer splits frames across more reads.
     */
    public void setReportPayload(int reportPayload) {
        mReportPayload = reportPayload;
    }

    /**
     * Plugs the headband in without permission and sends the attach broadcast.
     */
    public void plugIn() {
        isPlugged = true;
        sPlugged.add(this);
        shadowOf(getUsbManager()).addOrUpdateUsbDevice(mDevice, false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
    }

    /**
     * The user allows the app to use the headband: granted, and answered to the app's request as
     * the system's dialog would.
     */
    public void grantPermission() {
        shadowOf(getUsbManager()).addOrUpdateUsbDevice(mDevice, true);
        broadcast(new Intent(USBBroadcastReceiver.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, mDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /**
     * One of BUTTON_CLICK, BUTTON_DOUBLE_CLICK, BUTTON_VOLUME_UP, BUTTON_VOLUME_DOWN.
     */
    public void pressButton(int button) {
        send(0x1104, words(button));
    }

    /**
     * Contact lost: the contact bytes drop and the signal goes flat. putOn() restores it.
     */
    public void takeOff() {
        isWorn = false;
    }

    public void putOn() {
        isWorn = true;
    }

    public boolean isCollecting() {
        return isCollecting;
    }

    /**
     * Every frame the app sent, unescaped, as hex: LEN TYPE body CHK.
     */
    public List<String> getReceivedFrames() {
        synchronized (mReceivedFrames) {
            return new ArrayList<>(mReceivedFrames);
        }
    }

    /**
     * The firmware received since the last update request, and whether every frame of it had a
     * right checksum.
     */
    public synchronized byte[] getFirmware() {
        return mFirmware.toByteArray();
    }

    public synchronized boolean isFirmwareWhole() {
        return isFirmwareWhole;
    }

    /**
     * Pulls the headband out: it leaves UsbManager, the detach broadcast goes out, and the
     * connection's transfers end.
     */
    public void unplug() {
        if (!isPlugged) {
            return;
        }
        isPlugged = false;
        isCollecting = false;
        sPlugged.remove(this);
        shadowOf(getUsbManager()).removeUsbDevice(mDevice);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
        for (Thread thread : new Thread[]{mCommandThread, mReportThread, mStreamThread}) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        if (mRealConnection != null) {
            try {
                UsbRequest request = mRealConnection.requestWait();
                request.close();
            } catch (IllegalStateException e) {
                // the app never started reading
            }
            mRealConnection = null;
        }
    }

    /**
     * Called by HeadbandConnection when the app claims an interface. As on a device, an interface
     * that another open connection holds can't be claimed (the kernel answers EBUSY): false then.
     */
    static boolean onClaimed(UsbInterface usbInterface, UsbDeviceConnection connection,
                             ShadowUsbDeviceConnection shadow) {
        synchronized (sPlugged) {
            for (Headband headband : sPlugged) {
                if (headband.mInterfaceName.equals(usbInterface.getName())) {
                    if (headband.mRealConnection != null && headband.mRealConnection != connection) {
                        return false;
                    }
                    headband.connect(connection, shadow);
                }
            }
        }
        return true;
    }

    private void connect(UsbDeviceConnection connection, ShadowUsbDeviceConnection shadow) {
        mRealConnection = connection;
        mConnection = shadow;
        mReports.clear();
        mIncoming = null;
        final InputStream outgoing = shadow.getOutgoingDataStream();
        mCommandThread = start("headband-commands", new Runnable() {
            @Override
            public void run() {
                readCommands(outgoing);
            }
        });
        mReportThread = start("headband-reports", new Runnable() {
            @Override
            public void run() {
                writeReports();
            }
        });
        mStreamThread = start("headband-eeg", new Runnable() {
            @Override
            public void run() {
                stream();
            }
        });
    }

    private Thread start(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Parses the app's byte stream into frames.
     */
    private void readCommands(InputStream outgoing) {
        ByteArrayOutputStream frame = null;
        boolean escaped = false, marker = false;
        while (isPlugged) {
            int value;
            try {
                // polled: a pipe's reader only wakes each second by itself
                if (outgoing.available() == 0) {
                    if (!sleep(2)) {
                        return;
                    }
                    continue;
                }
                value = outgoing.read();
            } catch (IOException e) {
                if (!sleep(10)) {
                    return;
                }
                continue;
            }
            if (value < 0) {
                return;
            }
            if (frame == null) {
                // waiting for AA CC
                if (marker && value == 0xCC) {
                    frame = new ByteArrayOutputStream();
                    escaped = false;
                }
                marker = value == 0xAA;
            } else if (escaped) {
                frame.write(value);
                escaped = false;
            } else if (marker) {
                // an unescaped CC is the end when AA follows
                marker = false;
                if (value == 0xAA) {
                    onFrame(frame.toByteArray());
                    frame = null;
                } else {
                    frame.write(0xCC);
                    frame.write(value);
                }
            } else if (value == 0xBB) {
                escaped = true;
            } else if (value == 0xCC) {
                marker = true;
            } else {
                frame.write(value);
            }
        }
    }

    private void onFrame(byte[] frame) {
        mReceivedFrames.add(hex(frame));
        if (frame.length < 6) {
            return;
        }
        int length = word(frame, 0);
        boolean whole = length == frame.length - 4 && word(frame, frame.length - 2) == checkSum(frame, frame.length - 2);
        int type = word(frame, 2);
        int command = frame.length >= 8 ? word(frame, 4) : -1;
        if (type == 0x2802) {
            // firmware: TYPE, board word, then the bytes; an empty body ends it
            synchronized (this) {
                isFirmwareWhole &= whole;
                mFirmware.write(frame, 6, Math.max(frame.length - 8, 0));
            }
            if (frame.length - 8 <= 0) {
                send(isFirmwareWhole() ? 0x110F : 0x1102, new byte[0]);
            }
            return;
        }
        if (!whole) {
            return;
        }
        if (type == 0x2101 && command == 1) {
            byte[] name = mName.getBytes();
            byte[] body = new byte[name.length];
            for (int i = 0; i + 1 < name.length; i += 2) {
                // words are little endian, so each pair of characters goes out swapped
                body[i] = name[i + 1];
                body[i + 1] = name[i];
            }
            send(0x1201, body);
        } else if (type == 0x2106 && command == 1) {
            send(0x1206, words(FIRMWARE_VERSION));
        } else {
            if (type == 0x2103 && command == 1) {
                isCollecting = true;
            } else if (type == 0x2103 && command == 2) {
                isCollecting = false;
            } else if (type == 0x2102 && command == 2) {
                synchronized (this) {
                    mFirmware.reset();
                    isFirmwareWhole = true;
                }
            }
            send(0x110F, new byte[0]);
        }
    }

    private void stream() {
        while (isPlugged) {
            if (!sleep(mFrameMillis)) {
                return;
            }
            if (isCollecting) {
                sendEeg();
            }
        }
    }

    /**
     * 256 samples around 0x8000: a sine whose frequency falls from 24 Hz (awake) to 2 Hz (deep
     * sleep) and back over 1200 frames, growing as it slows, plus noise. Taken off: flat noise.
     */
    private void sendEeg() {
        byte[] body = new byte[2 + SAMPLES_PER_FRAME * 2];
        body[0] = body[1] = (byte) (isWorn ? CONTACT_GOOD : CONTACT_NONE);
        double phase = Math.abs((mFrameIndex % 1200) - 600) / 600.0;
        double frequency = 2 + 22 * phase;
        double amplitude = 2000 - 1700 * phase;
        int[] samples = new int[SAMPLES_PER_FRAME];
        for (int i = 0; i < samples.length; i++) {
            double t = (mFrameIndex * SAMPLES_PER_FRAME + i) / 256.0;
            double wave = isWorn ? amplitude * Math.sin(2 * Math.PI * frequency * t) : 0;
            samples[i] = 0x8000 + (int) wave + mRandom.nextInt(41) - 20;
        }
        mFrameIndex++;
        for (int attempt = 0; ; attempt++) {
            for (int i = 0; i < samples.length; i++) {
                body[2 + i * 2] = (byte) samples[i];
                body[3 + i * 2] = (byte) (samples[i] >> 8);
            }
            if (!hasFalseMarker(frame(0x1203, body)) || attempt > 100) {
                break;
            }
            // the app splits hex text at "AACC" wherever it stands: nudge the signal
            samples[mRandom.nextInt(samples.length)] += 1;
        }
        send(0x1203, body);
    }

    /**
     * Sends a frame in reports of at most the report payload.
     */
    private void send(int type, byte[] body) {
        byte[] frame = frame(type, body);
        if (hasFalseMarker(frame)) {
            throw new IllegalStateException("frame text holds a false AACC/CCAA: " + hex(frame));
        }
        int payload = mReportPayload;
        for (int i = 0; i < frame.length; i += payload) {
            int n = Math.min(payload, frame.length - i);
            byte[] report = new byte[REPORT_SIZE];
            System.arraycopy(REPORT_HEAD, 0, report, 0, REPORT_HEAD.length);
            report[REPORT_HEAD.length] = (byte) n;
            System.arraycopy(frame, i, report, REPORT_HEAD.length + 1, n);
            mReports.add(report);
        }
    }

    private void writeReports() {
        while (isPlugged) {
            byte[] report;
            try {
                report = mReports.take();
            } catch (InterruptedException e) {
                return;
            }
            while (isPlugged) {
                try {
                    mConnection.writeIncomingData(report);
                    wakeReader();
                    break;
                } catch (IllegalStateException e) {
                    // the app has not started reading yet
                    if (!sleep(10)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Robolectric's UsbRequest reads a pipe whose reader, left alone, looks for data once a
     * second; a flush of the pipe's write end wakes it at once, as a report would on a bus.
     */
    private void wakeReader() {
        if (mIncoming == null) {
            Object request = Shadow.extract(mRealConnection.requestWait());
            mIncoming = ReflectionHelpers.getField(request, "incomingDataPipedOutputStream");
        }
        try {
            mIncoming.flush();
        } catch (IOException e) {
            // the app closed its request
        }
    }

    static byte[] frame(int type, byte[] body) {
        byte[] content = new byte[6 + body.length];
        int length = 2 + body.length;
        content[0] = (byte) length;
        content[1] = (byte) (length >> 8);
        content[2] = (byte) type;
        content[3] = (byte) (type >> 8);
        System.arraycopy(body, 0, content, 4, body.length);
        int checkSum = checkSum(content, content.length - 2);
        content[content.length - 2] = (byte) checkSum;
        content[content.length - 1] = (byte) (checkSum >> 8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xAA);
        frame.write(0xCC);
        for (byte b : content) {
            int value = b & 0xFF;
            if (value == 0xAA || value == 0xCC || value == 0xBB) {
                frame.write(0xBB);
            }
            frame.write(value);
        }
        frame.write(0xCC);
        frame.write(0xAA);
        return frame.toByteArray();
    }

    private static int checkSum(byte[] content, int end) {
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += content[i] & 0xFF;
        }
        return ~sum & 0xFFFF;
    }

    /**
     * Whether "AACC" or "CCAA" shows up in the frame's hex text anywhere but at its two ends.
     */
    private static boolean hasFalseMarker(byte[] frame) {
        String text = hex(frame);
        String inner = text.substring(1, text.length() - 1);
        return inner.contains("AACC") || inner.contains("CCAA");
    }

    private static byte[] words(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[i * 2] = (byte) values[i];
            bytes[i * 2 + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    private static int word(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) | (bytes[index + 1] & 0xFF) << 8;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static UsbManager getUsbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
