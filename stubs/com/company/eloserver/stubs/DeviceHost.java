/*
 * Runs as a Robolectric test that reads commands from standard input until "quit" or the end of
 * input, idling the main looper before and after each command. It keeps a stack of activity
 * controllers so screens opened or finished by clicks stay tracked. Its static button, field and
 * texts helpers walk the content view tree and are reused by the tests.
 */
package com.company.eloserver.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.company.eloserver.android.MainActivity;
import com.company.eloserver.android.service.DeviceManagerWrapper;
import com.company.eloserver.android.service.HttpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the device that runs the app: Robolectric is the Android host, with the stand-in
 * MSR attached and the stand-in printer listening where the config points. Launches MainActivity,
 * starts the service it asks for, then carries out commands read from standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Properties config = new Properties();
        config.load(app.getAssets().open("config.properties"));
        StandInMsr.attach(app, true);
        StandInPrinter printer = new StandInPrinter(config.getProperty("printer.host"),
                Integer.parseInt(config.getProperty("printer.port")));
        Thread printing = new Thread(() -> {
            try {
                while (true) {
                    byte[] job = printer.nextJob(3600);
                    if (job != null) System.out.println("[printer] " + new String(job, StandardCharsets.UTF_8));
                }
            } catch (InterruptedException e) {
                // the host is quitting
            }
        });
        printing.setDaemon(true);
        printing.start();

        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1);
        System.out.println("Server listening on http://127.0.0.1:" + config.getProperty("server.port"));
        System.out.println("Ready: swipe TEXT | scan TEXT | type TEXT | click LABEL | show | quit");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            shadowOf(Looper.getMainLooper()).idle();
            String[] command = line.trim().split(" ", 2);
            String text = command.length > 1 ? command[1] : "";
            Activity top = screens.peek().get();
            switch (command[0]) {
                case "swipe":
                    StandInMsr.swipe(text);
                    break;
                case "scan":
                    app.sendBroadcast(new Intent(DeviceManagerWrapper.ACTION_SCAN).putExtra("barcode", text));
                    break;
                case "type":
                    field(top).setText(text);
                    break;
                case "click":
                    click(top, text);
                    break;
                case "show":
                    System.out.println(top.getClass().getSimpleName() + " " + texts(top));
                    break;
                default:
                    System.out.println("Unknown command: " + line);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        printer.close();
    }

    /** A screen that the click opens comes on top; a screen that it finishes goes away. */
    private void click(Activity top, String label) throws ClassNotFoundException {
        button(top, label).performClick();
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screens.peek().pause().stop();
            screens.push(Robolectric.buildActivity(screen, next).setup());
        } else if (top.isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
        }
    }

    public static Button button(Activity screen, String label) {
        return (Button) textViews(screen).stream()
                .filter(v -> v instanceof Button && v.getText().toString().equals(label)).findFirst().get();
    }

    public static EditText field(Activity screen) {
        return (EditText) textViews(screen).stream().filter(v -> v instanceof EditText).findFirst().get();
    }

    /** The texts of a screen's views, in the order of the view tree. */
    public static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        textViews(screen).forEach(v -> texts.add(v.getText().toString()));
        return texts;
    }

    private static List<TextView> textViews(Activity screen) {
        List<TextView> found = new ArrayList<>();
        collect(screen.findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
