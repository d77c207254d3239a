package com.allenex.hardware.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the answer to a USB permission request (the PendingIntent UsbConnManager gives
 * UsbManager.requestPermission) to its listener. Other actions are ignored.
 */
public class USBBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private OnPermissionListener mOnPermissionListener;

    public USBBroadcastReceiver(OnPermissionListener listener) {
        mOnPermissionListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_USB_PERMISSION.equals(intent.getAction()) && mOnPermissionListener != null) {
            mOnPermissionListener.onPermission(intent);
        }
    }

    public interface OnPermissionListener {
        /**
         * The intent carries UsbManager.EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
         */
        void onPermission(Intent intent);
    }
}
