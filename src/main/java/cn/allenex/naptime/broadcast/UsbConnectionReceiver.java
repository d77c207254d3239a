package cn.allenex.naptime.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.allenex.hardware.hardware.UsbConnManager;

/**
 * Base receiver for USB attach and detach broadcasts. A detach leaves UsbConnManager idle, which
 * stops its reader; attach handling is left to subclasses.
 */
public class UsbConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            UsbConnManager.getInstance(context).setConnected(UsbConnManager.CONN_IDEL);
        }
    }
}
