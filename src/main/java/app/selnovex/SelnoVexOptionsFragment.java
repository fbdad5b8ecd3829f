/*
 * A settings screen with three color modes, picked by the integer preference "MODE". Mode 1 shows
 * twelve frequency and brightness bounds, mode 0 shows one fixed RGB color with a preview, and
 * mode 2 shows sixteen color stages, each with an on/off checkbox and a dialog to edit its color.
 * onCreateView finds views by resource names built from indexes and wires listeners that write
 * each change to default SharedPreferences through AppUtils. refreshMode is the shared redraw
 * step: it shows the layout for the current mode and, for modes 0 and 2, queues a CommandSender
 * command. setUserVisibleHint reloads the screen when the tab is shown and checks the stored
 * bounds when it is hidden.
 */
package app.selnovex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.microcadsystems.serge.selnovex.R;

import service.HeavyService;
import system.AppUtils;

public class SelnoVexOptionsFragment extends Fragment {

    /**
     * Log tag used by onCreateView and onPause.
     */
    private final String TAB_LABEL = "TAB_MAGIC_HOME_OPTIONS";
    /**
     * Twelve values in three groups of four (FREQ_MIN, FREQ_MAX, BRIGHT_MIN, BRIGHT_MAX), read by
     * index as the fallback for preference key "SEEK"+i. Every MIN must stay below its MAX, or the
     * check in setUserVisibleHint(boolean) resets all preferences.
     */
    public static final int[] defaultSeekValues = {
            5,      //FREQ_MIN
            20,     //FREQ_MAX
            1,      //BRIGHT_MIN
            60,     //BRIGHT_MAX

            20,     //FREQ_MIN
            80,     //FREQ_MAX
            0,      //BRIGHT_MIN
            60,     //BRIGHT_MAX

            80,     //FREQ_MIN
            300,    //FREQ_MAX
            0,      //BRIGHT_MIN
            60,     //BRIGHT_MAX
    };

    /**
     * Sixteen stages of four ints each: R, G and B, then the checked flag. Stage i (preference
     * stage number i+100) has its color at 4*i+j and its flag at 4*i+3. The 4 is
     * rgbLabelIds.length+1 and the 3 is rgbLabelIds.length, which is how the index code builds it.
     * These are the fallbacks for the keys "CHANGING"+stage+j and "CHANGING"+stage+"CH".
     */
    public static final int[] defaultChangingValues = {
        40,0,0,     //STAGE=100
        1,          //CHECKED STAGE=100

        0,40,0,     //STAGE=101
        1,          //CHECKED STAGE=101

        0,0,40,     //STAGE=102
        1,          //CHECKED STAGE=102

        0,0,0,      //STAGE=103
        0,          //CHECKED STAGE=103

        0,0,0,      //STAGE=104
        0,          //CHECKED STAGE=104

        0,0,0,      //STAGE=105
        0,          //CHECKED STAGE=105

        0,0,0,      //STAGE=106
        0,          //CHECKED STAGE=106

        0,0,0,      //STAGE=107
        0,          //CHECKED STAGE=107

        0,0,0,      //STAGE=108
        0,          //CHECKED STAGE=108

        0,0,0,      //STAGE=109
        0,          //CHECKED STAGE=109

        0,0,0,      //STAGE=110
        0,          //CHECKED STAGE=110

        0,0,0,      //STAGE=111
        0,          //CHECKED STAGE=111

        0,0,0,      //STAGE=112
        0,          //CHECKED STAGE=112

        0,0,0,      //STAGE=113
        0,          //CHECKED STAGE=113

        0,0,0,      //STAGE=114
        0,          //CHECKED STAGE=114

        0,0,0,      //STAGE=115
        0,          //CHECKED STAGE=115
    };
    /**
     * Fallbacks for preference keys "FIXED0" to "FIXED2", in R, G, B order; refreshMode reads them
     * by the same index.
     */
    public static final int[] defaultFixedValues = {
            20,     //ADJUST_R
            0,      //ADJUST_G
            20,      //ADJUST_B
    };

    /**
     * String resources for the twelve mode-1 labels, indexed like seekBars; refreshMode shows each
     * one as "label: value".
     */
    private final int[] seekLabelIds = {
        R.string.text_freq_min,
        R.string.text_freq_max,
        R.string.text_bright_min,
        R.string.text_bright_max,
        R.string.text_freq_min,
        R.string.text_freq_max,
        R.string.text_bright_min,
        R.string.text_bright_max,
        R.string.text_freq_min,
        R.string.text_freq_max,
        R.string.text_bright_min,
        R.string.text_bright_max
    };

    /**
     * Its length of three sets the size of the fixed and dialog arrays and the stride of
     * defaultChangingValues, so every RGB loop depends on it.
     */
    private final int[] rgbLabelIds = {
        R.string.text_r,
        R.string.text_g,
        R.string.text_b
    };

    /**
     * Null until onCreateView runs; setUserVisibleHint checks for null so it does nothing before
     * the views exist.
     */
    private Context context = null;

    /**
     * Mode-1 controls; index i matches preference key "SEEK"+i and defaultSeekValues[i].
     */
    private TextView[] seekLabels;
    private SeekBar[] seekBars;

    private CheckBox backgroundCheckBox;
    private CheckBox keepAwakeCheckBox;

    private Spinner dynamicRangeSpinner;
    private Spinner foregroundSpeedSpinner;

    /**
     * Mode-0 controls; index i matches key "FIXED"+i, and rgbPreview shows the color mixed from
     * the three bars.
     */
    private TextView[] fixedLabels;
    private SeekBar[] fixedSeekBars;
    private TextView rgbPreview;

    private Spinner changingModeSpinner;
    /**
     * Sixteen mode-2 rows; row i stands for stage i+100 in preference keys and is shown to the
     * user as stage i+1.
     */
    private CheckBox[]  stageCheckBoxes;
    private TextView[] stageLabels;
    private Button[] stageButtons;

    /**
     * Containers for modes 1, 0 and 2, in that order; refreshMode makes exactly one of them
     * visible for MODE values 1, 0 and 2.
     */
    private LinearLayout modeLayout0;
    private LinearLayout modeLayout1;
    private LinearLayout modeLayout2;

    /**
     * Views of the most recently opened color dialog; each call to showColorDialog replaces them,
     * and updateChangingPreview works on whatever they hold.
     */
    private TextView[] dialogLabels;
    private SeekBar[]  dialogSeekBars;
    private TextView   dialogRgbPreview;

    public SelnoVexOptionsFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAB_LABEL,"onCreateView");

        // Kept in a field so that listeners, refreshMode and setUserVisibleHint can use it after
        // this method returns.
        context = getActivity();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        View view = inflater.inflate(R.layout.tab_magic_home_options, container, false);


        //INIT SEEK_BARS for MODE="MUSIC"
        seekLabels = new TextView[12];
        seekBars = new SeekBar[12];
        // Looks up views named text0..text11, seek0..seek11, buttonDec0..11 and buttonInc0..11 by
        // building the names at run time. A missing name leaves a null and throws here when the
        // listener is set.
        for(int i=0;i<12;i++){

            int id = context.getResources().getIdentifier("text"+String.valueOf(i),"id", context.getPackageName());
            seekLabels[i] = (TextView)view.findViewById(id);

            id = context.getResources().getIdentifier("seek"+String.valueOf(i),"id", context.getPackageName());
            seekBars[i] = (SeekBar)view.findViewById(id);

            final int index = i;
            seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    // Only relabels from the bars' current positions (changed=1), so dragging does
                    // not reload the bars from storage while it runs.
                    refreshMode(1);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value is stored only when the drag ends, so intermediate positions never
                    // reach preferences.
                    AppUtils.saveIntPref(context, "SEEK"+index,seekBar.getProgress());
                    refreshMode(1);
                }
            });

            Button button = (Button)view.findViewById(context.getResources()
                    .getIdentifier("buttonDec"+String.valueOf(i),"id", context.getPackageName()));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Steps down by one and stops at 0; the increment button below stops at the
                   // bar's max, so a stored value never leaves the bar's range.
                   int progress = seekBars[index].getProgress();
                   if(progress>0) {
                       progress--;
                   }
                   // setProgress fires onProgressChanged when the value changes, which relabels
                   // through refreshMode(1); the value is then saved directly because no drag end
                   // follows a button press.
                   seekBars[index].setProgress(progress);
                   AppUtils.saveIntPref(context, "SEEK"+index, progress);
                }
            });

            button = (Button)view.findViewById(context.getResources()
                    .getIdentifier("buttonInc"+String.valueOf(i),"id", context.getPackageName()));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int progress = seekBars[index].getProgress();
                    if(progress<seekBars[index].getMax()) {
                        progress++;
                    }
                    seekBars[index].setProgress(progress);
                    AppUtils.saveIntPref(context, "SEEK"+index, progress);
                }
            });
        }


        backgroundCheckBox = (CheckBox)view.findViewById(R.id.checkBackground);
        backgroundCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = backgroundCheckBox.isChecked();
                if(isChecked){
                    AppUtils.showDialogNoImage(
                            context,
                            R.string.text_warning,
                            R.string.text_background_warning);
                }
                // Stores 1 or 0 and sends HeavyService the matching ON or OFF action. The warning
                // dialog is shown only when the box is being checked.
                AppUtils.saveIntPref(context, "BACKGROUND", isChecked?1:0);
                context.startService(new Intent(context, HeavyService.class)
                        .setAction(isChecked?
                                "ACTION_BACKGROUND_ON":
                                "ACTION_BACKGROUND_OFF"));
            }
        });

        keepAwakeCheckBox = (CheckBox)view.findViewById(R.id.checkKeepAwake);
        keepAwakeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.saveIntPref(context, "KEEP_AWAKE", keepAwakeCheckBox.isChecked() ? 1 : 0);
                // Applies the choice to the current activity at once as well as storing it.
                AppUtils.setKeepScreenOn(getActivity(), keepAwakeCheckBox.isChecked());
            }
        });

        dynamicRangeSpinner = (Spinner) view.findViewById(R.id.spinnerDynamicRange);
        // The stored position is applied before the listener is attached, so this call does not go
        // through the listener's save.
        dynamicRangeSpinner.setSelection(pref.getInt("DYNAMIC_RANGE",0));
        dynamicRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                AppUtils.saveIntPref(context, "DYNAMIC_RANGE", position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // Writes the spinner's current position back at once, so the preference holds the shown
        // position without waiting for a user pick.
        AppUtils.saveIntPref(context, "DYNAMIC_RANGE",dynamicRangeSpinner.getSelectedItemPosition());


        foregroundSpeedSpinner = (Spinner) view.findViewById(R.id.spinnerForegroundSpeed);
        foregroundSpeedSpinner.setSelection(pref.getInt("FOREGROUND_SPEED",0));
        foregroundSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The timer restart is sent to HeavyService only when AppUtils.saveIntPref returns
                // nonzero.
                if (AppUtils.saveIntPref(context, "FOREGROUND_SPEED", position) != 0) {
                            context.startService(new Intent(context, HeavyService.class)
                                    .setAction("ACTION_RESTART_TIMER_FOREGROUND"));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });


        //INIT FIXED MODE LAYOUT
        rgbPreview = (TextView)view.findViewById(R.id.textRGB);

        fixedLabels = new TextView[rgbLabelIds.length];
        fixedSeekBars = new SeekBar[rgbLabelIds.length];

        for(int i=0;i<rgbLabelIds.length;i++) {
            int index = i;

            // The name is built as "text"+"10"+i, so the three fixed-color views are text100,
            // text101 and text102, with seek10i and buttonDec10i/buttonInc10i following the same
            // pattern.
            int id = context.getResources().getIdentifier("text"+"10"+String.valueOf(i), "id", context.getPackageName());
            fixedLabels[i] = (TextView) view.findViewById(id);

            id = context.getResources().getIdentifier("seek"+"10"+String.valueOf(i), "id", context.getPackageName());
            fixedSeekBars[i] = (SeekBar) view.findViewById(id);
            fixedSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    // When MODE is 0, every progress step passes through case 0 of refreshMode,
                    // which also queues CommandSender command 4, so one drag queues one command
                    // per step.
                    refreshMode(1);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    AppUtils.saveIntPref(context, "FIXED" + index, seekBar.getProgress());
                    refreshMode(1);
                }
            });

            Button button = (Button) view.findViewById(context.getResources()
                    .getIdentifier("buttonDec"+"10"+String.valueOf(i), "id", context.getPackageName()));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int progress = fixedSeekBars[index].getProgress();
                    if (progress > 0) {
                        progress--;
                    }
                    // Here the value is stored before setProgress, so the refreshMode(1) that
                    // setProgress triggers runs after the new value is already in preferences.
                    AppUtils.saveIntPref(context, "FIXED" + index, progress);
                    fixedSeekBars[index].setProgress(progress);
                }
            });

            button = (Button) view.findViewById(context.getResources()
                    .getIdentifier("buttonInc"+"10"+String.valueOf(i), "id", context.getPackageName()));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int progress = fixedSeekBars[index].getProgress();
                    if (progress < fixedSeekBars[index].getMax()) {
                        progress++;
                    }
                    AppUtils.saveIntPref(context,"FIXED" + index, progress);
                    fixedSeekBars[index].setProgress(progress);
                }
            });
        }

        changingModeSpinner = (Spinner)view.findViewById(R.id.spinnerChanging);
        // Selection is restored from "CHANGING_MODE" before the listener is attached; later picks
        // store the position and reload the screen from preferences.
        changingModeSpinner.setSelection(pref.getInt("CHANGING_MODE",0));
        changingModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                AppUtils.saveIntPref(context, "CHANGING_MODE", position);
                refreshMode(0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        stageCheckBoxes = new CheckBox[16];
        stageLabels = new TextView[16];
        stageButtons = new Button[16];
        for(int i=0;i<stageCheckBoxes.length;i++){
            final int index = i;
            int id = context.getResources().getIdentifier("check"+String.valueOf(i),"id",context.getPackageName());
            stageCheckBoxes[i] = (CheckBox)view.findViewById(id);
            stageCheckBoxes[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For row 0 the key is "CHANGING100CH"; it is stored as 1 or 0, and the
                    // refresh redraws all sixteen rows from storage.
                    AppUtils.saveIntPref(context,
                            "CHANGING" + String.valueOf(index + 100) + "CH",
                            stageCheckBoxes[index].isChecked() ? 1 : 0);
                    refreshMode(0);
                }
            });

            id = context.getResources().getIdentifier("textView"+String.valueOf(i),"id",context.getPackageName());
            stageLabels[i] = (TextView) view.findViewById(id);

            id = context.getResources().getIdentifier("button"+String.valueOf(i),"id",context.getPackageName());
            stageButtons[i] = (Button) view.findViewById(id);
            stageButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the stage number, not the row index, so row 0 opens the dialog for
                    // stage 100.
                    showColorDialog(index + 100);
                }
            });
        }

        //RESET ALL SETTINGS
        Button button = (Button)view.findViewById(R.id.buttonDefault);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes wipes all preferences through AppUtils.resetPreferences and then reloads
                // every control with refreshMode(0), so the screen shows the defaults.
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                        .setTitle(context.getString(R.string.text_warning_all_data))
                        .setMessage(context.getString(R.string.text_default_dialog_body))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppUtils.resetPreferences(context);
                                refreshMode(0);
                            }
                        })
                        .setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The No button also runs AppUtils.toggleDebugMode before the
                                // dialog closes.
                                AppUtils.toggleDebugMode(context);
                            }
                        })
                        .show();
            }
        });


        // These must be assigned before the refreshMode(0) below, which sets their visibility;
        // every other view field is also set by this point.
        modeLayout0 = (LinearLayout)view.findViewById(R.id.layout0);
        modeLayout1 = (LinearLayout)view.findViewById(R.id.layout1);
        modeLayout2 = (LinearLayout)view.findViewById(R.id.layout2);

            //REFRESH LAYOUT
        refreshMode(0);

        return view;
    }

    // changed > 0 keeps the seek bars' values, otherwise they are reloaded from preferences
    private void refreshMode(int changed){
        // MODE is read again from preferences on every call, so a mode change stored elsewhere
        // shows up on the next refresh. A MODE value other than 0, 1 or 2 matches no case and
        // changes nothing.
        SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
        int modeColor = pref.getInt("MODE", 0);

        switch(modeColor){
            case 1:
                for(int i=0;i<seekBars.length;i++){
                    int progress = 0;
                    if(changed>0){
                        progress = seekBars[i].getProgress();
                    }else{
                        progress = AppUtils.getIntPref(
                                context,"SEEK" + i,
                                defaultSeekValues[i]);
                        seekBars[i].setProgress(progress);
                    }

                    int max = seekBars[i].getMax();
                    // Bars with a max above 255 are shown at ten times their position. For
                    // example, a bar with max 300 at position 25 is labeled 250, while a bar with
                    // max 100 at 25 is labeled 25. The stored value stays the raw position.
                    int value = max>255? progress*10: progress;

                    String seekText = context.getString(seekLabelIds[i])+": "+value;
                    seekLabels[i].setText(seekText);
                }
                // Both checkboxes are reloaded from preferences even when changed>0.
                backgroundCheckBox.setChecked(AppUtils.getIntPref(context, "BACKGROUND") > 0);

                keepAwakeCheckBox.setChecked(AppUtils.getIntPref(context, "KEEP_AWAKE") > 0);

                modeLayout0.setVisibility(View.VISIBLE);
                modeLayout1.setVisibility(View.GONE);
                modeLayout2.setVisibility(View.GONE);

                break;

            case 0:
                int[] rgb = new int[rgbLabelIds.length];
                for(int i=0;i<rgb.length;i++){
                    int progress = 0;
                    if(changed>0){
                        progress = fixedSeekBars[i].getProgress();
                    }else{
                        progress = AppUtils.getIntPref(
                                context,"FIXED" + i,
                                defaultFixedValues[i]);
                        fixedSeekBars[i].setProgress(progress);
                    }

                    String seekText = context.getString(rgbLabelIds[i])+": "+progress;
                    fixedLabels[i].setText(seekText);

                    rgb[i] = progress;
                }

                // Integer.MIN_VALUE sets alpha to 0x80, and red, green and blue fill the lower
                // three bytes. With the defaults 20, 0, 20 this gives 0x80140014. Each channel
                // stays in its own byte only while its value is at most 255.
                int color = Integer.MIN_VALUE
                        + (rgb[0]<<16 )
                        + (rgb[1]<<8)
                        + rgb[2];
                rgbPreview.setBackgroundColor(color);

                modeLayout0.setVisibility(View.GONE);
                modeLayout1.setVisibility(View.VISIBLE);
                modeLayout2.setVisibility(View.GONE);

                // Queued on every run of this case, whether it reloads or only relabels.
                CommandSender.enqueueCommand(context, 4);

                break;

            case 2:
                for(int i = 0; i< stageCheckBoxes.length; i++){
                    int currentStage = i+100;
                    String stageText = "";

                    // With three channels the flag sits at 4*i+3. For i=2 (stage 102) that is
                    // index 11, whose default is 1, so the row is checked unless stored otherwise.
                    // This case always reads from preferences and ignores changed.
                    boolean isChecked = (AppUtils.getIntPref(context,
                            "CHANGING" +currentStage+ "CH",
                            defaultChangingValues[(rgbLabelIds.length+1)*i+rgbLabelIds.length])
                            > 0);

                    int[] rgbStage = new int[rgbLabelIds.length];
                    for(int j = 0; j< rgbStage.length; j++){
                        rgbStage[j] = AppUtils.getIntPref(context,
                                "CHANGING" +currentStage+j,
                                defaultChangingValues[(rgbLabelIds.length+1)*i+j]);
                    }
                    int stageColor = Integer.MIN_VALUE
                            + (rgbStage[0]<<16 )
                            + (rgbStage[1]<<8)
                            + rgbStage[2];
                    stageLabels[i].setBackgroundColor(stageColor);

                    // The label counts from 1: for i=2 with default colors it reads "Stage=3-> R:0
                    // G:0 B:40".
                    stageText = "Stage="+String.valueOf(i + 1)+"-> R:"+rgbStage[0]+" G:"+rgbStage[1]+" B:"+rgbStage[2];
                    stageLabels[i].setText(stageText);

                    stageCheckBoxes[i].setChecked(isChecked);
                }

                modeLayout0.setVisibility(View.GONE);
                modeLayout1.setVisibility(View.GONE);
                modeLayout2.setVisibility(View.VISIBLE);

                CommandSender.enqueueCommand(context, 5);

                break;
        }
    }

    private void updateChangingPreview(int selectedStage, int changed){
        // Dialog counterpart of refreshMode case 0. It needs the dialog fields set by
        // showColorDialog and either reloads the bars from stored values (changed=0) or relabels
        // from their positions, then repaints the preview with the same 0x80 alpha packing.
        int[] dialogRgb = new int[rgbLabelIds.length];
        for(int j = 0; j< dialogRgb.length; j++){
            int progress = 0;
            if(changed>0){
                progress = dialogSeekBars[j].getProgress();
            }else {
                // selectedStage-100 turns the stage back into a row index. For stage 101 and j=1
                // the fallback is defaultChangingValues[4*1+1] = 40.
                progress = AppUtils.getIntPref(context,
                        "CHANGING" + selectedStage + j,
                        defaultChangingValues[(rgbLabelIds.length+1)*(selectedStage-100)+j]);
                dialogSeekBars[j].setProgress(progress);
            }

            String labelText = context.getString(rgbLabelIds[j])+": "+progress;
            dialogLabels[j].setText(labelText);

            dialogRgb[j] = progress;
        }
        int color = Integer.MIN_VALUE
                + (dialogRgb[0]<<16 )
                + (dialogRgb[1]<<8)
                + dialogRgb[2];
        dialogRgbPreview.setBackgroundColor(color);
    }

    private void showColorDialog(final int selectedStage){
        LayoutInflater dialogInflater =  null;

        // An empty container is given to the builder first, and the dialog layout is inflated into
        // it below, so both the built dialog and the shown one display it.
        FrameLayout dialogLayout = new FrameLayout(context);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setView(dialogLayout)
                .setTitle(R.string.text_set_color)
                .setPositiveButton(R.string.text_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        refreshMode(0);
                    }
                });

        // create() is called on the builder only to obtain a layout inflater; the dialog is shown
        // separately by show() at the end.
        dialogInflater = dialogBuilder.create().getLayoutInflater();

        // Inflating with a non-null root attaches the layout to dialogLayout and returns that
        // root, so the lookups below search the dialog's own subtree.
        View dialogView = dialogInflater.inflate(R.layout.set_magic_home, dialogLayout);

        dialogRgbPreview = (TextView)dialogView.findViewById(R.id.textRGB);
        dialogLabels = new TextView[rgbLabelIds.length];
        dialogSeekBars = new SeekBar[rgbLabelIds.length];
        // Uses the names text0..2, seek0..2 and buttonDec/Inc0..2, the same names as the first
        // mode-1 views, but searched only inside dialogView, so they resolve to the dialog's
        // views.
        for(int i=0;i<dialogLabels.length;i++){
                final int index = i;
                int id = context.getResources().getIdentifier("text"+String.valueOf(i),"id", context.getPackageName());
                dialogLabels[i] = (TextView) dialogView.findViewById(id);

                id = context.getResources().getIdentifier("seek"+String.valueOf(i),"id", context.getPackageName());
                dialogSeekBars[i] = (SeekBar) dialogView.findViewById(id);
                dialogSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                       // Relabels only; the stage's keys are written on drag end or by the step
                       // buttons.
                       updateChangingPreview(selectedStage, 1);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Stores channel index of this stage, for example key "CHANGING101" + "1"
                        // for green of stage 101.
                        AppUtils.saveIntPref(context, "CHANGING" + selectedStage + index, seekBar.getProgress());
                        updateChangingPreview(selectedStage, 1);
                    }

                });


                Button button = (Button)dialogView.findViewById(context.getResources()
                        .getIdentifier("buttonDec"+String.valueOf(i),"id", context.getPackageName()));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       int progress = dialogSeekBars[index].getProgress();
                       if(progress>0) {
                           progress--;
                       }
                       dialogSeekBars[index].setProgress(progress);
                        AppUtils.saveIntPref(context, "CHANGING"+selectedStage+index, progress);
                    }
                });

                button = (Button)dialogView.findViewById(context.getResources()
                        .getIdentifier("buttonInc"+String.valueOf(i),"id", context.getPackageName()));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int progress = dialogSeekBars[index].getProgress();
                        if (progress < dialogSeekBars[index].getMax()) {
                            progress++;
                        }
                        dialogSeekBars[index].setProgress(progress);
                        AppUtils.saveIntPref(context, "CHANGING"+selectedStage+index, progress);
                    }
                });
        }

        // Runs after the listeners are attached, so loading the stored values with setProgress can
        // trigger nested relabels with changed=1. The outer loop then sets the final labels and
        // color.
        updateChangingPreview(selectedStage,0);

        // Edits are saved as they happen. Only the OK button refreshes the stage list on the main
        // screen.
        dialogBuilder.show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the tab is hidden, the stored bounds are checked. When it is shown, everything is
        // reloaded so changes made elsewhere appear.
        if(context!=null) {
            if(!isVisibleToUser){
                int[] seek = new int[12];
                for(int i=0;i<seek.length;i++){
                    seek[i] = AppUtils.getIntPref(context, "SEEK" + i, defaultSeekValues[i]);
                }
                boolean wrongValues = false;
                // Checks the six pairs (0,1), (2,3)…(10,11) as min and max. For example, SEEK0=25
                // with SEEK1=20 fails the first pair, resets all preferences, reloads the screen
                // and shows the audio warning.
                for(int i=0;i<6;i++){
                    if(seek[i*2]>=seek[i*2+1]){
                        wrongValues = true;
                        break;
                    }
                }
                if(wrongValues){
                    AppUtils.resetPreferences(context);
                    refreshMode(0);
                    AppUtils.showDialogNoImage(context,R.string.text_warning,R.string.text_audio_wrong);
                }
            }else {
                // Reloads all controls from preferences so the tab reflects values that may have
                // changed while it was hidden.
                refreshMode(0);
            }
        }
        // Called after the check in both branches, so the fragment's visibility state is updated
        // last.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only logs; preferences are already written by each listener, so nothing else needs
        // saving here.
        Log.i(TAB_LABEL,"onPause");
    }
}
