package app.selnovex;

import android.widget.RadioButton;
import android.widget.TextView;

import com.microcadsystems.serge.selnovex.R;

import controller.ControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric with the controller stand-in on loopback and a tone at the
 * microphone, and prints the device tab and what the controller received:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // try-with-resources frees UDP 48899 and TCP 5577 for later tests in the same JVM.
        try (ControllerStandIn controller = new ControllerStandIn("127.0.0.1", "ACCF23A1B2C3", "LED-CONTROLLER")) {
            Host.setUp(true);
            Host.tone(440);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Leaves time for discovery and the first commands to arrive.
            Host.run(3000);
            System.out.println("Device line: " + ((TextView) activity.findViewById(R.id.textDevice)).getText());
            // Only the checked radio button is printed.
            for (int id : new int[]{R.id.radioButton0, R.id.radioButton1, R.id.radioButton2}) {
                RadioButton radio = activity.findViewById(id);
                if (radio.isChecked()) System.out.println("Mode: " + radio.getText());
            }
            for (byte[] command : controller.commands())
                System.out.println("Received: " + ControllerStandIn.hex(command));
        }
    }
}
