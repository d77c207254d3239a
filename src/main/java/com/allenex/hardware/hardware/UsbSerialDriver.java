package com.allenex.hardware.hardware;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * defines an interface for a single USB serial device
 */
interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this port.
     *
     * @return the device
     */
    public UsbDevice getDevice();

    /**
     * Returns all available ports
     *
     * @return an {@link List} of ports
     */
    public List<UsbSerialPort> getPorts();

}
