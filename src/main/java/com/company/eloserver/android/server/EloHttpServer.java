/*
 * Answers HTTP requests on the given port once the X-API-Key header matches the key held in a
 * volatile field. It routes method and path to DeviceManagerWrapper's MSR and scanner reads, or to
 * a raw TCP print job. setApiKey may run on another thread while requests are being served. The
 * printer address set through setDefaultPrinter is used whenever a print request names no host or
 * no port. Each outcome becomes a JSON body through ok or error: an elapsed wait gives 408, and
 * any other exception gives 500.
 */
package com.company.eloserver.android.server;

import android.content.Context;

import com.company.eloserver.android.service.DeviceManagerWrapper;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP API over the device's peripherals. Every request carries the header X-API-Key, and every
 * answer, errors included, is JSON.
 */
public class EloHttpServer extends NanoHTTPD {
    private final Context context;
    private final int scannerTimeout;
    private volatile String apiKey;
    private String printerHost;
    private int printerPort;

    public EloHttpServer(Context context, int port, String apiKey, int scannerTimeout) {
        super(port);
        this.context = context;
        this.apiKey = apiKey;
        this.scannerTimeout = scannerTimeout;
    }

    public void setDefaultPrinter(String host, int port) {
        printerHost = host;
        printerPort = port;
    }

    /** In force from the next request. */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // A null key refuses every request, so the server accepts nothing until setApiKey gives it
        // a key. The header is looked up in lower case because NanoHTTPD stores header names
        // lower-cased.
        if (apiKey == null || !apiKey.equals(session.getHeaders().get("x-api-key"))) {
            return error(Response.Status.UNAUTHORIZED, "Clave API invalida");
        }
        try {
            Map<String, String> params = session.getParms();
            String timeoutParam = params.get("timeout");
            // A timeout that is not a number throws NumberFormatException, which the last catch
            // turns into a 500. For example, ?timeout=1 gives either reader one second.
            int timeout = timeoutParam == null ? scannerTimeout : Integer.parseInt(timeoutParam);
            // Routing is on one string such as "GET /api/msr/read", and getUri carries no query
            // string. A known path called with the wrong method therefore falls through to 404.
            switch (session.getMethod() + " " + session.getUri()) {
                case "GET /api/msr/status":
                    return ok(DeviceManagerWrapper.detectMsr(context));
                case "GET /api/msr/read":
                    return ok(new JSONObject().put("cardData", DeviceManagerWrapper.readMsrCard(context, timeout)));
                case "GET /api/scanner/read":
                    return ok(new JSONObject().put("barcode", DeviceManagerWrapper.readBarcode(timeout)));
                case "POST /api/printer/print":
                    String port = params.get("port");
                    // Each of host and port falls back on its own to the default. Until
                    // setDefaultPrinter runs, those defaults are null and 0.
                    print(session, params.getOrDefault("host", printerHost), port == null ? printerPort : Integer.parseInt(port));
                    return ok(new JSONObject().put("success", true));
                default:
                    return error(Response.Status.NOT_FOUND, "Ruta no encontrada");
            }
        } catch (TimeoutException e) {
            // Both readers signal an elapsed wait with TimeoutException, so this catch must come
            // before the general one.
            return error(Response.Status.REQUEST_TIMEOUT, e.getMessage());
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, e.getMessage());
        }
    }

    /** Sends the request body's bytes unchanged to the printer over TCP. */
    private static void print(IHTTPSession session, String host, int port) throws Exception {
        // Exactly Content-Length bytes are read before the socket opens, so the body is consumed
        // even when the connection then fails. A missing header makes parseInt throw, which is
        // reported as a 500.
        byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
        new DataInputStream(session.getInputStream()).readFully(body);
        try (Socket socket = new Socket(host, port); OutputStream out = socket.getOutputStream()) {
            out.write(body);
        }
    }

    private static Response ok(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    private static Response error(Response.Status status, String message) {
        // JSONObject.quote escapes the message, and a null message, as from an exception that has
        // none, becomes an empty JSON string.
        return newFixedLengthResponse(status, "application/json", "{\"error\":" + JSONObject.quote(message) + "}");
    }
}
