/*
 * Shows a full-screen card-reader screen built in code. It reports whether the magnetic stripe
 * reader is attached and has USB permission, and reads one card each time the button is pressed.
 * onCreate builds the view tree and then starts a background status check, and readCard starts a
 * background read. Both workers call DeviceManagerWrapper off the main thread and pass every view
 * change back through the main-looper handler, so views are only touched on the UI thread. The
 * static instance lets other code reach the live activity while it exists.
 */
package com.company.eloserver.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.company.eloserver.android.service.DeviceManagerWrapper;

public class MsrActivity extends Activity {
    private static final String TAG = "MsrActivity";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the screen is
     * created and after it is destroyed.
     */
    private static MsrActivity instance;

    private TextView statusText;
    private TextView cardDataText;
    private Button readButton;
    private Button closeButton;
    private View statusDot;
    /**
     * Bound to the main looper; the workers post here because views may only be changed on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread, by the click handler and the posted reset, so it
     * needs no volatile; it blocks a second read while one is in progress.
     */
    private boolean isReading = false;

    public static MsrActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // A FrameLayout stacks every child from its top-left corner, so each block below is placed
        // by its own top padding or margin: the title at the top, the status row at 120, the label
        // at 170 and the data box at 200.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1B2A);
        root.setPadding(24, 48, 24, 24);

        // Title
        TextView title = new TextView(this);
        title.setText("Lector de Tarjeta (MSR)");
        title.setTextColor(0xFF1565C0);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(tlp);
        root.addView(title);

        // Status row
        FrameLayout statusRow = new FrameLayout(this);
        statusRow.setPadding(0, 120, 0, 0);

        statusDot = new View(this);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(24, 24);
        dotLp.setMargins(0, 4, 0, 0);
        statusDot.setLayoutParams(dotLp);
        // Shows the offline look until checkMsrStatus posts its result.
        statusDot.setBackgroundResource(android.R.drawable.presence_offline);
        statusRow.addView(statusDot);

        statusText = new TextView(this);
        statusText.setText("Verificando MSR...");
        statusText.setTextColor(0xFF90CAF9);
        statusText.setTextSize(16);
        FrameLayout.LayoutParams stlp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        // The left margin leaves room for the 24-pixel dot, which sits at the start of the same
        // frame.
        stlp.setMargins(40, 0, 0, 0);
        statusText.setLayoutParams(stlp);
        statusRow.addView(statusText);

        root.addView(statusRow);

        // Card data display area
        FrameLayout dataLayout = new FrameLayout(this);
        dataLayout.setBackgroundColor(0xFF1A2332);
        dataLayout.setPadding(16, 16, 16, 16);

        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        dlp.setMargins(0, 200, 0, 0);
        dataLayout.setLayoutParams(dlp);

        cardDataText = new TextView(this);
        cardDataText.setText("Pase una tarjeta para ver los datos aqui");
        cardDataText.setTextColor(0xFFFFFFFF);
        cardDataText.setTextSize(14);
        cardDataText.setTypeface(Typeface.MONOSPACE);
        cardDataText.setLineSpacing(0, 1.3f);
        dataLayout.addView(cardDataText);

        root.addView(dataLayout);

        // Card data label
        TextView dataLabel = new TextView(this);
        dataLabel.setText("Datos de la tarjeta:");
        dataLabel.setTextColor(0xFF64B5F6);
        dataLabel.setTextSize(13);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 170, 0, 0);
        dataLabel.setLayoutParams(llp);
        root.addView(dataLabel);

        // Read button
        readButton = new Button(this);
        readButton.setText("LEER TARJETA");
        readButton.setTextColor(0xFFFFFFFF);
        readButton.setBackgroundColor(0xFF1565C0);
        readButton.setPadding(16, 12, 16, 12);
        readButton.setAllCaps(true);
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(0, 0, 0, 70);
        // Both buttons are pinned to the bottom edge; the bottom margin stacks this one above
        // CERRAR.
        rlp.gravity = Gravity.BOTTOM;
        readButton.setLayoutParams(rlp);
        readButton.setOnClickListener(v -> readCard());
        root.addView(readButton);

        // Close button
        closeButton = new Button(this);
        closeButton.setText("CERRAR");
        closeButton.setTextColor(0xFFB0BEC5);
        closeButton.setBackgroundColor(0xFF1A2332);
        closeButton.setPadding(16, 12, 16, 12);
        closeButton.setAllCaps(true);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        clp.setMargins(0, 60, 0, 0);
        clp.gravity = Gravity.BOTTOM;
        closeButton.setLayoutParams(clp);
        closeButton.setOnClickListener(v -> finish());
        root.addView(closeButton);

        setContentView(root);
        // Keeps the display on while this window is showing, including while the screen waits for
        // a swipe.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs last, after setContentView, because its posted results write into statusDot and
        // statusText, which must already exist.
        checkMsrStatus();
    }

    private void checkMsrStatus() {
        new Thread(() -> {
            try {
                // Called on a worker thread because detection may block. optBoolean with a false
                // default treats a missing key as false, so an incomplete reply shows as not
                // detected.
                org.json.JSONObject status = DeviceManagerWrapper.detectMsr(this);
                boolean connected = status.optBoolean("usbDetected", false);
                boolean hasPerm = status.optBoolean("hasPermission", false);

                // There are three outcomes. Both flags true shows green and ready. usbDetected
                // alone shows the no-permission warning. Anything else shows not detected,
                // including hasPermission true without usbDetected.
                handler.post(() -> {
                    if (connected && hasPerm) {
                        statusDot.setBackgroundResource(android.R.drawable.presence_online);
                        statusText.setText("MSR detectado y listo");
                        statusText.setTextColor(0xFF4CAF50);
                    } else if (connected) {
                        statusDot.setBackgroundResource(android.R.drawable.presence_away);
                        statusText.setText("MSR detectado - sin permiso USB");
                        statusText.setTextColor(0xFFFFA726);
                    } else {
                        statusDot.setBackgroundResource(android.R.drawable.presence_busy);
                        statusText.setText("MSR no detectado");
                        statusText.setTextColor(0xFFEF5350);
                    }
                });
            } catch (Exception e) {
                // Any exception from detection lands here; the lambda reads its message later, on
                // the main thread.
                handler.post(() -> {
                    statusText.setText("Error: " + e.getMessage());
                    statusDot.setBackgroundResource(android.R.drawable.presence_busy);
                });
            }
        }).start();
    }

    private void readCard() {
        // Ignores the call while a read is in progress; isReading stays true until the reset
        // posted from the finally block runs.
        if (isReading) return;
        isReading = true;
        readButton.setEnabled(false);
        readButton.setText("ESPERANDO TARJETA...");
        readButton.setBackgroundColor(0xFFFFA726);
        cardDataText.setText("Pase una tarjeta por el lector...");
        statusText.setText("Esperando tarjeta...");
        statusText.setTextColor(0xFFFFA726);

        // The read blocks, so it runs off the main thread; 30 is passed straight through as
        // readMsrCard's second argument.
        new Thread(() -> {
            try {
                String cardData = DeviceManagerWrapper.readMsrCard(this, 30);
                handler.post(() -> {
                    cardDataText.setText(cardData);
                    statusText.setText("Tarjeta leida correctamente");
                    statusText.setTextColor(0xFF4CAF50);
                    statusDot.setBackgroundResource(android.R.drawable.presence_online);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    cardDataText.setText("Error: " + e.getMessage());
                    statusText.setText("Error al leer tarjeta");
                    statusText.setTextColor(0xFFEF5350);
                });
            } finally {
                // The same worker posts this after the success or error post, and the handler runs
                // posts in order. The result text is therefore shown before the button is reset
                // and isReading is cleared. Clearing the flag on the main thread keeps it
                // single-threaded.
                handler.post(() -> {
                    isReading = false;
                    readButton.setEnabled(true);
                    readButton.setText("LEER TARJETA");
                    readButton.setBackgroundColor(0xFF1565C0);
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so getInstance stops returning this activity once
        // teardown begins.
        instance = null;
        super.onDestroy();
    }
}
