/*
 * Runs an HTTP server inside a foreground Android service and keeps it going across restarts.
 * onCreate publishes the static instance, creates the notification channel and registers the USB
 * and scanner receivers. Each onStartCommand resolves the port, API key, scanner timeout and
 * default printer, then replaces any running server. updateApiKey lets other code change the key
 * while the server runs, onDestroy unregisters both receivers and stops the server, and
 * onTaskRemoved schedules a restart through an alarm.
 */
package com.company.eloserver.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.company.eloserver.android.server.EloHttpServer;

import java.io.InputStream;
import java.util.Properties;

public class HttpServerService extends Service {
    private static final String TAG = "HttpServerService";
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "elo_server_service_channel";
    private static final String PREF_NAME = "elo_server_config";
    private static final String PREF_API_KEY = "api_key";
    private EloHttpServer server;
    /**
     * Assigned in onCreate, so it is null until the service has been created at least once.
     */
    private static HttpServerService instance;

    public static HttpServerService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the receivers are registered, so code they trigger can already reach the
        // service through getInstance.
        instance = this;
        createNotificationChannel();
        registerUsbReceiver();
        DeviceManagerWrapper.registerScannerReceiver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command and reposts the same notification ID, so repeated starts
        // update one notification instead of adding more.
        startForeground(NOTIFICATION_ID, createNotification());

        // Default config values
        int port = 8080;
        // No built-in key: with none saved or in the file, no request is taken until one is saved.
        String apiKey = null;
        // Fallbacks for when the asset is missing or cannot be read; the file's own defaults below
        // repeat these values.
        int scannerTimeout = 30;
        String printerHost = "127.0.0.1";
        int printerPort = 9100;

        // Get saved API key from SharedPreferences (takes priority)
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String savedKey = prefs.getString(PREF_API_KEY, null);
        if (savedKey != null && !savedKey.isEmpty()) {
            apiKey = savedKey;
        }

        // Try to load other config from assets
        try {
            Properties props = new Properties();
            InputStream is = getAssets().open("config.properties");
            props.load(is);
            is.close();
            // Only use assets API key if no saved key exists
            if (savedKey == null || savedKey.isEmpty()) {
                apiKey = props.getProperty("elo.api.key");
            }
            // Values are assigned one by one, so a parse error keeps earlier ones. For example, if
            // printer.port is "abc", the API key, port, timeout and host come from the file and
            // printerPort stays 9100.
            port = Integer.parseInt(props.getProperty("server.port", "8080"));
            scannerTimeout = Integer.parseInt(props.getProperty("elo.scanner.default-timeout", "30"));
            printerHost = props.getProperty("printer.host", "127.0.0.1");
            printerPort = Integer.parseInt(props.getProperty("printer.port", "9100"));
        } catch (Exception e) {
            // Reached for a missing asset, a read error or a number that will not parse, and keeps
            // whatever values were assigned before the failure.
            Log.w(TAG, "Using default config (config.properties not found in assets)");
        }

        // Only a placeholder is logged, so the key never reaches the system log.
        Log.i(TAG, "Using API key: [configured]");
        // Every start command restarts the server, including the one the system sends when it
        // recreates a sticky service.
        startServer(port, apiKey, scannerTimeout, printerHost, printerPort);
        // Asks the system to recreate the service after it is killed; the intent is not read here,
        // so a null redelivery does not matter.
        return START_STICKY;
    }

    private void startServer(int port, String apiKey, int scannerTimeout, String printerHost, int printerPort) {
        try {
            // Stops the previous server first, so this field holds at most one running instance.
            if (server != null) server.stop();
            server = new EloHttpServer(this, port, apiKey, scannerTimeout);
            // The printer must be set before start so that requests handled right away already see
            // it.
            server.setDefaultPrinter(printerHost, printerPort);
            server.start();
            Log.i(TAG, "ELO HTTP Server started on port " + port);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start HTTP server", e);
        }
    }

    /**
     * Saves the key and pushes it to the live server. An empty string is also pushed to the server
     * now, but on the next start it counts as no saved key: updateApiKey("") followed by a restart
     * makes the asset key apply again.
     */
    public void updateApiKey(String newKey) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // apply writes asynchronously, so a read straight after this call still sees the new value
        // through the in-memory preferences.
        prefs.edit().putString(PREF_API_KEY, newKey).apply();
        if (server != null) {
            server.setApiKey(newKey);
        }
        Log.i(TAG, "API key changed");
    }

    /**
     * Same precedence as onStartCommand: a non-empty saved key, then the asset key, else null.
     */
    public String getCurrentApiKey() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String savedKey = prefs.getString(PREF_API_KEY, null);
        if (savedKey != null && !savedKey.isEmpty()) {
            return savedKey;
        }
        // Fallback to assets
        try {
            Properties props = new Properties();
            InputStream is = getAssets().open("config.properties");
            props.load(is);
            is.close();
            return props.getProperty("elo.api.key");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations from onCreate before stopping the server.
        DeviceManagerWrapper.unregisterScannerReceiver(this);
        unregisterReceiver(usbReceiver);
        if (server != null) {
            server.stop();
            Log.i(TAG, "ELO HTTP Server stopped");
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "Task removed — scheduling restart");
        Intent restartIntent = new Intent(this, HttpServerService.class);
        // FLAG_ONE_SHOT lets the pending intent fire only once, and FLAG_IMMUTABLE keeps the
        // restart intent from being changed by whoever fires it.
        PendingIntent pi = PendingIntent.getService(this, 0, restartIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart runs about 1000 ms later or
        // once the device is awake, and it goes through onStartCommand again.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pi);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service through getInstance instead.
        return null;
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "ELO Server Service",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Servicio del Servidor ELO");
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same ID does not add a new one, so
        // running this on every onCreate does no harm.
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Notification createNotification() {
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("ELO Device Server")
                .setContentText("Running on port 8080")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .build();
    }

    /**
     * Only logs attach and detach events; the printer is picked up again on the next print, not
     * here.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void updateApiKey(String newKey) {
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            prefs.edit().putString(PREF_API_KEY, newKey).apply();
            if (server != null) {
                server.setApiKey(newKey);
            }
            Log.i(TAG, "API key changed");
        }

        public String getCurrentApiKey() {
            String savedKey = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                    .getString(PREF_API_KEY, null);
            if (savedKey != null && !savedKey.isEmpty()) {
                return savedKey;
            }
            try {
                Properties props = new Properties();
                InputStream is = getAssets().open("config.properties");
                props.load(is);
                is.close();
                return props.getProperty("elo.api.key");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.i(TAG, "USB device attached — printer may be available for next print");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.i(TAG, "USB device detached — printer will be reacquired on next print");
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as long
     * as the service.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
    }
}
