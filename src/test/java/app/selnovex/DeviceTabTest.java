package app.selnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.microcadsystems.serge.selnovex.R;

import controller.ControllerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import service.HeavyService;

@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest extends ControllerTest {

    private ActivityController<MainActivity> launched;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launched.get();
        Host.run(1000);
    }

    // Unregisters the tab's receivers, which the shared LocalBroadcastManager would keep
    @After
    public void pause() {
        // Only pauses, so MainActivity.onDestroy and its stopService call do not run between
        // tests.
        launched.pause();
    }

    private String deviceLine() {
        return ((TextView) activity.findViewById(R.id.textDevice)).getText().toString();
    }

    @Test
    public void searchSelectsTheOnlyDeviceAndReadsItsStatus() throws Exception {
        activity.findViewById(R.id.buttonSearch).performClick();
        Host.run(3500);
        assertEquals("Current device:\nLED-CONTROLLER  MAC:ACCF23A1B2C3  IP:127.0.0.1\nconnection OK", deviceLine());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        assertEquals("Device 1: LED-CONTROLLER : A1B2C3", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(activity).getString("IP_ADDRESS", ""));
        activity.findViewById(R.id.buttonSearch).performClick();
        Host.run(3500);
        int selectionDialogs = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (activity.getString(R.string.text_select_device).equals(shadowOf(dialog).getTitle().toString())) selectionDialogs++;
        assertEquals(2, selectionDialogs);
    }

    @Test
    public void withoutTheControllerSearchFindsNothingAndTheStatusFails() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("MAC_ADDRESS", "ACCF23A1B2C3").commit();
        controller.close();
        activity.findViewById(R.id.buttonSearch).performClick();
        Host.run(3000);
        assertEquals("No devices found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        CommandSender.enqueueCommand(activity, 9);
        Host.run(500);
        assertTrue(deviceLine().endsWith("connection error"));
    }

    @Test
    public void aBatchPastTheQueuesRoomSendsWhatFits() throws Exception {
        // Counted as a difference so that commands recorded during startup do not count.
        int before = controller.commands().size();
        int[] batch = new int[21];
        java.util.Arrays.fill(batch, 2);
        // 21 commands of code 2 are queued at once, and exactly 20 must reach the controller.
        CommandSender.enqueueCommands(activity, batch);
        Host.run(1000);
        assertEquals(20, controller.commands().size() - before);
    }

    @Test
    public void powerSwitchSendsOnThenOff() throws Exception {
        // Two clicks switch the power on and then off, so the last two recorded commands must be
        // the on frame followed by the off frame.
        activity.findViewById(R.id.switch0).performClick();
        activity.findViewById(R.id.switch0).performClick();
        Host.run(300);
        List<byte[]> commands = controller.commands();
        assertEquals("71 23 0F A3", ControllerStandIn.hex(commands.get(commands.size() - 2)));
        assertEquals("71 24 0F A4", ControllerStandIn.hex(commands.get(commands.size() - 1)));
    }

    @Test
    public void changingModeSendsTheCheckedStagesAndTheSpeedButtonsResendIt() throws Exception {
        // Three stage settings are stored before the mode button is clicked, and the first 17
        // bytes of the resulting program must match.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("CHANGING101CH", 0).putInt("CHANGING1050", 7).putInt("CHANGING105CH", 1).commit();
        activity.findViewById(R.id.radioButton2).performClick();
        Host.run(300);
        byte[] program = Host.last(controller, 0x51);
        assertEquals("51 28 00 00 00 00 00 28 00 07 00 00 00 01 02 03 00",
                ControllerStandIn.hex(java.util.Arrays.copyOf(program, 17)));
        assertEquals("Speed: 30", ((TextView) activity.findViewById(R.id.text1)).getText().toString());
        assertEquals(0x3A, program[66]);
        // One press of the increment button takes the speed from 30 to 31, which must show both in
        // byte 65 of the resent program and in the label.
        activity.findViewById(R.id.buttonInc1).performClick();
        Host.run(300);
        assertEquals(31, Host.last(controller, 0x51)[65]);
        assertEquals("Speed: 31", ((TextView) activity.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void fixedModeSendsTheSavedColour() throws Exception {
        // Switching to mode 2 first makes the later click on radioButton1 a real change of the
        // checked button, and FIXED1 is written in between so the colour command carries 200,
        // which is C8 in hex.
        activity.findViewById(R.id.radioButton2).performClick();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("FIXED1", 200).commit();
        activity.findViewById(R.id.radioButton1).performClick();
        Host.run(300);
        assertEquals("31 14 C8 14 00 F0 0F 20", ControllerStandIn.hex(Host.last(controller, 0x31)));
    }

    @Test
    public void musicModeStartsTheServiceAndTheSensitivityButtonsSaveTheirValue() throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        activity.findViewById(R.id.radioButton0).performClick();
        assertEquals(HeavyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Two increments and one decrement leave a net step of one, so the stored SENSITIVITY must
        // be 1 and the label must read -21 dBFS.
        activity.findViewById(R.id.buttonInc0).performClick();
        activity.findViewById(R.id.buttonInc0).performClick();
        activity.findViewById(R.id.buttonDec0).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SENSITIVITY", -1));
        assertEquals("Sensitivity: -21 dBFS", ((TextView) activity.findViewById(R.id.text0)).getText().toString());
    }

    @Test
    public void timerProgramCarriesTheTimerSettings() throws Exception {
        // The times 7:30 and 23:05 appear in hex as 07 1E and 17 05, inside bytes 1 to 8 and 15 to
        // 22 of the timer command.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("TIMER", 1)
                .putInt("TIMER_ON_HOUR", 7).putInt("TIMER_ON_MINUTE", 30)
                .putInt("TIMER_OFF_HOUR", 23).putInt("TIMER_OFF_MINUTE", 5).commit();
        CommandSender.enqueueCommand(activity, 6);
        Host.run(300);
        byte[] timer = Host.last(controller, 0x21);
        // Checked before slicing, so a missing command fails as an assertion rather than a
        // NullPointerException from copyOfRange.
        assertNotNull(timer);
        assertEquals("F0 00 00 00 07 1E 00 FE", ControllerStandIn.hex(java.util.Arrays.copyOfRange(timer, 1, 9)));
        assertEquals("F0 00 00 00 17 05 00 FE", ControllerStandIn.hex(java.util.Arrays.copyOfRange(timer, 15, 23)));
    }
}
