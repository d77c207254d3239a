/*
 * Part of the headband stand-in (see Headband): Robolectric's USB connection shadow, told apart
 * only in that it hands a claimed connection to the headband whose interface was claimed. Runs
 * that plug a Headband list it among their shadows.
 */
package cn.allenex.naptime.device;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class HeadbandConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection mConnection;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        boolean claimed = super.claimInterface(usbInterface, force);
        if (claimed) {
            claimed = Headband.onClaimed(usbInterface, mConnection, this);
        }
        return claimed;
    }
}
