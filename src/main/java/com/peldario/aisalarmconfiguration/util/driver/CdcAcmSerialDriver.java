/*
 * Gives a USB CDC ACM device one serial port, driven through the Android USB host API. probe
 * accepts a device only if it has both a communication-class interface and a data-class interface.
 * The port's open claims both interfaces on a caller's connection and picks the data interface's
 * bulk IN and OUT endpoints. setParameters then sends the 7-byte line coding as a class control
 * request, read and write are bulk transfers on those endpoints, and close releases both
 * interfaces and the connection. The connection field is the port's open/closed state, so open
 * must come first, and a second open before close throws.
 */
package com.peldario.aisalarmconfiguration.util.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for USB CDC ACM devices, the standard serial class: a communication interface and a
 * data interface with a bulk IN and a bulk OUT endpoint.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        // The port is built once, so getPorts hands out this same instance on every call.
        mPort = new CdcAcmSerialPort();
    }

    /**
     * Tells whether the device has both CDC ACM interfaces.
     */
    static boolean probe(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_COMM) != null
                && findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        // Scans in interface order, so when several interfaces share the class the first one wins;
        // null means none matched.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == interfaceClass) {
                return usbInterface;
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    /**
     * An inner, non-static class, so open can use the outer driver's mDevice and getDriver can
     * return the outer instance.
     */
    class CdcAcmSerialPort implements UsbSerialPort {

        /**
         * 0x20 | 0x01 is a host-to-device class request addressed to an interface, which
         * SET_LINE_CODING needs.
         */
        private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
        private static final int SET_LINE_CODING = 0x20;
        private static final int CONTROL_TIMEOUT_MILLIS = 5000;

        /**
         * Null while closed; open sets it and close clears it, and both check it to reject a
         * repeated call.
         */
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        /**
         * On failure the connection is kept, so that {@link #close()} releases it.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            mConnection = connection;
            mControlInterface = findInterface(mDevice, UsbConstants.USB_CLASS_COMM);
            mDataInterface = findInterface(mDevice, UsbConstants.USB_CLASS_CDC_DATA);
            // force = true lets Android detach a kernel driver bound to the interface; because of
            // the short-circuit, the data interface is not tried once the control one fails.
            if (!connection.claimInterface(mControlInterface, true)
                    || !connection.claimInterface(mDataInterface, true)) {
                throw new IOException("Could not claim the CDC ACM interfaces");
            }
            // Non-bulk endpoints, such as an interrupt one, are skipped; if several bulk endpoints
            // share a direction, the last one found is kept.
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                final UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endpoint;
                } else {
                    mWriteEndpoint = endpoint;
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk IN and OUT endpoints");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
                throws IOException {
            final byte stopBitsByte;
            // CDC line coding encodes 1 stop bit as 0 and 2 stop bits as 2 (1 would mean 1.5);
            // anything else is rejected before the device is touched.
            switch (stopBits) {
                case 1: stopBitsByte = 0; break;
                case 2: stopBitsByte = 2; break;
                default: throw new IllegalArgumentException("Bad stop bits: " + stopBits);
            }
            // CDC order: the rate as 4 little-endian bytes, then stop bits, parity and data bits;
            // 38400 is 0x9600, giving 0x00, 0x96, 0x00, 0x00.
            final byte[] lineCoding = {
                    (byte) (baudRate & 0xff),
                    (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff),
                    (byte) ((baudRate >> 24) & 0xff),
                    stopBitsByte,
                    (byte) parity,
                    (byte) dataBits};
            // wValue 0 and wIndex set to the control interface's id address the request to the
            // communication interface; Android reports a failed transfer as a negative result.
            final int result = mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0,
                    mControlInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("SET_LINE_CODING failed: " + result);
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            // Asks for up to dest.length bytes; any negative result is turned into 0, so the
            // caller sees nothing read rather than an error.
            final int numBytesRead = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length,
                    timeoutMillis);
            // A timeout reads as -1.
            return Math.max(numBytesRead, 0);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            final int amtWritten = mConnection.bulkTransfer(mWriteEndpoint, src, src.length,
                    timeoutMillis);
            // A short transfer and a failed one (-1) both throw, e.g. 5 of 12 bytes gives "Wrote 5
            // of 12 bytes".
            if (amtWritten != src.length) {
                throw new IOException("Wrote " + amtWritten + " of " + src.length + " bytes");
            }
            return amtWritten;
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                throw new IOException("Already closed");
            }
            // The interfaces are released while the connection is still open; mConnection is
            // cleared last so a later open passes its check.
            mConnection.releaseInterface(mControlInterface);
            mConnection.releaseInterface(mDataInterface);
            mConnection.close();
            mConnection = null;
        }

    }

}
