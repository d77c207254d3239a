/*
 * Callback base class with empty defaults, so a subclass overrides only the device events it needs
 * from UsbConnManager.
 */
package com.allenex.hardware.hardware;

public abstract class UsbMsgListener {
    protected void onWakeUp(){};
    protected void onCollect(String data) {}
    protected void onPlayClick() {}
    protected void onPlayDoubleClick(){}
    protected void onVolumeUp(){}
    protected void onVolumeDown(){}
    protected void onCheck(boolean[] data){}
    protected void onDeviceInfo(String deviceName){}
    protected void onFirmware(String version){}
    protected void onUpdate(){};
    protected void onCommSucc(){};
    protected void onError(String str){}
}
