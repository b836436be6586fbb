package com.peldario.aisalarmconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
 * The USB serial line under the jobs: the prober, and AisInterface when the box does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {

    private final UsbManager usbManager =
            (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    @Test
    public void proberSkipsADeviceWithoutCdcAcmInterfaces() {
        UsbInterface vendorSpecific = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        vendorSpecific.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0)});
        shadowOf(usbManager).addOrUpdateUsbDevice(AlarmBox.device(new UsbInterface[] {vendorSpecific}), true);
        AlarmBox box = new AlarmBox("AB123456");
        box.plugIn();

        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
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

        AisInterface aisInterface = new AisInterface(port);
        assertNull(aisInterface.getSerialNumber());
        AisAlarmRecord record = aisInterface.readEntry(2);
        assertEquals("", record.getMmsi());
        assertEquals(0, record.getFlags());
        assertEquals(MainActivity.DEFAULT_VOLUME, aisInterface.readVolume());
    }
}
