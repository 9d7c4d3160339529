/*
 * Builds the launcher screen in code and sends a start intent for the HTTP server's foreground
 * service on every creation. It then reads and writes that service's API key through the static
 * getInstance. onResume fills the key field from the running service, and the save button pushes
 * the field's text back through updateApiKey. When getInstance gives null, the field is left as it
 * is and a save reports that the service is not running. The two bottom buttons only start the MSR
 * screens.
 */
package com.company.eloserver.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.company.eloserver.android.service.HttpServerService;

/**
 * Launcher: starts the server's service, edits its API key and opens the two MSR screens.
 */
public class MainActivity extends Activity {
    private EditText apiKeyInput;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A start intent is sent on every onCreate, including each time the activity is recreated.
        startForegroundService(new Intent(this, HttpServerService.class));

        // Same colours and fixed pixel offsets as the MSR screens: key field at the top, the save
        // button at 120 and its status line at 240, the screen buttons stacked up from the bottom.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1B2A);
        root.setPadding(24, 48, 24, 24);

        apiKeyInput = new EditText(this);
        apiKeyInput.setHint("Clave API");
        apiKeyInput.setTextColor(0xFFFFFFFF);
        apiKeyInput.setHintTextColor(0xFF64B5F6);
        root.addView(apiKeyInput, place(Gravity.TOP, 0));

        root.addView(button("GUARDAR CLAVE", 0xFF1565C0, v -> saveApiKey()), place(Gravity.TOP, 120));

        statusText = new TextView(this);
        statusText.setTextColor(0xFF90CAF9);
        statusText.setTextSize(16);
        root.addView(statusText, place(Gravity.TOP, 240));

        root.addView(button("LECTOR MSR", 0xFF1565C0,
                v -> startActivity(new Intent(this, MsrActivity.class))), place(Gravity.BOTTOM, 70));
        root.addView(button("MSR PLUGIN", 0xFF1A2332,
                v -> startActivity(new Intent(this, MsrPluginActivity.class))), place(Gravity.BOTTOM, 0));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HttpServerService service = HttpServerService.getInstance();
        // This runs on every return to the screen, so any unsaved edit in the field is replaced by
        // the service's current key.
        if (service != null) apiKeyInput.setText(service.getCurrentApiKey());
    }

    /**
     * Empty text is refused before the service is looked up, so an empty key never reaches
     * updateApiKey. Text made only of spaces is not trimmed and is accepted as a key.
     */
    private void saveApiKey() {
        String key = apiKeyInput.getText().toString();
        HttpServerService service = HttpServerService.getInstance();
        if (key.isEmpty()) {
            statusText.setText("La clave no puede estar vacia");
        } else if (service == null) {
            statusText.setText("El servicio no esta en marcha");
        } else {
            service.updateApiKey(key);
            statusText.setText("Clave guardada");
        }
    }

    private Button button(String label, int color, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundColor(color);
        button.setAllCaps(true);
        button.setOnClickListener(onClick);
        return button;
    }

    /**
     * Only TOP gets a top margin; any other gravity takes the margin from the bottom. So
     * place(Gravity.BOTTOM, 70) sets LECTOR MSR 70 px up from the bottom edge, and MSR PLUGIN at
     * margin 0 sits on the edge itself.
     */
    private static FrameLayout.LayoutParams place(int gravity, int margin) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        if (gravity == Gravity.TOP) lp.topMargin = margin; else lp.bottomMargin = margin;
        return lp;
    }
}
