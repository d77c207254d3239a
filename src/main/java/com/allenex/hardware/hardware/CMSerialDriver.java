/*
 * Adapts a USB device to the UsbSerialDriver interface. The driver wraps the UsbDevice, and its
 * inner port does all the I/O. open searches the interfaces for an IN/OUT pair, claims that
 * interface and prepares one reusable UsbRequest for reading. read queues that request into a
 * 64-byte buffer and waits for it, and write sends through bulkTransfer on the OUT endpoint.
 * mConnection doubles as the open flag: each I/O method refuses to run while it is null, so open
 * must come before read or write, and close must come before a second open.
 */
package com.allenex.hardware.hardware;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Driver for the headband, a USB HID device with one interface holding an IN and an OUT endpoint.
 * It has a single port, made once, so every getPorts().get(0) is the same object.
 */
public class CMSerialDriver implements UsbSerialDriver {
    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CMSerialDriver(UsbDevice device) {
        mDevice = device;
        // An inner-class instance, so its getDriver returns this driver.
        mPort = new CMSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // The list is immutable, so callers cannot add or remove ports.
        return Collections.singletonList(mPort);
    }

    /**
     * Reads are whole HID input reports, report id 0x01 included, taken through one UsbRequest
     * that stays queued across a timed-out read. Writes send the frame bytes as given.
     */
    class CMSerialPort implements UsbSerialPort {
        /**
         * Each queued read asks for up to this many bytes, and the read buffer has this capacity.
         */
        private static final int REPORT_SIZE = 64;

        private UsbDeviceConnection mConnection;
        private UsbInterface mInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        private UsbRequest mReadRequest;
        /**
         * Reused for every read; its position after completion is the received length.
         */
        private final ByteBuffer mReadBuffer = ByteBuffer.allocate(REPORT_SIZE);
        /**
         * Stays true after a timed-out read, so the next read waits on the same pending request
         * instead of queuing another on the same buffer.
         */
        private boolean isReadQueued = false;

        @Override
        public UsbSerialDriver getDriver() {
            return CMSerialDriver.this;
        }

        /**
         * Takes the first interface that has both an IN and an OUT endpoint. On failure the
         * connection is left unclaimed and the port stays closed.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            // The loop stops as soon as an IN/OUT pair is found, so the first qualifying interface
            // wins.
            for (int i = 0; i < mDevice.getInterfaceCount() && mReadEndpoint == null; i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                UsbEndpoint in = null, out = null;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    // Every endpoint that is not IN counts as OUT. When an interface has several
                    // of one direction, the last one seen is kept.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
                if (in != null && out != null) {
                    mInterface = usbInterface;
                    mReadEndpoint = in;
                    mWriteEndpoint = out;
                }
            }
            if (mInterface == null) {
                throw new IOException("No interface with an IN and an OUT endpoint");
            }
            // Passing true asks Android to detach any kernel driver holding the interface.
            if (!connection.claimInterface(mInterface, true)) {
                // Fields are reset because the search loop tests mReadEndpoint, and a leftover
                // value would make a later open skip the search.
                mInterface = null;
                mReadEndpoint = mWriteEndpoint = null;
                throw new IOException("Could not claim interface");
            }
            mReadRequest = new UsbRequest();
            if (!mReadRequest.initialize(connection, mReadEndpoint)) {
                // The claim is released before failing, so the connection is not left holding the
                // interface.
                connection.releaseInterface(mInterface);
                mInterface = null;
                mReadEndpoint = mWriteEndpoint = null;
                throw new IOException("Could not start reading");
            }
            // Set only after every step succeeded, so a non-null mConnection always means a fully
            // open port.
            mConnection = connection;
            isReadQueued = false;
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                throw new IOException("Already closed");
            }
            // Teardown runs in reverse order of open. The caller's connection is closed here too,
            // so the port owns it from open on.
            mReadRequest.close();
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
            mInterface = null;
            mReadEndpoint = mWriteEndpoint = null;
        }

        /**
         * Returns the length of one report (at most dest.length), or 0 when none came within
         * timeout milliseconds.
         */
        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
            if (!isReadQueued) {
                // Resetting position to 0 makes the position after completion equal this report's
                // length.
                mReadBuffer.clear();
                if (!mReadRequest.queue(mReadBuffer, REPORT_SIZE)) {
                    throw new IOException("Read failed");
                }
                isReadQueued = true;
            }
            UsbRequest request;
            try {
                // requestWait(timeout) exists from API 26 and throws TimeoutException. Older
                // versions block until some request finishes, so they ignore the timeout.
                request = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? mConnection.requestWait(timeout) : mConnection.requestWait();
            } catch (TimeoutException e) {
                // The request stays queued (isReadQueued remains true), and its data is collected
                // by a later read.
                return 0;
            }
            isReadQueued = false;
            // requestWait returns whichever request on the connection finished first, and any
            // other request fails this read.
            if (request != mReadRequest) {
                throw new IOException("Read failed");
            }
            // For example, a 64-byte report read into a 20-byte dest copies 20 bytes and drops the
            // rest.
            int length = Math.min(mReadBuffer.position(), dest.length);
            System.arraycopy(mReadBuffer.array(), 0, dest, 0, length);
            return length;
        }

        @Override
        public int write(byte[] src, int timeout) throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
            // bulkTransfer returns the byte count sent, or a negative value on failure. A short
            // count is returned as it is.
            int length = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeout);
            if (length < 0) {
                throw new IOException("Write failed");
            }
            return length;
        }

        @Override
        public String getSerial() {
            return mDevice.getSerialNumber();
        }
    }
}
