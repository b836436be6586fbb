package com.peldario.aisalarmconfiguration.util.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that a driver here supports.
 */
public class UsbSerialProber {

    private static final UsbSerialProber defaultProber = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return defaultProber;
    }

    /**
     * Returns a driver for each attached device that is supported, in no particular order.
     *
     * @param usbManager the USB service
     * @return the drivers, an empty list when none is attached
     */
    public List<UsbSerialDriver> findAllDrivers(final UsbManager usbManager) {
        final List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();
        for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (CdcAcmSerialDriver.probe(usbDevice)) {
                result.add(new CdcAcmSerialDriver(usbDevice));
            }
        }
        return result;
    }

}
