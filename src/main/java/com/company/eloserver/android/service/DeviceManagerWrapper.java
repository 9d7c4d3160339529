/*
 * Gives static access to the two peripherals without any instances. On every call the MSR is
 * looked up by vendor id in UsbManager's device list and then read synchronously through a claimed
 * interface. Barcodes arrive asynchronously through a broadcast receiver into a shared static
 * queue that readBarcode drains. Scans sent while the receiver is not registered are lost, but
 * codes already queued stay readable across unregistering. Failures are thrown as exceptions,
 * never returned as values, so the caller maps them to results.
 */
package com.company.eloserver.android.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reaches the device's peripherals: the card reader (MSR), attached over USB, and the barcode
 * scanner, whose service sends each code as a broadcast.
 */
public class DeviceManagerWrapper {
    public static final int MSR_VENDOR_ID = 0x0801;
    public static final String ACTION_SCAN = "com.company.eloserver.android.SCAN";
    private static final String ACTION_USB_PERMISSION = "com.company.eloserver.android.USB_PERMISSION";

    /**
     * The queue is unbounded and shared by every caller. Each code goes to exactly one readBarcode
     * call, oldest first, and codes that nobody reads keep piling up.
     */
    private static final BlockingQueue<String> barcodes = new LinkedBlockingQueue<>();
    private static final BroadcastReceiver scannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String barcode = intent.getStringExtra("barcode");
            // A broadcast without a "barcode" string extra is dropped.
            if (barcode != null) barcodes.add(barcode);
        }
    };

    private DeviceManagerWrapper() {}

    /**
     * Any product with the vendor id matches. If several devices match, the map's iteration order
     * decides which one is returned; with none, the result is null.
     */
    private static UsbDevice findMsr(UsbManager usbManager) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == MSR_VENDOR_ID) return device;
        }
        return null;
    }

    /**
     * Asks for the USB permission when the MSR is attached without it, so a later check can find
     * it granted.
     */
    public static JSONObject detectMsr(Context context) throws JSONException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice msr = findMsr(usbManager);
        // When no reader is attached this is false, so the answer is
        // {"usbDetected":false,"hasPermission":false}.
        boolean hasPermission = msr != null && usbManager.hasPermission(msr);
        if (msr != null && !hasPermission) {
            // The answer to this request is not awaited, so this call still reports hasPermission
            // false. A grant shows only on a later call.
            usbManager.requestPermission(msr, PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
        }
        return new JSONObject().put("usbDetected", msr != null).put("hasPermission", hasPermission);
    }

    /**
     * Reads one report from the MSR's IN endpoint and returns the card's tracks as text.
     */
    public static String readMsrCard(Context context, int timeoutSeconds) throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice msr = findMsr(usbManager);
        if (msr == null) throw new IllegalStateException("MSR no detectado");
        if (!usbManager.hasPermission(msr)) throw new SecurityException("Sin permiso USB para MSR");

        // Only the first interface is used. If it has several IN endpoints, the last one found is
        // kept.
        UsbInterface usbInterface = msr.getInterface(0);
        UsbEndpoint in = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) in = usbInterface.getEndpoint(i);
        }
        UsbDeviceConnection connection = usbManager.openDevice(msr);
        try {
            // Passing true lets Android detach any kernel driver bound to the interface, so the
            // report can be read directly.
            connection.claimInterface(usbInterface, true);
            byte[] report = new byte[in.getMaxPacketSize()];
            // This is one transfer of at most one packet. The timeout is in milliseconds, so 5
            // seconds becomes 5000; on Android a timeout of 0 waits with no limit.
            int length = connection.bulkTransfer(in, report, report.length, timeoutSeconds * 1000);
            if (length < 0) throw new TimeoutException("Tiempo de espera agotado");
            // Only the bytes received are decoded, and trim removes surrounding whitespace. So a
            // report "%B...?\n" gives "%B...?".
            return new String(report, 0, length, StandardCharsets.US_ASCII).trim();
        } finally {
            // This runs after both a read and a timeout, leaving the interface free for the next
            // call.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    /** The scanner's service is another app, so the receiver is exported. */
    public static void registerScannerReceiver(Context context) {
        context.registerReceiver(scannerReceiver, new IntentFilter(ACTION_SCAN), Context.RECEIVER_EXPORTED);
    }

    public static void unregisterScannerReceiver(Context context) {
        // Android throws IllegalArgumentException when the receiver is not currently registered.
        context.unregisterReceiver(scannerReceiver);
    }

    /** Returns the oldest barcode scanned and not yet read, waiting up to the timeout for one. */
    public static String readBarcode(int timeoutSeconds) throws Exception {
        // A timeout of 0 or less returns at once, so a code must already be queued.
        String barcode = barcodes.poll(timeoutSeconds, TimeUnit.SECONDS);
        if (barcode == null) throw new TimeoutException("Tiempo de espera agotado");
        return barcode;
    }
}
