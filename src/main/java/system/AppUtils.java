/*
 * Static helpers over the default SharedPreferences. They read and write integer and string
 * settings, and settings that hold an index into an integer array resource. They also build
 * dialogs with one custom theme, request permissions, set screen-on, check for a running service
 * and Wi-Fi, and decode zero-terminated text. Every preference write uses commit(), so it is
 * written before the call returns.
 */
package system;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.microcadsystems.serge.selnovex.R;

import java.nio.charset.StandardCharsets;

/**
 * Settings (the default SharedPreferences), dialogs and system checks shared by the tabs, the
 * service and the command sender.
 */
public class AppUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An unset key reads as 0.
     */
    public static int getIntPref(Context context, String key) {
        return getIntPref(context, key, 0);
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    /**
     * An unset key reads as an empty string.
     */
    public static String getStringPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    // Returns 1 when the stored value changed (an unset key counts as 0), else 0.
    public static int saveIntPref(Context context, String key, int value) {
        // Compared before writing: with 3 stored, saving 3 returns 0; with nothing stored, saving
        // 5 returns 1.
        int changed = getIntPref(context, key) != value ? 1 : 0;
        prefs(context).edit().putInt(key, value).commit();
        return changed;
    }

    public static void savePrefString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getIntArrayPref(Context context, String key, int arrayId) {
        return getIntArrayPref(context, key, arrayId, 0);
    }

    // The value of the integer array at the index stored under key.
    public static int getIntArrayPref(Context context, String key, int arrayId, int defaultIndex) {
        // With an array of {10, 20, 30} and a stored index of 2 this returns 30; an unset key uses
        // defaultIndex, and an index outside the array throws ArrayIndexOutOfBoundsException.
        return context.getResources().getIntArray(arrayId)[getIntPref(context, key, defaultIndex)];
    }

    // The index stored under key into the array arrayId.
    public static int getArrayPrefIndex(Context context, String key, int arrayId) {
        // Returns the stored index itself, 0 when the key is unset.
        return getIntPref(context, key);
    }

    // The text of a zero-padded buffer, up to its first zero byte.
    public static String bytesToString(byte[] data) {
        // The bytes 'a', 'b', 0, 'c' give "ab"; with no zero byte the whole array is decoded as
        // UTF-8.
        int length = 0;
        while (length < data.length && data[length] != 0) length++;
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, a network that is not connected, or one of another type all give
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // True when all are granted; otherwise an Activity asks for them.
    public static boolean checkPermissions(Context context, String[] permissions, int requestCode) {
        // Stops at the first missing permission and then requests the whole array, not only the
        // missing ones; an empty array returns true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) ((Activity) context).requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        // The flag is cleared when keepOn is false, so the setting can also be switched off while
        // the activity is open.
        if (keepOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static AlertDialog.Builder dialog(Context context, int titleId, int messageId) {
        // Every dialog below wraps the context in the custom theme and sets its title and message
        // from resources.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setTitle(titleId).setMessage(messageId);
    }

    /**
     * A null listener on the OK button just dismisses the dialog.
     */
    public static void showSimpleDialog(Context context, int titleId, int messageId) {
        dialog(context, titleId, messageId).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.text_button_ok, null).show();
    }

    public static void showDialogNoImage(Context context, int titleId, int messageId) {
        dialog(context, titleId, messageId).setPositiveButton(R.string.text_button_ok, null).show();
    }

    // OK finishes the activity.
    public static void showFinishDialog(final Context context, int titleId, int messageId) {
        // Not cancelable, so only OK closes it; the click casts the context, so a non-Activity
        // context throws ClassCastException at that point.
        dialog(context, titleId, messageId).setCancelable(false)
                .setPositiveButton(R.string.text_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((Activity) context).finish();
                    }
                }).show();
    }

    public static void resetPreferences(Context context) {
        // Removes every key, so each getter returns its default afterwards.
        prefs(context).edit().clear().commit();
    }

    public static void toggleDebugMode(Context context) {
        // Any positive value becomes 0, and 0 or a negative value becomes 1.
        saveIntPref(context, "DEBUG_MODE", getIntPref(context, "DEBUG_MODE") > 0 ? 0 : 1);
    }
}
