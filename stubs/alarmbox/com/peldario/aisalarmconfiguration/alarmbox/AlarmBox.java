/*
 * Imitates a CDC ACM serial device on Robolectric's USB service: the constructor builds a control
 * interface with one interrupt endpoint and a data interface with bulk IN 0x81 and bulk OUT 0x02,
 * and plugIn registers the box by device name so at() can find it. control keeps only a 7-byte
 * SET_LINE_CODING request. receive buffers ASCII text until CRLF and queues a reply to each line
 * only while that coding reads 38400 baud, one stop bit, no parity, 8 data bits; other lines are
 * dropped unanswered. send drains the queued replies and gives -1 when none are pending. The box
 * answers commands for the serial number, for reading and writing a slot, and for reading and
 * writing volume register 0019.
 */
package com.peldario.aisalarmconfiguration.alarmbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the AIS alarm box, a device: a USB CDC ACM device on Robolectric's USB service.
 * It holds a serial number, 32 slots (MMSI and flags) and a volume, and answers each command line
 * that the app sends from that state, once its line coding is 38400 baud, 8N1.
 * {@link ShadowAlarmBoxConnection} hands it the app's transfers.
 */
public class AlarmBox {

    public static final String EMPTY_SLOT = "FFFFFFFFF";

    private static final int SET_LINE_CODING = 0x20;
    private static final String VOLUME_REGISTER = "0019";
    private static final Map<String, AlarmBox> plugged = new HashMap<String, AlarmBox>();
    private static int devicesMade;

    public final String serialNumber;
    public final String[] mmsi = new String[32];
    public final int[] flags = new int[32];
    public int volume = 12;
    /** While set, the box's interfaces cannot be claimed, so the box cannot be opened. */
    public boolean refuseOpen;

    private final UsbDevice device;
    private final byte[] lineCoding = new byte[7];
    private final StringBuilder received = new StringBuilder();
    private final StringBuilder replies = new StringBuilder();

    public AlarmBox(String serialNumber) {
        this.serialNumber = serialNumber;
        Arrays.fill(mmsi, EMPTY_SLOT);

        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        device = device(new UsbInterface[] {control, data});
    }

    /** A USB device at a new address holding the given interfaces. */
    public static UsbDevice device(UsbInterface[] interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/" + (++devicesMade), 0x1234, 0x0001, 0, 0, 0,
                null, "AIS Alarm Box", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public void plugIn() {
        plugged.put(device.getDeviceName(), this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }

    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        plugged.remove(device.getDeviceName());
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    static AlarmBox at(UsbDevice device) {
        return plugged.get(device.getDeviceName());
    }

    /** A class request on the control interface; only SET_LINE_CODING is known. */
    int control(int requestType, int request, byte[] buffer, int length) {
        if (requestType != (UsbConstants.USB_TYPE_CLASS | 0x01) || request != SET_LINE_CODING
                || length != lineCoding.length) {
            return -1;
        }
        System.arraycopy(buffer, 0, lineCoding, 0, length);
        return length;
    }

    /** The OUT endpoint: takes bytes, answers each whole line. */
    int receive(byte[] buffer, int offset, int length) {
        received.append(new String(buffer, offset, length, StandardCharsets.US_ASCII));
        for (int end = received.indexOf("\r\n"); end >= 0; end = received.indexOf("\r\n")) {
            String reply = speaks38400_8N1() ? answer(received.substring(0, end)) : null;
            received.delete(0, end + 2);
            if (reply != null) {
                replies.append(reply).append("\r\n");
            }
        }
        return length;
    }

    /** The IN endpoint: hands out pending replies, -1 (a timeout) when there are none. */
    int send(byte[] buffer, int offset, int length) {
        int count = Math.min(length, replies.length());
        if (count == 0) {
            return -1;
        }
        System.arraycopy(replies.substring(0, count).getBytes(StandardCharsets.US_ASCII), 0, buffer, offset, count);
        replies.delete(0, count);
        return count;
    }

    private boolean speaks38400_8N1() {
        int baudRate = (lineCoding[0] & 0xff) | (lineCoding[1] & 0xff) << 8
                | (lineCoding[2] & 0xff) << 16 | (lineCoding[3] & 0xff) << 24;
        return baudRate == 38400 && lineCoding[4] == 0 && lineCoding[5] == 0 && lineCoding[6] == 8;
    }

    /** The reply to one command line, without its line end; null for none. */
    private String answer(String command) {
        String name = command.substring(0, Math.min(4, command.length()));
        switch (name) {
            case "&00:":
                return "&00:00000000" + serialNumber + "000000000000";
            case "&80:": {
                int index = Integer.parseInt(command.substring(4, 6), 16);
                return index < 32 ? command.substring(0, 6) + mmsi[index] + hex(flags[index], 2) : null;
            }
            case "&81:": {
                int index = Integer.parseInt(command.substring(4, 6), 16);
                String newMmsi = command.substring(6, 15);
                boolean valid = index < 32 && (newMmsi.equals(EMPTY_SLOT) || newMmsi.matches("[0-9X]{9}"));
                if (valid) {
                    mmsi[index] = newMmsi;
                    flags[index] = Integer.parseInt(command.substring(15, 17), 16);
                }
                return command.substring(0, 17) + status(valid);
            }
            case "&01:": {
                boolean valid = command.substring(4).equals(VOLUME_REGISTER);
                return "&01:" + VOLUME_REGISTER + hex(valid ? volume : 0, 4) + status(valid);
            }
            case "&02:": {
                boolean valid = command.substring(4, 8).equals(VOLUME_REGISTER);
                if (valid) {
                    volume = Integer.parseInt(command.substring(8, 12), 16);
                }
                return command.substring(0, 12) + status(valid);
            }
            default:
                return null;
        }
    }

    private static String hex(int value, int digits) {
        return String.format(Locale.ROOT, "%0" + digits + "X", value);
    }

    private static String status(boolean success) {
        return success ? "00" : "01";
    }
}
