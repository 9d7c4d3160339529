/*
 * Drives the three activities under Robolectric and checks what their views show. Buttons and
 * texts are found through DeviceHost's view-tree helpers, and cards are fed through StandInMsr's
 * static queue. The launcher test builds the real HttpServerService from the intent the launcher
 * sent and calls the HTTP API through ServerTest.call, so a saved key is checked end to end.
 * Results can arrive after a click returns, so every check of screen text goes through waitFor.
 * waitFor alternates running the main looper's posted work with short sleeps.
 */
package com.company.eloserver.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.company.eloserver.android.service.DeviceManagerWrapper;
import com.company.eloserver.android.service.HttpServerService;
import com.company.eloserver.stubs.DeviceHost;
import com.company.eloserver.stubs.StandInMsr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The launcher and the two MSR screens, over the stand-in MSR. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The string has no whitespace at either end, so readMsrCard's trim leaves it whole and the
     * screen text can be matched against it exactly.
     */
    private static final String CARD = "%B4111111111111111^PEREZ/JUAN^2512?";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the screen's posted work until its texts hold the given one. */
    private static String waitFor(Activity screen, String text) throws InterruptedException {
        // It tries up to 100 rounds of 50 ms, about 5 seconds, and then fails with all of the
        // screen's texts as the assertion message.
        for (int i = 0; i < 100 && !DeviceHost.texts(screen).toString().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String texts = DeviceHost.texts(screen).toString();
        assertTrue(texts, texts.contains(text));
        return texts;
    }

    @Test
    public void mainActivityStartsTheServerSavesItsKeyAndOpensTheMsrScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the start intent instead of creating the service, so the test builds
        // the service itself from that same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HttpServerService.class.getName(), started.getComponent().getClassName());
        ServiceController<HttpServerService> service =
                Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1);
        try {
            DeviceHost.button(main, "GUARDAR CLAVE").performClick();
            waitFor(main, "La clave no puede estar vacia");
            // The field is empty here, so the save was refused and the configured key,
            // ServerTest.KEY, still answers 200.
            assertTrue(ServerTest.call("/api/msr/status", ServerTest.KEY, null).startsWith("200 "));

            DeviceHost.field(main).setText("clave-nueva");
            DeviceHost.button(main, "GUARDAR CLAVE").performClick();
            waitFor(main, "Clave guardada");
            assertTrue(ServerTest.call("/api/msr/status", "clave-nueva", null).startsWith("200 "));
        } finally {
            // The service is destroyed in finally so port 8080, which ServerTest also uses, is
            // released even when an assertion fails.
            service.destroy();
        }
        DeviceHost.button(main, "LECTOR MSR").performClick();
        // The click only records the activity to start; Robolectric does not launch it.
        assertEquals(MsrActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        DeviceHost.button(main, "MSR PLUGIN").performClick();
        assertEquals(MsrPluginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void msrActivityShowsTheReaderStateAndReadsACard() throws Exception {
        // A fresh screen is built after each attach, since each one must show the state found as
        // it comes up: no reader, a reader without permission, then a ready reader.
        waitFor(Robolectric.buildActivity(MsrActivity.class).setup().get(), "MSR no detectado");
        StandInMsr.attach(context, false);
        waitFor(Robolectric.buildActivity(MsrActivity.class).setup().get(), "MSR detectado - sin permiso USB");
        StandInMsr.attach(context, true);
        MsrActivity screen = Robolectric.buildActivity(MsrActivity.class).setup().get();
        waitFor(screen, "MSR detectado y listo");
        // This checks the layout: the read button must end at or above the top of the close
        // button.
        assertTrue(DeviceHost.button(screen, "LEER TARJETA").getBottom() <= DeviceHost.button(screen, "CERRAR").getTop());
        // The card is queued before the click, so the read takes it at once instead of waiting out
        // its timeout.
        StandInMsr.swipe(CARD);
        DeviceHost.button(screen, "LEER TARJETA").performClick();
        assertTrue(waitFor(screen, "Tarjeta leida correctamente").contains(CARD));
    }

    @Test
    public void msrPluginShowsAndLogsCardsUntilStopped() throws Exception {
        StandInMsr.attach(context, true);
        MsrPluginActivity screen = Robolectric.buildActivity(MsrPluginActivity.class).setup().get();
        DeviceHost.button(screen, "INICIAR MSR").performClick();
        waitFor(screen, "MSR listo - pase una tarjeta");
        StandInMsr.swipe(CARD);
        // Besides the banner, the card must also appear followed by ", " somewhere among the
        // screen's texts.
        assertTrue(waitFor(screen, "TARJETA: " + CARD).contains(CARD + ", "));
        DeviceHost.button(screen, "DETENER").performClick();
        assertTrue(waitFor(screen, "MSR detenido").contains("Detenido"));

        // Stops and starts while each reader is still busy, then a stop: no reader is left.
        Button start = DeviceHost.button(screen, "INICIAR MSR"), stop = DeviceHost.button(screen, "DETENER");
        start.performClick();
        for (int i = 0; i < 5; i++) {
            stop.performClick();
            start.performClick();
        }
        waitFor(screen, "MSR listo - pase una tarjeta");
        stop.performClick();
        // After the final stop, this card must stay queued. Any reader left from the start and
        // stop clicks would take it, and the direct readMsrCard below would then time out after 1
        // second.
        StandInMsr.swipe("%B5555^LOPEZ/ANA^2701?");
        // This gives any leftover reader time to take the card before the check.
        Thread.sleep(500);
        assertEquals("%B5555^LOPEZ/ANA^2701?", DeviceManagerWrapper.readMsrCard(screen, 1));
    }

    @Test
    public void msrPluginStopsWithItsErrorLoggedWhenNoMsrIsAttached() throws Exception {
        MsrPluginActivity screen = Robolectric.buildActivity(MsrPluginActivity.class).setup().get();
        DeviceHost.button(screen, "INICIAR MSR").performClick();
        String texts = waitFor(screen, "MSR detenido");
        // With nothing attached, the plugin must log the error and end in the stopped state.
        assertTrue(texts, texts.contains("ERROR: MSR no detectado via USB") && texts.contains("Detenido"));
    }
}
