/*
 * Hands a USB connection's claims and transfers to the AlarmBox looked up from the connection's
 * device.
 */
package com.peldario.aisalarmconfiguration.alarmbox;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the alarm box stand-in: a connection to a plugged-in {@link AlarmBox} that hands it the
 * app's control and bulk transfers (Robolectric's own connection never returns IN data).
 * Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowAlarmBoxConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private AlarmBox box() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return AlarmBox.at(device);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !box().refuseOpen;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        // Value, index and timeout are ignored here, unlike Android, which sends them to the
        // device.
        return box().control(requestType, request, buffer, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return box().send(buffer, offset, length);
        }
        return box().receive(buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
