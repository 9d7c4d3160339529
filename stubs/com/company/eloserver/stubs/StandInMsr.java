/*
 * Shadows UsbDeviceConnection so that IN transfers return the next string queued by swipe. attach
 * registers a device with the matching vendor id on the shadow UsbManager.
 */
package com.company.eloserver.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.company.eloserver.android.service.DeviceManagerWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB card reader (MSR), which can't be had here: a Robolectric shadow of
 * UsbDeviceConnection whose IN endpoint gives the next swiped card's bytes.
 */
@Implements(UsbDeviceConnection.class)
public class StandInMsr extends ShadowUsbDeviceConnection {
    private static final BlockingQueue<byte[]> cards = new LinkedBlockingQueue<>();

    /** Attaches a reader with the MSR's vendor id: one HID interface with an interrupt IN endpoint. */
    public static void attach(Context context, boolean hasPermission) {
        UsbInterface hid = new UsbInterface(0, 0, "MSR", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 512, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MSR", 0, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice msr = new UsbDevice.Builder("/dev/bus/usb/001/002", DeviceManagerWrapper.MSR_VENDOR_ID, 1,
                0, 0, 0, "Stand-in", "MSR", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(msr, hasPermission);
    }

    public static void swipe(String card) {
        cards.add(card.getBytes(StandardCharsets.US_ASCII));
    }

    /** -1 when no card is swiped within the timeout, or the reading thread is interrupted. */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout);
        try {
            // A timeout of 0 returns -1 at once in this stub, whereas Android treats 0 as waiting
            // with no limit.
            byte[] card = cards.poll(timeout, TimeUnit.MILLISECONDS);
            if (card == null) return -1;
            int n = Math.min(card.length, length);
            System.arraycopy(card, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
