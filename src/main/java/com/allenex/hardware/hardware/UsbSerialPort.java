package com.allenex.hardware.hardware;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * A single serial port
 */
interface UsbSerialPort {

    /**
     * Returns the driver which this port belongs to.
     *
     * @return the related driver
     */
    public UsbSerialDriver getDriver();

    /**
     * Opens and initializes the port. Upon success, caller must ensure that
     * {@link #close()} is eventually called.
     *
     * @param connection an open device connection, acquired with
     *                   {@link UsbManager#openDevice(UsbDevice)}
     * @throws IOException on error opening or initializing the port.
     */
    public void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Closes the port.
     *
     * @throws IOException on error closing the port.
     */
    public void close() throws IOException;

    /**
     * Reads as many bytes as possible into the destination buffer.
     *
     * @param dest    the destination byte buffer
     * @param timeout the timeout for reading
     * @return the actual number of bytes read
     * @throws IOException if an error occurred during reading
     */
    public int read(final byte[] dest, final int timeout)
            throws IOException;

    /**
     * Writes as many bytes as possible from the source buffer.
     *
     * @param src     the source byte buffer
     * @param timeout the timeout for writing
     * @return the actual number of bytes written
     * @throws IOException if an error occurred during writing
     */
    public int write(final byte[] src, final int timeout)
            throws IOException;

    /**
     * Returns the serial number of the underlying UsbDevice.
     *
     * @return serial number
     */
    String getSerial();
}
