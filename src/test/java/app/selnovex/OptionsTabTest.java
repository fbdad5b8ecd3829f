/*
 * Exercises the options tab of MainActivity: @Before builds the activity and runs it for 500 ms,
 * then show(mode) stores MODE and pages the ViewPager to item 1. Each test clicks buttons,
 * spinners and checkboxes on that page or its dialogs, then checks the stored preferences, the
 * label texts, the service intents queued on the application and the commands the inherited
 * controller field received. Queued intents are drained with nextStarted() loops before each
 * check, so each assert sees only intents queued after the drain.
 */
package app.selnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.microcadsystems.serge.selnovex.R;

import controller.ControllerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsTabTest extends ControllerTest {

    private MainActivity activity;
    private SharedPreferences prefs;
    private View options;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Lets startup traffic and service starts settle before any test acts.
        Host.run(500);
    }

    // The options tab, shown with the given mode
    private void show(int mode) throws Exception {
        // MODE is committed before the page switch; Host.run(0) skips its timed loop (0 < 0 is
        // false) and only idles the main looper once, enough for the fragment view to exist.
        prefs.edit().putInt("MODE", mode).commit();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Host.run(0);
        // FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + position,
        // so this finds the fragment at page 1.
        options = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so calling it in a loop until null empties the
        // queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void bandBarsAndSpinnersSaveTheirValues() throws Exception {
        show(1);
        assertEquals(View.VISIBLE, options.findViewById(R.id.layout0).getVisibility());
        options.findViewById(R.id.buttonInc0).performClick();
        options.findViewById(R.id.buttonDec6).performClick();
        // One increment leaves SEEK0 at 6 and the label at 60 Hz; one decrement of channel 6 shows
        // a minimum of 0.
        assertEquals(6, prefs.getInt("SEEK0", 0));
        assertEquals("Frequency min, Hz: 60", text(options, R.id.text0));
        assertEquals("Brightness min: 0", text(options, R.id.text6));
        ((Spinner) options.findViewById(R.id.spinnerDynamicRange)).setSelection(2);
        while (nextStarted() != null) ;
        ((Spinner) options.findViewById(R.id.spinnerForegroundSpeed)).setSelection(0);
        // The queue was emptied after the dynamic range change, so the null below means choosing
        // speed 0 queued nothing.
        Host.run(0);
        assertNull(nextStarted());
        ((Spinner) options.findViewById(R.id.spinnerForegroundSpeed)).setSelection(2);
        Host.run(0);
        assertEquals(2, prefs.getInt("DYNAMIC_RANGE", 0));
        assertEquals(2, prefs.getInt("FOREGROUND_SPEED", 0));
        // Position 2 is stored as 2 and queues the restart-timer intent for the running service.
        assertEquals("ACTION_RESTART_TIMER_FOREGROUND", nextStarted().getAction());
    }

    @Test
    public void backgroundWarnsAndKeepAwakeKeepsTheScreenOn() throws Exception {
        show(1);
        while (nextStarted() != null) ;
        // The queue was emptied first; the first click must warn, store BACKGROUND 1 and queue
        // ACTION_BACKGROUND_ON, the second must queue ACTION_BACKGROUND_OFF.
        options.findViewById(R.id.checkBackground).performClick();
        assertEquals(activity.getString(R.string.text_background_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, prefs.getInt("BACKGROUND", 0));
        assertEquals("ACTION_BACKGROUND_ON", nextStarted().getAction());
        options.findViewById(R.id.checkBackground).performClick();
        assertEquals("ACTION_BACKGROUND_OFF", nextStarted().getAction());
        options.findViewById(R.id.checkKeepAwake).performClick();
        assertEquals(1, prefs.getInt("KEEP_AWAKE", 0));
        // Keep awake is checked through the window flag as well as the preference.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void fixedColourButtonsSaveShowAndSendTheColour() throws Exception {
        show(0);
        // R and B each go from their default 20 to 21 (0x15), so the swatch reads 0x80150015 with
        // G at 0.
        options.findViewById(R.id.buttonInc100).performClick();
        options.findViewById(R.id.buttonInc102).performClick();
        // Gives the app time to send the colour to the controller.
        Host.run(300);
        assertEquals(21, prefs.getInt("FIXED0", 0));
        assertEquals("R: 21", text(options, R.id.text100));
        assertEquals(0x80150015, ((ColorDrawable) options.findViewById(R.id.textRGB).getBackground()).getColor());
        // Last byte is the low byte of the sum of the others: 0x31 + 0x15 + 0x15 + 0xF0 + 0x0F =
        // 0x15A, giving 0x5A.
        assertEquals("31 15 00 15 00 F0 0F 5A", ControllerStandIn.hex(Host.last(controller, 0x31)));
    }

    @Test
    public void changingProgramStagesAndColourDialog() throws Exception {
        show(2);
        ((Spinner) options.findViewById(R.id.spinnerChanging)).setSelection(1);
        options.findViewById(R.id.check3).performClick();
        Host.run(300);
        assertEquals(1, prefs.getInt("CHANGING_MODE", 0));
        assertEquals(1, prefs.getInt("CHANGING103CH", 0));
        // Byte 66 of the latest 0x51 command must change once stage 3 is checked.
        assertEquals(0x3B, Host.last(controller, 0x51)[66]);
        options.findViewById(R.id.button3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's increment writes CHANGING1031 at once; the label is read from the dialog's
        // decor view because the dialog lives in its own window.
        dialog.findViewById(R.id.buttonInc1).performClick();
        assertEquals(1, prefs.getInt("CHANGING1031", 0));
        assertEquals("G: 1", text(dialog.getWindow().getDecorView(), R.id.text1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
        assertEquals("Stage=4-> R:0 G:1 B:0", text(options, R.id.textView3));
        byte[] program = Host.last(controller, 0x51);
        // copyOfRange(program, 1, 20) takes bytes 1 to 19, skipping the leading 0x51.
        assertEquals("28 00 00 00 00 28 00 00 00 00 28 00 00 01 00 00 01 02 03",
                ControllerStandIn.hex(java.util.Arrays.copyOfRange(program, 1, 20)));
    }

    @Test
    public void resetClearsTheSettingsAndNoTogglesDebugMode() throws Exception {
        show(0);
        options.findViewById(R.id.buttonInc100).performClick();
        options.findViewById(R.id.buttonDefault).performClick();
        // Confirming reset removes FIXED0 outright rather than writing a default, and the R label
        // returns to 20.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(0);
        assertFalse(prefs.contains("FIXED0"));
        assertEquals("R: 20", text(options, R.id.text100));
        options.findViewById(R.id.buttonDefault).performClick();
        // The negative button of the same reset dialog sets DEBUG_MODE to 1 instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(0);
        assertEquals(1, prefs.getInt("DEBUG_MODE", 0));
    }

    @Test
    public void leavingWithAMinimumNotBelowItsMaximumResetsAndWarns() throws Exception {
        show(1);
        // SEEK4 at 90 is the minimum not below its maximum; FIXED0 is set too, so its removal
        // below shows the whole settings reset ran.
        prefs.edit().putInt("SEEK4", 90).putInt("FIXED0", 5).commit();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        // Leaving the tab for page 0 is what triggers the check and the warning dialog.
        Host.run(0);
        assertFalse(prefs.contains("FIXED0"));
        assertEquals(activity.getString(R.string.text_audio_wrong),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
