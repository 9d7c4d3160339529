package com.company.eloserver.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.company.eloserver.android.service.DeviceManagerWrapper;
import com.company.eloserver.android.service.HttpServerService;
import com.company.eloserver.stubs.StandInMsr;
import com.company.eloserver.stubs.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The HTTP API, served by HttpServerService as the config sets it up, over the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * This must equal the key the service reads from its config when it starts.
     */
    static final String KEY = "CAMBIAR_ESTA_CLAVE_SEGURA";
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<? extends HttpServerService> service;

    /** The service on a device whose app has no config file. */
    public static class UnconfiguredService extends HttpServerService {
        @Override
        public AssetManager getAssets() {
            return null;
        }
    }

    @Before
    public void startService() {
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(HttpServerService.class).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /** Answers "STATUS BODY"; a body, when given, is POSTed. */
    static String call(String path, String key, String body) throws Exception {
        // Port 8080 is fixed here, so it must match the port the service takes from its config.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (key != null) connection.setRequestProperty("X-API-Key", key);
        if (body != null) {
            // setDoOutput makes HttpURLConnection send a POST, which the server routes to the
            // print case.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above, HttpURLConnection puts the body on the error stream, and
        // getInputStream would throw instead.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void everyRequestNeedsTheConfiguredKey() throws Exception {
        StandInMsr.attach(context, true);
        // No header and a wrong header get the same 401 body, and the route is never reached.
        assertEquals("401 {\"error\":\"Clave API invalida\"}", call("/api/msr/status", null, null));
        assertEquals("401 {\"error\":\"Clave API invalida\"}", call("/api/msr/status", "otra", null));
        assertEquals("200 {\"usbDetected\":true,\"hasPermission\":true}", call("/api/msr/status", KEY, null));
        assertEquals("404 {\"error\":\"Ruta no encontrada\"}", call("/api/nada", KEY, null));
    }

    @Test
    public void msrReadGivesTheSwipedCard() throws Exception {
        assertEquals("200 {\"usbDetected\":false,\"hasPermission\":false}", call("/api/msr/status", KEY, null));
        assertEquals("500 {\"error\":\"MSR no detectado\"}", call("/api/msr/read", KEY, null));
        StandInMsr.attach(context, false);
        assertEquals("200 {\"usbDetected\":true,\"hasPermission\":false}", call("/api/msr/status", KEY, null));
        assertEquals("500 {\"error\":\"Sin permiso USB para MSR\"}", call("/api/msr/read", KEY, null));
        StandInMsr.attach(context, true);
        StandInMsr.swipe("%B4111111111111111^PEREZ/JUAN^2512?\n");
        // readMsrCard trims the trailing newline, and org.json writes "/" as "\/". That is why the
        // Java literal has a doubled backslash.
        assertEquals("200 {\"cardData\":\"%B4111111111111111^PEREZ\\/JUAN^2512?\"}", call("/api/msr/read", KEY, null));
        // With the queue empty, the one-second wait ends with bulkTransfer returning -1. That
        // becomes a TimeoutException and then a 408.
        assertEquals("408 {\"error\":\"Tiempo de espera agotado\"}", call("/api/msr/read?timeout=1", KEY, null));
    }

    @Test
    public void scannerReadGivesTheScannedBarcode() throws Exception {
        // Robolectric delivers the broadcast only when the main looper runs, so idle() must come
        // before the read.
        context.sendBroadcast(new Intent(DeviceManagerWrapper.ACTION_SCAN).putExtra("barcode", "7501031311309"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200 {\"barcode\":\"7501031311309\"}", call("/api/scanner/read?timeout=1", KEY, null));
        // The single code was taken by the first read, so the second read times out.
        assertEquals("408 {\"error\":\"Tiempo de espera agotado\"}", call("/api/scanner/read?timeout=1", KEY, null));
    }

    @Test
    public void printSendsTheBodyToThePrinter() throws Exception {
        // The first printer listens on the configured default address. The second takes a free
        // port, which is passed in the query to override both host and port.
        try (StandInPrinter printer = new StandInPrinter("127.0.0.1", 9100);
             StandInPrinter other = new StandInPrinter("127.0.0.1", 0)) {
            assertEquals("200 {\"success\":true}", call("/api/printer/print", KEY, "Ticket 1\n"));
            assertArrayEquals("Ticket 1\n".getBytes(), printer.nextJob(5));
            assertEquals("200 {\"success\":true}",
                    call("/api/printer/print?host=127.0.0.1&port=" + other.getPort(), KEY, "Ticket 2\n"));
            assertArrayEquals("Ticket 2\n".getBytes(), other.nextJob(5));
        }
        // A port that was just bound and then closed is expected to refuse the connection, which
        // gives a 500.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(call("/api/printer/print?port=" + closedPort, KEY, "x").startsWith("500 {\"error\":"));
    }

    @Test
    public void updatedKeyIsInForceAtOnceAndAfterARestart() throws Exception {
        HttpServerService.getInstance().updateApiKey("nueva");
        assertTrue(call("/api/msr/status", KEY, null).startsWith("401 "));
        assertTrue(call("/api/msr/status", "nueva", null).startsWith("200 "));
        service.destroy();
        // A new service instance still accepts "nueva", so the updated key outlives the instance
        // rather than being read again from the config.
        service = Robolectric.buildService(HttpServerService.class).create().startCommand(0, 1);
        assertTrue(call("/api/msr/status", "nueva", null).startsWith("200 "));
    }

    @Test
    public void withNoKeyConfiguredNoKeyIsTakenUntilOneIsSaved() throws Exception {
        service.destroy();
        service = Robolectric.buildService(UnconfiguredService.class).create().startCommand(0, 1);
        assertNull(HttpServerService.getInstance().getCurrentApiKey());
        assertEquals("401 {\"error\":\"Clave API invalida\"}", call("/api/msr/status", KEY, null));
        // Even a request without the header is refused, because a null key matches nothing.
        assertTrue(call("/api/msr/status", null, null).startsWith("401 "));
        HttpServerService.getInstance().updateApiKey("nueva");
        assertTrue(call("/api/msr/status", "nueva", null).startsWith("200 "));
    }
}
