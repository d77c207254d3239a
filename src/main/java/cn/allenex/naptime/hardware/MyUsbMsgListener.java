package cn.allenex.naptime.hardware;

import cn.allenex.naptime.setting.SettingManager;

import com.allenex.hardware.hardware.UsbMsgListener;

/**
 * The app's base listener for headband messages: the device name of every connection is kept as
 * the device id. Screens override the callbacks they need and call super for onDeviceInfo.
 */
public class MyUsbMsgListener extends UsbMsgListener {

    @Override
    protected void onDeviceInfo(String deviceName) {
        SettingManager.getInstance().setDeviceId(deviceName);
    }
}
