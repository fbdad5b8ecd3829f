/*
 * Checks what happens when MainActivity starts and closes: the first command burst sent to a
 * ControllerStandIn on loopback, the finish dialog shown without Wi-Fi, and whether destroying the
 * activity stops HeavyService depending on the BACKGROUND preference. Host.setUp must run before
 * the activity is built, since it sets the discovery address, the Wi-Fi state and the microphone
 * permission the activity meets on creation.
 */
package app.selnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.microcadsystems.serge.selnovex.R;

import controller.ControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunQueuesStatusClockPowerAndTheFixedColour() throws Exception {
        try (ControllerStandIn controller = new ControllerStandIn("127.0.0.1", "ACCF23A1B2C3", "LED")) {
            Host.setUp(true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.run(1500);
            assertEquals("No device selected", ((TextView) activity.findViewById(R.id.textDevice)).getText().toString());
            assertTrue(((RadioButton) activity.findViewById(R.id.radioButton1)).isChecked());
            List<byte[]> commands = controller.commands();
            // Each command's last byte is the low byte of the sum of the others: 0x81 + 0x8A +
            // 0x8B = 0x196, giving 0x96.
            assertEquals("81 8A 8B 96", ControllerStandIn.hex(commands.get(0)));
            // Only the first byte of this second command is checked.
            assertEquals(0x10, commands.get(1)[0]);
            assertEquals("71 23 0F A3", ControllerStandIn.hex(commands.get(2)));
            // Default fixed colour R 20, G 0, B 20: 0x31 + 0x14 + 0x14 + 0xF0 + 0x0F = 0x158,
            // giving 0x58.
            assertEquals("31 14 00 14 00 F0 0F 58", ControllerStandIn.hex(commands.get(3)));
        }
    }

    @Test
    public void withoutWifiTheFinishDialogClosesTheApp() throws Exception {
        Host.setUp(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Wi-Fi connection. The app will close.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper once so the finish requested by the dialog button is processed.
        Host.run(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingStopsTheServiceUnlessItRunsInBackground() throws Exception {
        Host.setUp(true);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(500);
        app.destroy();
        // Destroying the activity must queue a stop for the service.
        assertNotNull(shadowOf(app.get().getApplication()).getNextStoppedService());
        while (shadowOf(app.get().getApplication()).getNextStoppedService() != null) ;
        // The stop queue was emptied first, so the null at the end only reflects the second
        // activity, which runs with BACKGROUND 1.
        PreferenceManager.getDefaultSharedPreferences(app.get()).edit().putInt("BACKGROUND", 1).commit();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(500);
        app.destroy();
        assertNull(shadowOf(app.get().getApplication()).getNextStoppedService());
    }
}
