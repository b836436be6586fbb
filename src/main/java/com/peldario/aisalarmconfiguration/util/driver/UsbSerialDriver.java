package com.peldario.aisalarmconfiguration.util.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Interface for a single USB driver, a device can contain one or more.
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link android.hardware.usb.UsbDevice} backing this driver.
     *
     * @return the device
     */
    public UsbDevice getDevice();

    /**
     * Returns all available ports for this device.
     *
     * @return the ports
     */
    public List<UsbSerialPort> getPorts();

}
