package app.selnovex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import controller.ControllerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import service.HeavyService;

/** What the app's host gives it here: Wi-Fi, the microphone (a tone) and time for its threads. */
public class Host {

    // The HeavyService that the app started and has not stopped, run as Android would.
    public static ServiceController<HeavyService> service;

    // Wi-Fi connected and RECORD_AUDIO granted; discovery pointed at this machine.
    public static void setUp(boolean wifi) {
        // Set before any activity is built, so the app's discovery goes to the ControllerStandIn
        // bound to 127.0.0.1.
        System.setProperty("discovery.address", "127.0.0.1");
        // The field is static, so without this a service from the previous test would carry into
        // this one.
        service = null;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Without Wi-Fi no active network is set at all, which is what leads StartTest to the
        // finish dialog.
        if (wifi) shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    // The microphone hears a sine of this frequency at 8000 Hz, read in real time.
    public static void tone(final double hertz) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The position persists across reads, so the sine carries on without a phase jump;
                // at 100 Hz one period is 80 samples, and 16000 is about half of full scale.
                for (int i = 0; i < size; i++, position++)
                    data[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * hertz * position / 8000));
                try {
                    // 8000 samples a second is 8 per millisecond, so 4096 samples sleep 512 ms;
                    // fewer than 8 samples sleep 0.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it is being
                    // stopped.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    // Runs the main looper while the app's threads work, for about this long.
    public static void run(long millis) throws InterruptedException {
        // Steps of 50 ms, so 4500 runs 90 rounds; 0 runs none, yet the looper is still idled once
        // below.
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper();
            runServices();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    // Stops, then starts, the service as the app asked since the last call.
    public static void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        // Drains every queued stop, so any number of stops since the last call counts as one.
        boolean stopped = shadowOf(application).getNextStoppedService() != null;
        while (shadowOf(application).getNextStoppedService() != null) ;
        // Stops are handled before starts, so a stop followed by a start in the same interval ends
        // with a fresh service.
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // Only the first intent creates the service; later ones reach the same instance as
            // further start commands.
            if (service == null) service = Robolectric.buildService(HeavyService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    // The last command the controller received that starts with this byte; null when none.
    public static byte[] last(ControllerStandIn controller, int first) {
        byte[] found = null;
        // Keeps overwriting, so the last match wins. The cast makes values above 0x7F, such as
        // 0x81, match the signed byte.
        for (byte[] command : controller.commands()) if (command[0] == (byte) first) found = command;
        return found;
    }
}
