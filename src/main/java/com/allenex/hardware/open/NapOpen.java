package com.allenex.hardware.open;

import android.content.Context;

import com.allenex.hardware.hardware.Constants;
import com.allenex.hardware.hardware.UsbConnManager;

/**
 * Firmware update of the headband through UsbConnManager. updatePre asks the headband to get
 * ready; update then sends the firmware in frames AACC | LEN | TYPE | body | CHK | CCAA, where TYPE
 * is MSG_REQ_HARDWARE_UPDATE_TYPE, and ends with a frame whose body is empty. The headband answers
 * the end with "110F" when every frame arrived whole, or "1102".
 */
public class NapOpen {
    /**
     * Firmware bytes per frame. The last frame may hold fewer.
     */
    private static final int FRAME_BODY = 48;

    private UsbConnManager mUsbConnManager;

    public NapOpen(Context context) {
        mUsbConnManager = UsbConnManager.getInstance(context);
    }

    public void updatePre() {
        mUsbConnManager.sendCmd(Constants.MSG_REQ_HARDWARE_UPDATE);
    }

    /**
     * firmwareHex is the firmware file as hex text, two digits per byte.
     */
    public void update(String firmwareHex) {
        for (int i = 0; i < firmwareHex.length(); i += FRAME_BODY * 2) {
            sendFrame(firmwareHex.substring(i, Math.min(i + FRAME_BODY * 2, firmwareHex.length())));
        }
        sendFrame("");
    }

    /**
     * LEN counts the TYPE and body bytes, little endian. The checksum covers LEN, TYPE and body;
     * everything between the head and the end is escaped.
     */
    private void sendFrame(String body) {
        int length = Constants.MSG_REQ_HARDWARE_UPDATE_TYPE.length() / 2 + body.length() / 2;
        String data = String.format("%02X%02X", length & 0xFF, (length >> 8) & 0xFF)
                + Constants.MSG_REQ_HARDWARE_UPDATE_TYPE + body.toUpperCase();
        String checkSum = mUsbConnManager.getCheckSum(data).toUpperCase();
        mUsbConnManager.sendCmd(Constants.HEAD_FRAME + mUsbConnManager.encode(data + checkSum)
                + Constants.END_FRAME);
    }
}
