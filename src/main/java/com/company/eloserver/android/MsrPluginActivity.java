/*
 * Runs a continuous magnetic stripe reading session. The start button launches one worker thread
 * that checks the reader once and then reads cards in a loop until stopped, showing each card and
 * a rolling log. The main thread and the worker share the running flag and the workerThread
 * reference. The loop continues only while running is true and the thread is still the current
 * worker. stopMsr runs on the main thread, called either from the stop button or posted by a
 * worker that failed its checks, and addLog posts to the handler, so it can be called from any
 * thread.
 */
package com.company.eloserver.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.company.eloserver.android.service.DeviceManagerWrapper;

public class MsrPluginActivity extends Activity {
    private static final String TAG = "MsrPluginActivity";
    /**
     * Set in onCreate and cleared in onDestroy; it is null when no screen of this class is alive.
     */
    private static MsrPluginActivity instance;

    private TextView statusView;
    private TextView cardDataView;
    private TextView logView;
    private Button startButton;
    private Button stopButton;
    private Button closeButton;
    private View statusDot;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread, in startMsr and stopMsr; a worker reads it to see that it is still
     * the current one.
     */
    private volatile Thread workerThread;
    /**
     * Cleared by stopMsr and onDestroy; it is volatile so the worker's loop test sees the change
     * without a lock.
     */
    private volatile boolean running = false;

    public static MsrPluginActivity getInstance() { return instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Children of the FrameLayout overlap unless offset. The status row sits at 60, the card
        // box at 110 and the 200-pixel log at 260 from the top. The three buttons share the bottom
        // edge, lifted by bottom margins of 130, 70 and 0, so start sits above stop, which sits
        // above close.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1B2A);
        root.setPadding(20, 40, 20, 20);

        // Title
        TextView title = new TextView(this);
        title.setText("Lector de Banda Magnetica (MsrPlugin)");
        title.setTextColor(0xFF1565C0);
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, 20);
        title.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(title);

        // Status row
        FrameLayout statusRow = new FrameLayout(this);
        statusRow.setPadding(0, 60, 0, 0);

        statusDot = new View(this);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(20, 20);
        dotLp.setMargins(0, 3, 0, 0);
        statusDot.setLayoutParams(dotLp);
        statusDot.setBackgroundResource(android.R.drawable.presence_offline);
        statusRow.addView(statusDot);

        statusView = new TextView(this);
        statusView.setText("Inactivo");
        statusView.setTextColor(0xFF90CAF9);
        statusView.setTextSize(15);
        FrameLayout.LayoutParams stLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        stLp.setMargins(36, 0, 0, 0);
        statusView.setLayoutParams(stLp);
        statusRow.addView(statusView);
        root.addView(statusRow);

        // Card data area
        FrameLayout cardBox = new FrameLayout(this);
        cardBox.setBackgroundColor(0xFF1A2332);
        cardBox.setPadding(12, 12, 12, 12);
        FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        boxLp.setMargins(0, 110, 0, 0);
        cardBox.setLayoutParams(boxLp);

        cardDataView = new TextView(this);
        cardDataView.setText("Datos de tarjeta apareceran aqui");
        cardDataView.setTextColor(0xFFFFFFFF);
        cardDataView.setTextSize(14);
        cardDataView.setTypeface(Typeface.MONOSPACE);
        cardDataView.setMinHeight(80);
        cardBox.addView(cardDataView);
        root.addView(cardBox);

        // Log area
        ScrollView scrollView = new ScrollView(this);
        FrameLayout.LayoutParams scLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, 200);
        scLp.setMargins(0, 260, 0, 0);
        scrollView.setLayoutParams(scLp);
        scrollView.setBackgroundColor(0xFF0A1628);
        scrollView.setPadding(8, 8, 8, 8);

        logView = new TextView(this);
        logView.setTextColor(0xFF64B5F6);
        logView.setTextSize(11);
        logView.setTypeface(Typeface.MONOSPACE);
        // Keeps the log at least eight lines tall before any entry arrives; the ScrollView scrolls
        // it once it grows.
        logView.setMinLines(8);
        scrollView.addView(logView);
        root.addView(scrollView);

        // Start button
        startButton = new Button(this);
        startButton.setText("INICIAR MSR");
        startButton.setTextColor(0xFFFFFFFF);
        startButton.setBackgroundColor(0xFF1565C0);
        startButton.setAllCaps(true);
        FrameLayout.LayoutParams sbLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sbLp.gravity = Gravity.BOTTOM;
        sbLp.setMargins(0, 0, 0, 130);
        startButton.setLayoutParams(sbLp);
        startButton.setOnClickListener(v -> startMsr());
        root.addView(startButton);

        // Stop button
        stopButton = new Button(this);
        stopButton.setText("DETENER");
        stopButton.setTextColor(0xFFFFFFFF);
        stopButton.setBackgroundColor(0xFFEF5350);
        stopButton.setAllCaps(true);
        // Starts disabled because no worker exists yet; startMsr and stopMsr swap the enabled
        // state of the start and stop buttons.
        stopButton.setEnabled(false);
        FrameLayout.LayoutParams stoLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        stoLp.gravity = Gravity.BOTTOM;
        stoLp.setMargins(0, 0, 0, 70);
        stopButton.setLayoutParams(stoLp);
        stopButton.setOnClickListener(v -> stopMsr());
        root.addView(stopButton);

        // Close button
        closeButton = new Button(this);
        closeButton.setText("CERRAR");
        closeButton.setTextColor(0xFFB0BEC5);
        closeButton.setBackgroundColor(0xFF1A2332);
        closeButton.setAllCaps(true);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.BOTTOM;
        closeButton.setLayoutParams(clp);
        closeButton.setOnClickListener(v -> finish());
        root.addView(closeButton);

        setContentView(root);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // addLog posts to the handler, so this entry appears once the main loop runs it, after
        // onCreate returns.
        addLog("MsrPluginActivity iniciado");
    }

    private void startMsr() {
        // Set before the worker starts so that its loop test passes. Disabling start here keeps
        // the button from launching a second worker while one runs.
        running = true;
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        statusDot.setBackgroundResource(android.R.drawable.presence_away);
        statusView.setText("Iniciando MSR...");
        addLog("Iniciando MSR...");

        // The reference is assigned before start() is called, so the worker's identity check
        // against workerThread sees itself as the current worker.
        workerThread = new Thread(() -> {
            try {
                org.json.JSONObject status = DeviceManagerWrapper.detectMsr(this);
                boolean detected = status.optBoolean("usbDetected", false);
                boolean hasPerm = status.optBoolean("hasPermission", false);

                // On either failed check, the worker shows the reason, logs it and posts stopMsr
                // rather than calling it, because stopMsr changes views. stopMsr then sets the
                // status to Detenido, so the log line is where the reason stays visible.
                if (!detected) {
                    handler.post(() -> { statusView.setText("MSR no detectado"); statusDot.setBackgroundResource(android.R.drawable.presence_busy); });
                    addLog("ERROR: MSR no detectado via USB");
                    handler.post(this::stopMsr);
                    return;
                }

                if (!hasPerm) {
                    handler.post(() -> { statusView.setText("MSR sin permiso USB"); statusDot.setBackgroundResource(android.R.drawable.presence_busy); });
                    addLog("ERROR: Sin permiso USB para MSR");
                    handler.post(this::stopMsr);
                    return;
                }

                handler.post(() -> { statusView.setText("MSR listo - pase una tarjeta"); statusDot.setBackgroundResource(android.R.drawable.presence_online); });
                addLog("MSR detectado y listo. Esperando tarjeta...");

                // A worker that stopMsr replaced ends even when a later start sets running again.
                while (running && workerThread == Thread.currentThread()) {
                    try {
                        String cardData = DeviceManagerWrapper.readMsrCard(this, 30);
                        // Only a non-null, non-empty result is shown; a null or empty return just
                        // starts the next read.
                        if (cardData != null && !cardData.isEmpty()) {
                            handler.post(() -> {
                                cardDataView.setText(cardData);
                                statusView.setText("Tarjeta leida!");
                                statusDot.setBackgroundResource(android.R.drawable.presence_online);
                            });
                            // Logs at most 60 characters: a 100-character read logs its first 60,
                            // and a 25-character read logs all 25.
                            addLog("TARJETA: " + cardData.substring(0, Math.min(60, cardData.length())));
                        }
                    } catch (Exception e) {
                        // A failed cycle is written to logcat, and the loop tries again while
                        // running stays true. After a stop, the loop breaks out at once instead of
                        // waiting for the loop test.
                        Log.w(TAG, "MSR read cycle: " + e.getMessage());
                        if (!running) break;
                    }
                }
            } catch (Exception e) {
                // Reached when detectMsr throws; the worker ends after logging the message.
                addLog("Error: " + e.getMessage());
            }
        });
        workerThread.start();
    }

    private void stopMsr() {
        // Clearing running and nulling workerThread each end the loop at its next test. The worker
        // is also interrupted, but the loop itself only sees the stop after the current
        // readMsrCard call returns or throws.
        running = false;
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        statusDot.setBackgroundResource(android.R.drawable.presence_offline);
        statusView.setText("Detenido");
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
        addLog("MSR detenido");
    }

    /**
     * Can be called from any thread because all of its work is posted to the main-looper handler.
     */
    private void addLog(String msg) {
        handler.post(() -> {
            String oldText = logView.getText().toString();
            logView.setText(msg + "\n" + oldText);
            // Newest entries are on top; trim older ones once the log grows past 20 lines
            if (logView.getLineCount() > 20) {
                // lastIndexOf searches backward from index 800, so the text is cut at the last
                // line break within the first 801 characters; for example, a break at 790 keeps
                // characters 0 to 789. If there is no break there it returns -1, and a break at 0
                // would leave nothing, so cutAt > 0 skips the trim in both cases.
                int cutAt = logView.getText().toString().lastIndexOf("\n", 800);
                if (cutAt > 0) {
                    logView.setText(logView.getText().toString().substring(0, cutAt));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the worker loop after its current read returns; the thread is not interrupted here,
        // and workerThread is left set.
        running = false;
        instance = null;
        super.onDestroy();
    }
}
