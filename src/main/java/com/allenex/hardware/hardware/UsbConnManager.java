/*
 * Finds attached USB devices, gets permission for them, opens the first serial port of each
 * through CMSerialDriver, and keeps one SerialInputOutputManager reading that port on a background
 * thread. enumDevice registers a permission receiver, then opens each permitted device at once or
 * requests permission for it, and the receiver opens devices as grants arrive. Incoming DataFrames
 * are sorted by type and body and handed to the registered UsbMsgListener, while sendCmd writes
 * hex command strings through the same manager. mConnectedState becomes CONN_READY when a port
 * opens and CONN_SUCC when the device identity reply arrives, and setting CONN_IDEL stops reading.
 */
package com.allenex.hardware.hardware;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbConnManager {
    private final String TAG = "Naptime-USB";
    private Context mContext;
    private UsbManager mUsbManager;
    private CMSerialDriver mCMSerialDriver;
    private UsbSerialPort mPort = null;
    private SerialInputOutputManager mSerialIoManager;
    /**
     * With a single thread, a newly submitted reader only starts running after the previous
     * reader's run has returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private static UsbConnManager mInstance;
    private UsbMsgListener mUsbMsgListener;
    /**
     * Receives only play double-clicks, and only while mUsbMsgListener is also set, because every
     * frame is dropped when that one is null.
     */
    private UsbMsgListener mLockUsbMsgListener;

    public static int CONN_IDEL = 0;//不可连
    public static int CONN_SUCC = 2;//已连接
    public static int CONN_READY = 1;//可连接
    private int mConnectedState = CONN_IDEL;
    private PendingIntent mPermissionIntent;
    private AudioManager mAudioManager;
    private BroadcastReceiver mUsbReceiver;
    /**
     * Count of permission requests still unanswered: raised once per request in enumDevice and
     * lowered once per reply, and the receiver is unregistered only when it drops to zero or
     * below.
     */
    private int mPermissionRequests;

    /**
     * Lazily creates the one shared instance; the context passed on later calls is ignored.
     */
    public static UsbConnManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (UsbConnManager.class) {
                if (mInstance == null) {
                    mInstance = new UsbConnManager(context);
                }
            }
        }
        return mInstance;
    }

    private UsbConnManager(Context context) {
        // The application context is kept so the singleton does not hold on to the caller's own
        // context.
        mContext = context.getApplicationContext();
    }

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private void initReceiver() {
        clearReceiver();
        // The broadcast carries ACTION_USB_PERMISSION, the same action the filter below matches,
        // so the system's permission reply reaches this receiver.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION); //intent-filter
        //注册receiver
        mUsbReceiver = new USBBroadcastReceiver(new USBBroadcastReceiver.OnPermissionListener() {
            @Override
            public void onPermission(Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                mPermissionRequests--;
                // On a grant, the receiver is unregistered only if the device actually opens, on a
                // denial always; either only once no other device still waits for its answer.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        //UsbDeviceConnection：USB通道建立连接时需要
                        UsbDeviceConnection connection = mUsbManager.openDevice(device);
                        if (connection != null) {
                            openConnection(device, connection);
                            if (mPermissionRequests <= 0) {
                                clearReceiver();
                            }
                        }
                    }
                } else if (mPermissionRequests <= 0) {
                    clearReceiver();
                }

            }
        });
        mContext.registerReceiver(mUsbReceiver, filter);
        // The audio manager is only fetched here, so the volume buttons can adjust volume only
        // after enumDevice has run.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void clearReceiver() {
        if (mUsbReceiver != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
    }

    public void enumDevice() {
        initReceiver();
        // Set after the receiver is registered; the receiver reads it only when a permission reply
        // arrives, by which time this has run.
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice usbDevice;
        while (iterator.hasNext()) {
            //遍历取出USB设备
            usbDevice = iterator.next();
            if (!mUsbManager.hasPermission(usbDevice)) {
                mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                mPermissionRequests++;
            } else {
                //UsbDeviceConnection：USB通道建立连接时需要
                UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
                if (connection == null) {
                    // A permitted device that fails to open ends the loop, so devices after it in
                    // the map are neither opened nor asked for permission.
                    break;
                }
                openConnection(usbDevice, connection);
            }
        }
    }

    /**
     * Each call replaces mCMSerialDriver and mPort, so only the most recently opened device is
     * read and written.
     */
    private void openConnection(UsbDevice usbDevice, UsbDeviceConnection connection) {
        mCMSerialDriver = new CMSerialDriver(usbDevice);
        //打开设备连接
        try {
            mCMSerialDriver.getPorts().get(0).open(connection);
            mPort = mCMSerialDriver.getPorts().get(0);
            onDeviceStateChange();
            // The device-info request goes out after the reader is restarted, because sendCmd does
            // nothing while mSerialIoManager is null.
            sendCmd(Constants.MSG_REQ_DEVICE_INFO);
            setConnected(CONN_READY);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setIOListener(UsbMsgListener listener) {
        mUsbMsgListener = listener;
    }

    public void setLockListener(UsbMsgListener listener) {
        mLockUsbMsgListener = listener;
    }

    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        if (mPort != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mContext, mPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
        }

        @Override
        public void onNewData(DataFrame dataFrame) {
            if (mUsbMsgListener != null) {
                if (dataFrame.getType().equals(Constants.MSG_RESP_COLLECTION)) {
                    // The first four hex characters of the body are two one-byte wear values; e.g.
                    // "3A05" gives 58 and 5, each compared with WEAR_THRESHOLD, and the third flag
                    // always stays false.
                    boolean[] check = new boolean[3];
                    String checkStr = dataFrame.getBody();
                    for (int i = 0; i < 2; i++) {
                        int checkNum = Integer.valueOf(checkStr.substring(i * 2, i * 2 + 2), 16);
                        if (checkNum >= Constants.WEAR_THRESHOLD) {
                            check[i] = true;
                        } else {
                            check[i] = false;
                        }
                    }
                    mUsbMsgListener.onCheck(check);
                    // The remaining body after the two wear bytes is passed on as collected data.
                    mUsbMsgListener.onCollect(checkStr.substring(4, checkStr.length()));
                } else if (dataFrame.getType().equals(Constants.MSG_RESP_PLAY_BUTTON)) {
                    if (dataFrame.getBody().equals(Constants.MSG_RESP_BUTTON_CLICK)) {
                        mUsbMsgListener.onPlayClick();
                    } else if (dataFrame.getBody().equals(Constants.MSG_RESP_BUTTON_DOUBLE)) {
                        mUsbMsgListener.onPlayDoubleClick();
                        if (mLockUsbMsgListener != null) {
                            mLockUsbMsgListener.onPlayDoubleClick();
                        }
                    } else if (dataFrame.getBody().equals(Constants.MSG_RESP_VOLUME_UP)) {
                        raise();
                        mUsbMsgListener.onVolumeUp();
                    } else if (dataFrame.getBody().equals(Constants.MSG_RESP_VOLUME_DOWN)) {
                        lower();
                        mUsbMsgListener.onVolumeDown();
                    }
                } else if (dataFrame.getType().equals(Constants.MSG_RESP_DEVICE_ID)) {
                    setConnected(CONN_SUCC);
                    // Takes the first 64 hex characters (32 bytes); a "00" anywhere in them or a
                    // run of 32 F's yields "NP" plus the first 30 hex characters, otherwise the
                    // bytes are read as ASCII text.
                    String ascll = dataFrame.getBody().substring(0, 16 * 4);
                    if (ascll.contains("00") || ascll.contains("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
                        ascll = "NP" + ascll.substring(0, 15 * 2);
                    } else {
                        ascll = fromAscii(ascll);
                    }
                    mUsbMsgListener.onDeviceInfo(ascll);
                } else if (dataFrame.getType().equals(Constants.MSG_RESP_COMM_SUCC)) {
                    mUsbMsgListener.onCommSucc();
                } else if (dataFrame.getType().equals(Constants.MSG_RESP_HARDWARE_UPDATE)) {
                    mUsbMsgListener.onUpdate();
                } else if (dataFrame.getType().equals(Constants.MSG_RESP_FIRMWARE_VERSION)) {
                    StringBuilder sbr = new StringBuilder(dataFrame.getBody());
                    // Inserting at the later index first keeps the earlier index valid: body "123"
                    // becomes "12.3" and then "1.2.3".
                    sbr.insert(2, ".");
                    sbr.insert(1, ".");
                    String version = sbr.toString();
                    mUsbMsgListener.onFirmware(version);
                }
            }

        }

        @Override
        public void onErrorData(String infoData) {
            if (mUsbMsgListener != null) {
                mUsbMsgListener.onError(infoData);
            }
        }
    };

    /**
     * Converts the hex command to bytes and writes it with a 1000 ms timeout; with no reader
     * running nothing is sent, and a failed write is logged as 0 bytes.
     */
    public void sendCmd(String cmd) {
        //16进制除去空格的字符串转换为字节数组
        byte[] adata = HexDump.hexStringToByteArray(cmd);
        if (mSerialIoManager != null) {
            int numBytesWrite = 0;
            try {
                numBytesWrite = mSerialIoManager.write(adata, 1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //发送数量
            Log.i(TAG, "numBytesWrite = " + numBytesWrite);
        }
    }

    /**
     * Sums the hex bytes, inverts the sum and keeps its low 16 bits low byte first: "0102" sums to
     * 3, ~3 prints as "fffffffc", "fffc" is kept and "fcff" returned.
     */
    public String getCheckSum(String data) {
        int checkSum = 0;
        for (int i = 0; i < data.length() / 2; i++) {
            checkSum = checkSum + Integer.valueOf(data.substring(i * 2, i * 2 + 2), 16);
        }
        String checkSumStr = Integer.toHexString(~checkSum).substring(4);
        return checkSumStr.substring(2, 4) + checkSumStr.substring(0, 2);
    }

    /**
     * Walks the hex string a byte at a time and prefixes each AA, BB or CC byte with BB, so
     * "01AA02" becomes "01BBAA02"; a trailing odd character is dropped.
     */
    public String encode(String cmdData) {
        StringBuilder result = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < cmdData.length() / 2; i++) {
            if (temp.length() > 0) {
            }
            String indexData = cmdData.substring(i * 2, i * 2 + 2);
            if (indexData.equals("AA") || indexData.equals("CC") || indexData.equals("BB")) {
                temp.insert(0, "BB" + indexData);
            } else {
                temp.insert(0, indexData);
            }
            result.append(temp.toString());
            temp.delete(0, temp.length());
        }
        return result.toString();
    }

    /**
     * Only CONN_IDEL has a side effect: it stops the reader, after which sendCmd sends nothing
     * until a port is opened again.
     */
    public void setConnected(int connectedState) {
        mConnectedState = connectedState;
        if (CONN_IDEL == connectedState) {
            stopIoManager();
        }
    }

    public int getConnectedState() {
        return mConnectedState;
    }

    /**
     * Turns each pair of hex digits into one character, so "4142" becomes "AB".
     */
    private static String fromAscii(String hex) {
        StringBuffer sbu = new StringBuffer();
        for (int i = 0; i < hex.length() / 2; i++) {
            sbu.append((char) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16));
        }
        return sbu.toString();
    }

    /**
     * Lowers the music stream by one step and shows the system volume UI; raise below does the
     * same upward.
     */
    private void lower() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
    }

    private void raise() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI);
    }

}
