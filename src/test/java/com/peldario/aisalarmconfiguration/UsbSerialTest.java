/*
 * Checks the USB layer beneath the activity. The prober must return a driver only for a device
 * with CDC ACM interfaces. AisInterface must fall back to empty entries, the default volume and
 * false from writes when the box gives no reply or refuses.
 */
package com.peldario.aisalarmconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.peldario.aisalarmconfiguration.alarmbox.AlarmBox;
import com.peldario.aisalarmconfiguration.util.driver.UsbSerialDriver;
import com.peldario.aisalarmconfiguration.util.driver.UsbSerialPort;
import com.peldario.aisalarmconfiguration.util.driver.UsbSerialProber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The USB serial line under the jobs: the prober, and AisInterface when the box does not answer
 * or refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {

    private final UsbManager usbManager =
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    @Test
    public void proberSkipsADeviceWithoutCdcAcmInterfaces() {
        // Class 0xFF with one bulk IN endpoint (type 2 is bulk) and no CDC classes, so probe
        // rejects this device.
        UsbInterface vendorSpecific = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        vendorSpecific.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0)});
        shadowOf(usbManager).addOrUpdateUsbDevice(AlarmBox.device(new UsbInterface[] {vendorSpecific}), true);
        AlarmBox box = new AlarmBox("AB123456");
        box.plugIn();

        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        // Only the AlarmBox's device is returned; its first interface has class 2, the CDC
        // communication class.
        assertEquals(1, drivers.size());
        assertEquals(2, drivers.get(0).getDevice().getInterface(0).getInterfaceClass());
    }

    @Test
    public void aisInterfaceFallsBackWhenTheBoxDoesNotAnswer() throws Exception {
        new AlarmBox("AB123456").plugIn();
        UsbSerialPort port = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).get(0).getPorts().get(0);
        port.open(usbManager.openDevice(port.getDriver().getDevice()));
        // The box answers only at 38400 baud.
        port.setParameters(9600, 8, 1, 0);

        // At the wrong rate the box ignores every line, so reads give the fallbacks: no serial
        // number, an empty MMSI with flags 0, the default volume, and false from each write.
        AisInterface aisInterface = new AisInterface(port);
        assertNull(aisInterface.getSerialNumber());
        AisAlarmRecord record = aisInterface.readEntry(2);
        assertEquals("", record.getMmsi());
        assertEquals(0, record.getFlags());
        assertEquals(MainActivity.DEFAULT_VOLUME, aisInterface.readVolume());
        assertFalse(aisInterface.writeEntry(new AisAlarmRecord("235012345", 0x09), 2));
        assertFalse(aisInterface.writeVolume(15));
    }

    @Test
    public void aisInterfaceReadsTheVolumeStatusAsHex() {
        // Every read copies the same reply into dest, and every write reports all bytes sent.
        UsbSerialPort port = new UsbSerialPort() {
            public UsbSerialDriver getDriver() { return null; }
            public void open(UsbDeviceConnection connection) { }
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) { }
            public int write(byte[] src, int timeoutMillis) { return src.length; }
            public void close() { }

            public int read(byte[] dest, int timeoutMillis) {
                // A refused volume read with a status that has a letter digit.
                byte[] reply = "&01:001900000A\r\n".getBytes();
                System.arraycopy(reply, 0, dest, 0, reply.length);
                return reply.length;
            }
        };
        // The reply's status field 0A is read as hex, 10, which is not the success status 00, so
        // readVolume returns the default.
        assertEquals(MainActivity.DEFAULT_VOLUME, new AisInterface(port).readVolume());
    }
}
