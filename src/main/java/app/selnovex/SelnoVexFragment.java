/*
 * Runs one tab that controls a networked light device and plots live audio levels. Button, switch,
 * radio and seek-bar handlers store settings in shared preferences and then call refreshStatus,
 * which reads them back, updates the views, queues numbered commands through CommandSender and
 * starts or stops HeavyService to suit the selected mode. statusReceiver routes three local
 * broadcast actions to showDevices, refreshStatus or refreshChart. onCreateView must run first,
 * because it assigns context and every view field. The receiver is registered in onResume and on a
 * search click, and all its registrations are removed in onPause.
 */
package app.selnovex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import audio.AudioConfig;

import chartlibrary.f.e;
import chartlibrary.f.f;
import chartlibrary.f.g;
import chartlibrary.view.LineChartView;

import com.microcadsystems.serge.selnovex.R;

import java.util.ArrayList;
import java.util.List;

import service.HeavyService;

import system.AppUtils;

public class SelnoVexFragment extends Fragment {

    /**
     * Assigned in onCreateView and null before it, so setUserVisibleHint uses it to tell whether
     * the view fields exist yet.
     */
    private Context context = null;

    TextView deviceText;
    ProgressDialog progressDialog = null;
    /**
     * True while statusReceiver is also registered for discovery results, so a second search click
     * does not register it again; onPause resets it because unregistering drops that registration
     * too.
     */
    private boolean discoveryRegistered = false;
    Switch powerSwitch;
    RadioButton dynamicRadio;
    RadioButton offRadio;
    RadioButton speedRadio;
    TextView textviewSensitivity;
    LinearLayout layoutSensitivity;
    LinearLayout layoutSpeed;
    SeekBar seekSensitivity;
    TextView textSpeed;
    SeekBar seekSpeed;
    LineChartView lineChartView;

    /**
     * Both are set once by the first global layout pass; chartWidth stays 0 until then, and
     * buildPoints treats 0 as "not laid out yet".
     */
    private int chartHeight = 0;
    private int chartWidth;

    /**
     * Maps each level to a g built from its frequency in kHz and its value, keeping only
     * frequencies inside channel ch's window. Returns null if layout has not happened, levels is
     * null or empty, or the sample rate is 0, and an empty list if no frequency falls in the
     * window.
     */
    private List<g> buildPoints(double [] levels, int ch) {
        List<g> points = null;
        if (chartWidth != 0 && levels != null && AudioConfig.sampleRate != 0) {
            int size = levels.length;
            if (size != 0) {
                points = new ArrayList<g>();
                float xCoord;
                // Channel ch reads its window bounds from keys SEEK(4*ch) and SEEK(4*ch+1), so
                // channel 0 uses SEEK0/SEEK1, channel 1 uses SEEK4/SEEK5 and channel 2 uses
                // SEEK8/SEEK9. Stored values are hundredths of a kHz, so 50 becomes 0.5 kHz.
                float freqWindowMin = AppUtils.getIntPref(context,"SEEK" + (ch * 4),SelnoVexOptionsFragment.defaultSeekValues[ch * 4]) / 100.0f; //kHz
                float freqWindowMax = AppUtils.getIntPref(context,"SEEK" + (ch * 4 + 1),SelnoVexOptionsFragment.defaultSeekValues[ch * 4 + 1]) / 100.0f ; //kHz
                for (int i = 0; i < size; i++) {
                    // The levels span 0 up to half the sample rate, hence size*2, and dividing by
                    // 1000 gives kHz. With sampleRate 44100 and size 1024, i = 100 gives
                    // 100*44100/2048000 ≈ 2.15 kHz.
                    xCoord = ((float)i * AudioConfig.sampleRate) / (size * 2000); //kHz
                    if (xCoord >= freqWindowMin && xCoord <= freqWindowMax )
                        points.add(new g(xCoord, (float) levels[i]));
                }
            }
        }
        return points;
    }

    /**
     * Handles discovery results: each entry is "ip,mac" or "ip,mac,name". It builds parallel
     * ip/mac/name arrays and a display label per entry, then offers a list dialog in which picking
     * a row stores that device and refreshes.
     */
    private void showDevices(String [] data) {
        // The progress dialog was shown by the search click, and it is closed before any result or
        // "no devices" message appears.
        progressDialog.dismiss();
        if (data == null) AppUtils.showSimpleDialog(context, R.string.text_info, R.string.text_no_devices); else {
            String[] devices = new String[data.length];
            final String [] ip = new String[data.length];
            final String [] mac = new String[data.length];
            final String [] name = new String[data.length];
            for (int i = 0; i < data.length; i++) {
                // An entry with fewer than two fields gets empty strings in every array, so its
                // row index still lines up with the list position and choosing it stores empty
                // values.
                String[] entries = data[i].split(",");
                if (entries.length > 1) {
                    ip[i] = entries[0];
                    mac[i] = entries[1];
                    devices[i] = "Device " + String.valueOf(i + 1) + ": ";
                    if (entries.length > 2) {
                        name[i] = entries[2];
                        // A named entry shows as "Device 1: name : " followed by the last six
                        // characters of the MAC; an unnamed one shows the full MAC.
                        devices[i] += entries[2] + " : " + entries[1].substring(entries[1].length() - 6);
                    } else {
                        name[i] = "";
                        devices[i] += entries[1];
                    }
                } else {
                    ip[i] = "";
                    mac[i] = "";
                    name[i] = "";
                    devices[i] = "";
                }
            }

            // With exactly one device it is stored and applied right away, and the selection
            // dialog below still opens.
            if (data.length == 1) { // single device
                AppUtils.savePrefString(context,"IP_ADDRESS",ip[0]);
                AppUtils.savePrefString(context,"MAC_ADDRESS",mac[0]);
                AppUtils.savePrefString(context,"DEVICE_NAME",name[0]);
                // Command 9 is queued after the three preferences are saved, so the queued work
                // sees the new device.
                CommandSender.enqueueCommand(context, 9);
                refreshStatus();
            }

            android.app.AlertDialog.Builder deviceDialog = null;
            FrameLayout frameView = new FrameLayout(context);
            deviceDialog = new android.app.AlertDialog.Builder(new android.view.ContextThemeWrapper(context, R.style.AlertDialogCustom))
                    .setView(frameView).setTitle(R.string.text_select_device);
            // The builder's dialog is created here only to borrow its inflater; the dialog that is
            // shown comes from show() below.
            LayoutInflater li = deviceDialog.create().getLayoutInflater();
            li.inflate(R.layout.device_selector, frameView);
            ListView lv = (ListView) frameView.findViewById(R.id.list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, devices);
            lv.setAdapter(adapter);
            final android.app.AlertDialog dialog = deviceDialog.show();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // ListView Clicked item listener
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
                    dialog.dismiss();
                    AppUtils.savePrefString(context,"IP_ADDRESS",ip[i]);
                    AppUtils.savePrefString(context,"MAC_ADDRESS",mac[i]);
                    AppUtils.savePrefString(context,"DEVICE_NAME",name[i]);
                    CommandSender.enqueueCommand(context, 9);
                    refreshStatus();
                }
            });
        }
    }

    /**
     * Rebuilds the device line and applies the stored MODE. Every call repeats the mode's side
     * effects (queued command and service start or stop), so each handler that changes a setting
     * gets them applied just by calling this.
     */
    public void refreshStatus() {
        String deviceName;
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
        String macString = sharePref.getString("MAC_ADDRESS", "");

        // An empty MAC means no device has been chosen; the power switch is then unchecked,
        // undoing the checked state set in onCreateView.
        if (macString.length() > 0) {
            deviceName = getString(R.string.text_current_device) + "\n" +
                    sharePref.getString("DEVICE_NAME", "") +
                    "  MAC:" + macString + "  IP:" + sharePref.getString("IP_ADDRESS", "");
            deviceName += "\n";
            // Only powerState 1 counts as connected; any other value shows the error text.
            if( CommandSender.powerState == 1) {
                deviceName += getString(R.string.text_connection_ok);
            } else {
                deviceName += getString(R.string.text_connection_error);
            }
        } else {
            deviceName = getString(R.string.text_not_selected);
            powerSwitch.setChecked(false);

        }
        deviceText.setText(deviceName);

        // MODE 0 is off, 1 is dynamic (audio-driven) and 2 is speed. Any other value leaves the
        // radios and layouts unchanged.
        int mode = sharePref.getInt("MODE", 0);
        switch ( mode ) {
            case 0:
                offRadio.setChecked(true);
                CommandSender.enqueueCommand(context, 4);
                context.stopService(new Intent(context, HeavyService.class));
                layoutSensitivity.setVisibility(View.GONE);
                layoutSpeed.setVisibility(View.GONE);
                break;
            case 1:
                dynamicRadio.setChecked(true);
                int [] values = getResources().getIntArray(R.array.integer_magic_home_dynamic_range);
                // DYNAMIC_RANGE is stored as an index into the resource array, not as a decibel
                // value.
                int currentRange = values[sharePref.getInt("DYNAMIC_RANGE", 0)];
                int currentSensitivity = sharePref.getInt("SENSITIVITY", 0);
                // The label shows the chart's lower limit: with sensitivity 10 and a range of 60
                // it reads "-70" plus the dBFS text.
                String stringText = getResources().getString(R.string.sensitivity_prompt) + ": " + String.valueOf(-currentSensitivity - currentRange) + getResources().getString(R.string.text_dbfs);
                textviewSensitivity.setText(stringText);
                seekSensitivity.setProgress(currentSensitivity);
                // The service is started only if it is not already running, so repeated refreshes
                // do not start it again.
                if(!AppUtils.isServiceRunning(context, HeavyService.class)) context.startService(new Intent(context, HeavyService.class)); //start audio service if not running
                layoutSensitivity.setVisibility(View.VISIBLE);
                layoutSpeed.setVisibility(View.GONE);
                break;
            case 2:
                speedRadio.setChecked(true);
                int currentSpeed = sharePref.getInt("SPEED", 30);
                String textSpeedString = getResources().getString(R.string.text_speed) + ": " + String.valueOf(currentSpeed);
                textSpeed.setText(textSpeedString);
                seekSpeed.setProgress(currentSpeed);
                // Speed mode queues command 5 and stops HeavyService, so audio processing runs
                // only in dynamic mode.
                CommandSender.enqueueCommand(context, 5);
                context.stopService(new Intent(context, HeavyService.class)); //stop audio service
                layoutSensitivity.setVisibility(View.GONE);
                layoutSpeed.setVisibility(View.VISIBLE);
                break;
        }
    }

    // redraws the spectrum chart on each MAGIC_HOME_AUDIO broadcast
    public void refreshChart() {
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
        int dynamicRange = AppUtils.getIntArrayPref(context, "DYNAMIC_RANGE", R.array.integer_magic_home_dynamic_range);
        int sensitivity = sharePref.getInt("SENSITIVITY", 0);
        // The top of the chart is -sensitivity and the bottom is a further dynamicRange lower:
        // sensitivity 10 and range 60 give -10 to -70 dBFS.
        int upperLimit = - sensitivity ; // dBFS
        int lowerLimit = - dynamicRange - sensitivity ;

        lineChartView.a(false, false, upperLimit, lowerLimit); //set vertical min/max

        int color = Color.WHITE;
        // A level of exactly 20 switches the background to the overload colour; any other level
        // keeps it white.
        if (AudioConfig.level == 20) {
            color = chartlibrary.i.b_2.a(context, R.color.overload);
        }
        lineChartView.setBackgroundColor(color);

        List<e> lines = new ArrayList<>();
        // spectrum
        double [] levels = AudioConfig.spectrum;
        // Spectrum and analysis series for the same channel share the same colour constant, so
        // each channel pair is drawn in one colour with a different style.
        lines.add(new e(buildPoints(levels, 0)).a(chartlibrary.i.b_2.g).c(true));
        lines.add(new e(buildPoints(levels, 1)).a(chartlibrary.i.b_2.e).c(true));
        lines.add(new e(buildPoints(levels, 2)).a(chartlibrary.i.b_2.c).c(true));
        //analysis
        levels = AudioConfig.fastFilter.levels;
        lines.add(new e(buildPoints(levels, 0)).a(chartlibrary.i.b_2.g).a(true).b(false).b(2));
        lines.add(new e(buildPoints(levels, 1)).a(chartlibrary.i.b_2.e).a(true).b(false).b(2));
        lines.add(new e(buildPoints(levels, 2)).a(chartlibrary.i.b_2.c).a(true).b(false).b(2));

        f data = new f(lines);

        String titleX = context.getString(R.string.text_khz);
        data.a(new chartlibrary.f.b_2().a(true).a(titleX).a(chartlibrary.i.b_2.d_3));

        String titleY = context.getString(R.string.text_level);
        data.b(new chartlibrary.f.b_2().a(true).a(titleY).a(chartlibrary.i.b_2.d_3));

        lineChartView.setLineChartData(data);
    }

    /**
     * One receiver serves all three actions. It is only registered for discovery after a search
     * click, so a data broadcast before then does not reach it.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while isAdded() is false, so the views are not touched in that
            // state.
            if (isAdded()) {
                if (intent.getAction().equals("MAGIC_HOME_DATA_RECEIVED")) {
                    // The "data" extra is cast to String[]; a null array leads to the "no devices"
                    // message in showDevices.
                    showDevices((String[]) intent.getExtras().get("data"));
                }
                if (intent.getAction().equals("MAGIC_HOME_STATUS")) {
                    refreshStatus();
                }
                if (intent.getAction().equals("MAGIC_HOME_AUDIO")) {
                    refreshChart();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.tab_magic_home, container, false);
        final View view = rootView;
        // Runs only once, because it removes itself on the first layout pass. It uses the older
        // removal method below API 16, where the newer one does not exist.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // determine chart dimensions
                chartHeight = view.getHeight();
                chartWidth = view.getWidth();
                // One fifth of the height is kept for other content and the rest is split into
                // three. For example, 1000 px becomes 800 and then 266.
                chartHeight -= chartHeight / 5; //reserve for others
                chartHeight = chartHeight / 3; //divide by 3 equal parts
            }
        });

        // Commands 9, 7 and 2 are queued in that order each time the view is created.
        CommandSender.enqueueCommands(context, new int[] {9, 7, 2});

        progressDialog = new ProgressDialog(context);

        deviceText = (TextView) rootView.findViewById(R.id.textDevice);
        Button button = (Button) rootView.findViewById(R.id.buttonSearch);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // register for discovery results
                if (!discoveryRegistered) LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver,new IntentFilter("MAGIC_HOME_DATA_RECEIVED"));
                // The progress dialog closes only when showDevices receives a
                // MAGIC_HOME_DATA_RECEIVED broadcast.
                discoveryRegistered = true;
                // launch progressDialog
                progressDialog.show();

                // receiver will show device selection dialog on completion
                CommandSender.enqueueCommand(context, 8);

                }
        });

        powerSwitch = (Switch) rootView.findViewById(R.id.switch0);
        powerSwitch.setChecked(true);
        powerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already shows the new state when the click arrives, so a checked
                // switch sends 2 and an unchecked one sends 1.
                if ( powerSwitch.isChecked()) {
                    CommandSender.enqueueCommand(context, 2);
                } else {
                    CommandSender.enqueueCommand(context, 1);
                }
            }
        });

        dynamicRadio = (RadioButton) rootView.findViewById(R.id.radioButton0);
        dynamicRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio only stores its mode number; refreshStatus then checks the radio,
                // sets the layouts and makes the mode's calls.
                AppUtils.saveIntPref(context,"MODE", 1);
                refreshStatus();
            }
        });
        offRadio = (RadioButton) rootView.findViewById(R.id.radioButton1);
        offRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.saveIntPref(context,"MODE", 0);
                refreshStatus();
            }
        });
        speedRadio = (RadioButton) rootView.findViewById(R.id.radioButton2);
        speedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.saveIntPref(context,"MODE", 2);
                refreshStatus();
            }
        });

        // setup sensitivity button -1dBFS
        Button buttonDec = (Button) rootView.findViewById(R.id.buttonDec0);
        buttonDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decrease and increase buttons step by one, stop at 0 and the bar's maximum,
                // and save the result the same way a drag does.
                int currentSensitivity = seekSensitivity.getProgress();
                if(currentSensitivity > 0) currentSensitivity--;
                seekSensitivity.setProgress(currentSensitivity);
                AppUtils.saveIntPref(context, "SENSITIVITY", currentSensitivity);
                refreshStatus();
            }
        });

        // setup sensitivity button +1dBFS
        Button buttonInc = (Button) rootView.findViewById(R.id.buttonInc0);
        buttonInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentSensitivity = seekSensitivity.getProgress();
                if(currentSensitivity < seekSensitivity.getMax()) currentSensitivity++;
                seekSensitivity.setProgress(currentSensitivity);
                AppUtils.saveIntPref(context, "SENSITIVITY", currentSensitivity);
                refreshStatus();
            }
        });
        // setup sensitivity seek bar
        textviewSensitivity = (TextView) rootView.findViewById(R.id.text0);
        seekSensitivity = (SeekBar) rootView.findViewById(R.id.seekSensitivity);
        int [] values = getResources().getIntArray(R.array.integer_magic_home_dynamic_range);
        int range = values[AppUtils.getIntPref(context,"DYNAMIC_RANGE")];
        // The bar's maximum is 100 minus the range, so the lowest chart limit, -range -
        // sensitivity, never falls below -100 dBFS: range 60 allows sensitivity 0..40. The maximum
        // is set only here, so a later change to DYNAMIC_RANGE takes effect when the view is
        // recreated.
        seekSensitivity.setMax(100 - range);
        seekSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves only when the drag ends, so one drag triggers one refresh rather than one
                // per step.
                AppUtils.saveIntPref(context,"SENSITIVITY", seekBar.getProgress());
                refreshStatus();
            }
        });
        lineChartView = (LineChartView) rootView.findViewById(R.id.chart);
        lineChartView.setZoomEnabled(false);

        // setup speed button -1
        buttonDec = (Button) rootView.findViewById(R.id.buttonDec1);
        buttonDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentSpeed = seekSpeed.getProgress();
                if(currentSpeed > 0) currentSpeed--;
                seekSpeed.setProgress(currentSpeed);
                AppUtils.saveIntPref(context, "SPEED", currentSpeed);
                refreshStatus();
            }
        });

        // setup speed button +1
        buttonInc = (Button) rootView.findViewById(R.id.buttonInc1);
        buttonInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentSpeed = seekSpeed.getProgress();
                if(currentSpeed < seekSpeed.getMax()) currentSpeed++;
                seekSpeed.setProgress(currentSpeed);
                AppUtils.saveIntPref(context, "SPEED", currentSpeed);
                refreshStatus();
            }
        });

        // setup speed seek bar
        textSpeed = (TextView) rootView.findViewById(R.id.text1);
        seekSpeed = (SeekBar) rootView.findViewById(R.id.seekSpeed);
        // Speed runs from 0 to 31; refreshStatus uses 30 when no SPEED is stored.
        seekSpeed.setMax(31);
        seekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppUtils.saveIntPref(context,"SPEED", seekBar.getProgress());
                refreshStatus();
            }
        });

        layoutSensitivity = (LinearLayout) rootView.findViewById(R.id.layout0);
        layoutSpeed = (LinearLayout) rootView.findViewById(R.id.layout1);

        // Called after every view field is assigned, because refreshStatus writes to the radios,
        // layouts and text views.
        refreshStatus();
        // check wifi connection on startup
        if(!AppUtils.isWifiConnected(context)) {
            // Without Wi-Fi the finish dialog is shown, but the view is still returned.
            AppUtils.showFinishDialog(context, R.string.text_error, R.string.text_no_wifi);
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean bVisibleToUser) {
        // Tab visibility can change before onCreateView, while context and the views are still
        // null, so the refresh waits until they exist.
        if (context != null && bVisibleToUser) {
            refreshStatus();
        }
        super.setUserVisibleHint(bVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each registration adds one more action for the same receiver; discovery results are
        // added separately on a search click.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver,new IntentFilter("MAGIC_HOME_STATUS"));
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver,new IntentFilter("MAGIC_HOME_AUDIO"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the receiver drops every action it was registered for, including discovery, so
        // the flag must be cleared for the next search to register it again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
        discoveryRegistered = false;

    }
}
