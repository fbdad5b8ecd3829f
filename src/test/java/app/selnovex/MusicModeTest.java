/*
 * Drives music mode end to end: Host.tone feeds a sine to the microphone, clicks on the mode radio
 * buttons switch the app in and out of music mode, and Host.run advances the main looper and any
 * started HeavyService while real time passes. Results are read from the last 0x31 command held by
 * the inherited controller field and from the chart view's public fields. Host.service and the
 * ShadowAudioRecord source are static, so the @After method tears both down.
 */
package app.selnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;

import audio.AudioConfig;

import chartlibrary.view.LineChartView;

import com.microcadsystems.serge.selnovex.R;

import controller.ControllerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import service.HeavyService;
import system.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MusicModeTest extends ControllerTest {

    /**
     * Built by the first colourFor call and then reused, so a second call in the same test clicks
     * the same activity rather than a new one.
     */
    private MainActivity activity;

    @After
    public void stop() {
        // Host.service is static and outlives the test, so the service it still holds is destroyed
        // here.
        if (Host.service != null) Host.service.destroy();
        ShadowAudioRecord.clearSource();
    }

    // The colour sent after a few seconds of music mode with this tone at the microphone
    private byte[] colourFor(double hertz) throws Exception {
        // For a second call in one test this replaces the source, so the activity already running
        // hears the new frequency.
        Host.tone(hertz);
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.radioButton0).performClick();
        // Host.tone sleeps size/8 ms per read, so 4500 ms here is about 4.5 s of sound at 8000 Hz.
        Host.run(4500);
        // Bytes 1 and 3 of this command are the ones the test below compares.
        byte[] colour = Host.last(controller, 0x31);
        // Leaves music mode before returning, so a later colourFor call enters it again with a
        // fresh click on radioButton0.
        activity.findViewById(R.id.radioButton1).performClick();
        Host.run(300);
        return colour;
    }

    @Test
    public void aToneInsideABandLightsThatChannelAndTheChartShowsIt() throws Exception {
        byte[] low = colourFor(100);
        LineChartView chart = activity.findViewById(R.id.chart);
        assertEquals(6, chart.data.lines.size());
        assertFalse(chart.data.lines.get(0).points.isEmpty());
        assertFalse(chart.data.lines.get(3).points.isEmpty());
        assertEquals(0, chart.top, 0);
        assertEquals(-20, chart.bottom, 0);
        assertEquals(1500, AudioConfig.delays.length);
        // Same activity as the 100 Hz call; low must light byte 1 and leave byte 3 at 0, high the
        // other way round.
        byte[] high = colourFor(1500);
        assertTrue(low[1] > 30 && low[3] == 0);
        assertTrue(high[3] > 30 && high[1] == 1);
    }

    @Test
    public void withoutTheMicrophoneError31ReachesMainActivityInDebugMode() throws Exception {
        // Denied before the first colourFor builds the activity; without debug mode no toast
        // appears, after toggling it the same failure shows "Error: 31".
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        colourFor(100);
        assertNull(ShadowToast.getLatestToast());
        AppUtils.toggleDebugMode(activity);
        colourFor(100);
        assertEquals("Error: 31", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMicrophoneRecorderAfterTheMusicModeOneTakesFullFrames() {
        // frameSize is static, so after one AudioConfig built with true and one with false, the
        // assert checks the value the second one left.
        new AudioConfig(RuntimeEnvironment.getApplication(), true);
        new AudioConfig(RuntimeEnvironment.getApplication(), false);
        assertEquals(8192, AudioConfig.frameSize);
    }

    private int coloursIn(long millis) throws Exception {
        // commands() returns a copy of everything received so far, so the difference of two sizes
        // counts only what arrived during this run.
        int before = controller.commands().size();
        Host.run(millis);
        return controller.commands().size() - before;
    }

    @Test
    public void backgroundAndRestartTimerActOnTheRunningService() throws Exception {
        Host.tone(100);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("MODE", 1).commit();
        // Under Robolectric startService only queues the intent; Host.runServices builds
        // HeavyService and delivers it.
        RuntimeEnvironment.getApplication().startService(new Intent("ACTION_BACKGROUND_ON")
                .setClass(RuntimeEnvironment.getApplication(), HeavyService.class));
        Host.runServices();
        assertTrue(shadowOf(Host.service.get()).getLastForegroundNotification() != null);
        // Later intents go straight to the service with start ids 2 and 3, bypassing the queue.
        Host.service.withIntent(new Intent("ACTION_BACKGROUND_OFF")).startCommand(0, 2);
        assertTrue(shadowOf(Host.service.get()).isForegroundStopped());
        int slow = coloursIn(2000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("FOREGROUND_SPEED", 2).commit();
        Host.service.withIntent(new Intent("ACTION_RESTART_TIMER_FOREGROUND")).startCommand(0, 3);
        int fast = coloursIn(2000);
        // With FOREGROUND_SPEED 2 the 2 s window must hold more than twice the earlier count; the
        // message shows both counts when it fails.
        assertTrue(slow + " then " + fast, fast > 2 * slow);
    }
}
