/*
 * Sets up a two-page pager, with the device page at position 0 and the options page at 1. It also
 * requests microphone permission and applies the KEEP_AWAKE setting to the window. It listens on
 * the local broadcast manager for "MainActivity.DATA_ERROR" intents and toasts their "error"
 * extra. On destroy it removes that listener and stops HeavyService unless BACKGROUND is 1.
 */
package app.selnovex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.microcadsystems.serge.selnovex.R;

import service.HeavyService;
import system.AppUtils;

/**
 * The device tab and the options tab in a pager; shows the error codes that AudioConfig reports.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Kept in a field so that onDestroy unregisters the same instance registered in onCreate; an
     * intent without the extra shows 0.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, getString(R.string.text_error) + ": " + intent.getIntExtra("error", 0),
                    Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the options fragment, which is safe only because
                // getCount limits positions to 0 and 1.
                return position == 0 ? new SelnoVexFragment() : new SelnoVexOptionsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_device : R.string.tab_options);
            }
        });
        // The result is ignored, so the pager and receiver are set up whether or not the
        // permission is already held.
        AppUtils.checkPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        // Any positive KEEP_AWAKE keeps the screen on; an unset key reads as 0 and leaves it off.
        AppUtils.setKeepScreenOn(this, AppUtils.getIntPref(this, "KEEP_AWAKE") > 0);
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, new IntentFilter("MainActivity.DATA_ERROR"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        // BACKGROUND equal to 1 leaves the service running after the activity is gone; any other
        // value stops it here.
        if (AppUtils.getIntPref(this, "BACKGROUND") != 1) stopService(new Intent(this, HeavyService.class));
        super.onDestroy();
    }
}
