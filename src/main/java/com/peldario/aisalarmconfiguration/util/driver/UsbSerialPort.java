package com.peldario.aisalarmconfiguration.util.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Interface for a single serial port of a {@link UsbSerialDriver}.
 */
public interface UsbSerialPort {

    /**
     * Returns the driver this port belongs to.
     *
     * @return the driver
     */
    public UsbSerialDriver getDriver();

    /**
     * Opens and claims the port on a connection to its device.
     *
     * @param connection an open connection to the device
     * @throws IOException when the port cannot be claimed
     */
    public void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Sets the line coding.
     *
     * @param baudRate baud rate, e.g. 38400
     * @param dataBits 5, 6, 7 or 8
     * @param stopBits 1 or 2
     * @param parity 0 none, 1 odd, 2 even, 3 mark, 4 space
     * @throws IOException when the device refuses it
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Reads what the device has sent.
     *
     * @param dest the buffer to fill
     * @param timeoutMillis how long to wait
     * @return the number of bytes read, 0 when nothing came within the timeout
     * @throws IOException on a transfer error
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Writes to the device.
     *
     * @param src the bytes to send
     * @param timeoutMillis how long to wait
     * @return the number of bytes written
     * @throws IOException when not all of them could be sent
     */
    public int write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * Releases the port and closes its connection.
     *
     * @throws IOException when the port is not open
     */
    public void close() throws IOException;

}
