/*
 * Tests the scale services: which services MainActivity starts for each scale setting, and how
 * JaboScaleService and PksaScaleService connect, reconnect and broadcast weights. It also checks
 * that the animal scale service goes quiet while the screen is off. Each test installs (pairs) a
 * scale from the scales package and picks it with Phone.choose before a service is created.
 * Services are either started by MainActivity or built with Robolectric's ServiceController. Time
 * passes through Phone.run and Phone.until, which idle the main looper and also sleep, so the
 * scale threads run too. Checks read the broadcasts and started services recorded by the shadow
 * application, and private fields through ReflectionHelpers.
 */
package ch.torsatec.mdc.reporting.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ch.torsatec.mdc.common.settings.Preferences.ScaleType;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.scale.animals.PksaScaleService;
import ch.torsatec.mdc.reporting.scale.trucks.JaboScaleService;
import scales.AnimalScale;
import scales.BluetoothScale;
import scales.TruckScale;

/** The scale services: which one MainActivity starts, connecting and reconnecting, state, screen off/on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothScale.Link.class, TypedBroadcasts.class})
public class ScaleServiceTest {
    @Rule
    public final App app = new App();

    @After
    public void closeApp() {
        Phone.close(app);
    }

    /** The actions broadcast since the last call. */
    private static List<String> broadcasts() {
        // Clearing after reading makes each call return only what was sent since the previous one;
        // a call whose result is ignored simply drops the backlog.
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return actions;
    }

    private static Set<String> startedServices() {
        Set<String> started = new HashSet<>();
        // Drains the queue of started-service intents and keeps short class names such as
        // ".barcode.BarcodeReaderService". Being a set, a service started on both starts counts
        // once.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getShortClassName());
        }
        return started;
    }

    @Test
    public void noServiceWithoutScaleOrWithManualEntry() throws Exception {
        AnimalScale.install();
        app.setup("anna");
        App.sync();
        app.start();
        Phone.choose(ScaleType.PKSA, true, AnimalScale.ADDRESS);
        // The queue is drained only after both starts: one with no scale chosen, one with manual
        // entry. Neither start may have started a scale service.
        app.start();
        assertEquals(Set.of(".barcode.BarcodeReaderService"), startedServices());
    }

    @Test
    public void reconnectsEverySevenSecondsAndTellsMainActivity() throws Exception {
        TruckScale scale = TruckScale.install();
        // With the scale off, the first connection attempt gets no answer and the service falls
        // back to DISCONNECTED.
        scale.switchOff();
        app.setup("anna");
        App.sync();
        Phone.choose(ScaleType.BOESCH, false, TruckScale.ADDRESS);
        MainActivity main = app.start();
        assertEquals(Set.of(".barcode.BarcodeReaderService", ".scale.trucks.JaboScaleService"), startedServices());
        Phone.until(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(main, "scaleService"), "currentState")
                == ConnectionState.DISCONNECTED); // no answer
        scale.switchOn();
        // 6400 ms of looper time stays short of the seven-second retry, so no weight arrives yet
        // and MainActivity still shows DISCONNECTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6400));
        assertFalse(broadcasts().contains("ch.torsatec.mdc.reporting.Scale.weight"));
        assertEquals(ConnectionState.DISCONNECTED, ReflectionHelpers.getField(main, "scaleState"));
        // Phone.until keeps time running until the retry connects and the first weight is
        // broadcast.
        Phone.until(() -> broadcasts().contains("ch.torsatec.mdc.reporting.Scale.weight")); // 7 s after the failure
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ConnectionState.CONNECTED, ReflectionHelpers.getField(main, "scaleState"));
    }

    @Test
    public void animalScaleRestsWhileTheScreenIsOff() throws Exception {
        // The scale reports 500, so weights flow as soon as the service connects.
        AnimalScale.install().weigh(500);
        Phone.choose(ScaleType.PKSA, false, AnimalScale.ADDRESS);
        ServiceController<PksaScaleService> service = Robolectric.buildService(PksaScaleService.class).create();
        service.get().connect();
        Phone.until(() -> broadcasts().contains("ch.torsatec.mdc.reporting.Scale.weight"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Time runs on after screen-off, and then the backlog is dropped. From that point on, 20 s
        // of looper time must produce no broadcast at all.
        Phone.run(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the state once more
        broadcasts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of(), broadcasts());
        // Screen-on has to bring the weights back without a new connect call.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Phone.until(() -> broadcasts().contains("ch.torsatec.mdc.reporting.Scale.weight"));
        service.destroy();
    }

    /** The truck scale's service or the animal scale's, with its scale paired and chosen, created. */
    private static ServiceController<? extends ScaleService> service(boolean trucks) {
        if (trucks) {
            TruckScale.install();
            Phone.choose(ScaleType.BOESCH, false, TruckScale.ADDRESS);
            return Robolectric.buildService(JaboScaleService.class).create();
        }
        AnimalScale.install();
        Phone.choose(ScaleType.PKSA, false, AnimalScale.ADDRESS);
        return Robolectric.buildService(PksaScaleService.class).create();
    }

    @Test
    public void connectingToAScaleHoldsUpNothingOnTheMainThread() throws Exception {
        for (boolean trucks : new boolean[]{true, false}) {
            ServiceController<? extends ScaleService> service = service(trucks);
            service.get().connect();
            long longestStep = 0;
            // Each step runs 50 ms of looper time plus a 50 ms sleep, and its wall time is
            // measured in ms. A step reaching 1000 ms would mean connect blocked the main thread.
            // The loop stops at the first weight, or after 200 steps.
            for (int i = 0; i < 200 && !broadcasts().contains("ch.torsatec.mdc.reporting.Scale.weight"); i++) {
                long start = System.nanoTime();
                Phone.run(50);
                longestStep = Math.max(longestStep, (System.nanoTime() - start) / 1_000_000);
            }
            assertEquals(ConnectionState.CONNECTED, ReflectionHelpers.getField(service.get(), "currentState"));
            assertTrue(longestStep + " ms", longestStep < 1000);
            service.destroy();
        }
    }

    @Test
    public void aScaleLeftWhileItConnectsIsNotRead() throws Exception {
        for (boolean trucks : new boolean[]{true, false}) {
            ServiceController<? extends ScaleService> service = service(trucks);
            service.get().connect();
            // The service is destroyed right after connect, while the connection attempt may still
            // be running.
            service.destroy();
            Phone.run(3000);
            assertFalse(broadcasts().contains("ch.torsatec.mdc.reporting.Scale.weight"));
            // After 3 s no weight may have been broadcast, and the connection field must be null,
            // so the late connection was not kept.
            assertEquals(null, ReflectionHelpers.getField(service.get(), "connection"));
        }
    }

    @Test
    public void anAnimalScaleLineWithADecimalPointWeighsTheWholeKilograms() throws Exception {
        // A scale that is paired in its initializer and, while on and connected, sends the ASCII
        // line "  612.5 kg" every 100 ms.
        new BluetoothScale(AnimalScale.ADDRESS, "PKSA animal scale") {
            {
                pair();
            }

            @Override
            protected void serve(BluetoothSocket socket, InputStream fromPhone, OutputStream toPhone)
                    throws IOException, InterruptedException {
                while (isOn() && socket.isConnected()) {
                    toPhone.write("  612.5 kg\r\n".getBytes(StandardCharsets.US_ASCII));
                    toPhone.flush();
                    Thread.sleep(100);
                }
            }
        };
        Phone.choose(ScaleType.PKSA, false, AnimalScale.ADDRESS);
        ServiceController<PksaScaleService> service = Robolectric.buildService(PksaScaleService.class).create();
        service.get().connect();
        List<Intent> weights = new ArrayList<>();
        // The recorded broadcasts are not cleared here, so the same intent can be collected more
        // than once; only the first one is read.
        Phone.until(() -> {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("ch.torsatec.mdc.reporting.Scale.weight".equals(intent.getAction())) {
                    weights.add(intent);
                }
            }
            return !weights.isEmpty();
        });
        // The currentWeight extra must be exactly 612 (delta 0): the .5 is dropped, not rounded up
        // to 613.
        assertEquals(612, weights.get(0).getDoubleExtra("currentWeight", 0), 0);
        service.destroy();
    }
}
