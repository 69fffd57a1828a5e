/*
 * Static helpers for a service-driven Android app, mostly stand-alone checks of the device, the
 * network, the clipboard and stored preferences. A few helpers cooperate: addToHistory and
 * removeFromHistory store only what extractPath returns, applyOverscan acts only when
 * isTvDisplayEnabled is true, and findChildAndGrandchildPids builds on the process table and own
 * pid from SopUtils. Preferences come from two private files: user display settings in
 * "pref_sellalix_user" and app-supplied values in "pref_sellalix_app". Most methods report failure
 * with a sentinel such as -1, -2, "", null or false rather than throwing.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DeviceUtils extends SopUtils {
    private static final String TAG = "x";

    /**
     * Inclusive upper bound: max 5 yields 0 to 5, because nextInt excludes its argument and max +
     * 1 is passed.
     */
    static int randomUpTo(int max) {

        Random random = new Random();

        return random.nextInt(max + 1);
    }

    /**
     * Returns -2 when the service list can't be read at all, -1 when no running service has this
     * class name, and otherwise the pid of the first match with a non-zero pid. If every match
     * reports pid 0, the last one's 0 is returned.
     */
    static int getSopcastServicePid(Context context) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            AnalyticsTracker.sendEvent("Error", TAG, "ActivityManager is null! App can't run");
            return -2;
        }

        final List<ActivityManager.RunningServiceInfo> runningServiceInfoList = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (runningServiceInfoList == null) {
            AnalyticsTracker.sendEvent("Error", TAG, "getRunningServices is null! App can't run");
            return -2;
        }

        int pid = -1;

        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfoList) {
            if (runningServiceInfo.service != null) {
                if ("com.sellalix.soptohttp.SopcastService"
                        .equals(runningServiceInfo.service.getClassName())) {
                    pid = runningServiceInfo.pid;
                    // A matching entry with pid 0 is kept only as a fallback, so the scan goes on
                    // looking for one with a real pid.
                    if (runningServiceInfo.pid != 0)
                        break;
                }
            }
        }

        return pid;
    }

    static String extractPath(final String url) {
        try {
            //noinspection ConstantConditions
            return Uri.parse(url.trim()).getPath().replace("/", "").trim();
        } catch (Exception ignored) {
            return "";
        }
    }


    /**
     * On API 21 and later the full SUPPORTED_ABIS array is used; earlier devices give CPU_ABI,
     * plus CPU_ABI2 only when it is non-empty. The list from Arrays.asList is fixed-size, so
     * callers can't add to it.
     */
    static List<String> getSupportedAbis() {
        String[] abis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS : TextUtils.isEmpty(Build
                .CPU_ABI2) ?
                new String[]{Build.CPU_ABI} : new String[]{Build.CPU_ABI, Build.CPU_ABI2}
                ;

        return Arrays.asList(abis);
    }

    /**
     * Pads the window's decor view so content stays clear of the TV's overscan edges; nothing
     * happens unless both the TV display flag and the overscan flag are on.
     */
    static void applyOverscan(Activity activity) {
        if (!DeviceUtils.isTvDisplayEnabled(activity))
            return;

        // Overscan values live in "pref_sellalix_user", as does the TV display flag.
        final SharedPreferences pref = activity.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);

        boolean overscan = pref.getBoolean("prefOverscan", activity.getResources().getBoolean(R.bool.prefOverscanDefault));

        if (!overscan)
            return;

        // The values are in pixels because setPadding takes pixels; 48 and 27 are the fallbacks
        // handed to getIntPref for the sides and for top and bottom.
        int overscanLeft = DeviceUtils.getIntPref(pref, "prefOverscanLeft", 48);
        int overscanRight = DeviceUtils.getIntPref(pref, "prefOverscanRight", 48);
        int overscanTop = DeviceUtils.getIntPref(pref, "prefOverscanTop", 27);
        int overscanBottom = DeviceUtils.getIntPref(pref, "prefOverscanBottom", 27);


        activity.getWindow().getDecorView().setPadding(overscanLeft, overscanTop, overscanRight, overscanBottom);
    }

    /**
     * The stored set is copied before editing because Android does not allow the instance returned
     * by getStringSet to be modified in place. The entry removed is the extracted path, matching
     * what addToHistory stores, not the full url.
     */
    static void removeFromHistory(final SharedPreferences prefs, final String url) {
        Set<String> set = prefs.getStringSet("prefAutoCompleteTextView", null);

        if (set == null)
            set = new HashSet<>();
        else
            set = new HashSet<>(set);

        set.remove(DeviceUtils.extractPath(url));
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("prefAutoCompleteTextView", set);

        editor.apply();
    }

    /**
     * Case-insensitive substring test, so both "armeabi-v7a" and "arm64-v8a" count. Null or empty
     * entries are skipped, and an empty list gives false.
     */
    static boolean hasArmAbi(List<String> supportedAbis) {
        boolean armExists = false;
        for (String abi : supportedAbis) {
            if (!TextUtils.isEmpty(abi) && abi.toLowerCase(Locale.US).contains("arm")) {
                armExists = true;
                break;
            }
        }
        return armExists;
    }

    /**
     * Uses the system display density and rounds, e.g. density 1.5 turns 10 dp into 15 px.
     */
    static int dpToPx(int dp) {
        final float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Returns -1 when there is no connectivity manager, no active network, or one that isn't
     * connected; otherwise a ConnectivityManager TYPE_ constant.
     */
    static int getNetworkType(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return -1;

        final NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null)
            return -1;

        if (!netInfo.isConnected())
            return -1;

        return netInfo.getType();
    }

    /**
     * Reads a static int field of ResourceIds.DrawableIds by name through reflection, passing null
     * because the field is static. A missing or non-int field gives -1.
     */
    static int getIntField(final String name) {
        try {
            return ResourceIds.DrawableIds.class.getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    static void addToHistory(final SharedPreferences prefs, final String url) {
        Set<String> set = prefs.getStringSet("prefAutoCompleteTextView", null);

        if (set == null)
            set = new HashSet<>();
        else
            set = new HashSet<>(set);

        set.add(DeviceUtils.extractPath(url));
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("prefAutoCompleteTextView", set);

        editor.apply();
    }

    /**
     * Weekends count from hour 13 through 20, because both bounds are exclusive. The listed
     * weekdays count from 19 through 22 inclusive, and every other day gives false.
     */
    static boolean isPrimeTimeNow() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        // The zone's raw offset in whole hours is added to the local hour, e.g. local hour 18 with
        // an offset of +2 h gives 20, which then falls inside the weekday window.
        int hourOfDayWithOffset = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);

        if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
            if (hourOfDayWithOffset > 12 && hourOfDayWithOffset < 21)
                return true;
        } else // selected weekdays in February to May
            if ((((dayOfMonth == 17 || dayOfMonth == 18 || dayOfMonth == 24 || dayOfMonth == 25)) && month == Calendar
                    .FEBRUARY) || (((dayOfMonth == 10 || dayOfMonth == 11 || dayOfMonth == 17 || dayOfMonth == 18))
                    && month == Calendar
                    .MARCH) || ((dayOfMonth == 14 || dayOfMonth == 15 || dayOfMonth == 21 || dayOfMonth == 22)
                    && month == Calendar.APRIL) || (((dayOfMonth == 5 || dayOfMonth == 6 || dayOfMonth == 12 ||
                    dayOfMonth == 13)) && month == Calendar.MAY
            )) {

                if (hourOfDayWithOffset >= 19 && hourOfDayWithOffset <= 22)
                    return true;
            }

        return false;
    }

    /**
     * The resource default applies until the user has stored "prefTVDisplay".
     */
    static boolean isTvDisplayEnabled(Activity activity) {
        final SharedPreferences pref = activity.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);
        return pref.getBoolean("prefTVDisplay",
                activity.getResources().getBoolean(R.bool.prefTVDisplayDefault));
    }

    /**
     * Inverse of dpToPx: 15 px at density 1.5 rounds to 10 dp.
     */
    static int pxToDp(int px) {
        final float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    /**
     * Drops every '.' and keeps every other character unchanged, so "1.234.5" becomes "12345" and
     * letters pass through. A null text throws inside the try and yields "".
     */
    static String toNumericString(String text) {
        try {
            StringBuilder numericString = new StringBuilder();
            for (char c : text.toCharArray()) {
                if (c != '.') {
                    numericString.append(c);
                }
            }
            return numericString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Only a connected network can count as fast. Mobile is fast unless its subtype is in the slow
     * list, so unknown or newer subtypes count as fast, and any type outside the listed ones stays
     * false.
     */
    static boolean isHighSpeedNetwork(Context context) {
        boolean fastNetwork = false;

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo netInfo;

        if (cm != null)
            netInfo = cm.getActiveNetworkInfo();
        else
            return false;

        if (netInfo == null || !netInfo.isConnected())
            return false;

        final int netType = netInfo.getType();
        final int netSubtype = netInfo.getSubtype();

        switch (netType) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (netSubtype) {
                    // mobile subtypes treated as slow
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        fastNetwork = false;
                        break;
                    default:
                        fastNetwork = true;
                }
                break;
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_BLUETOOTH:
                fastNetwork = true;
        }

        return fastNetwork;
    }

    /**
     * Treats the table's keys as pids and its values as parent pids. It first finds a key whose
     * value equals ownPid, then a key whose value equals that result, and returns {found,
     * found-of-found}. A null table gives {-1, -1}; with no match the slot stays 0, and the second
     * search is skipped when the first finds nothing.
     */
    static int[] findChildAndGrandchildPids() {
        final SparseIntArray ppids = parseProcessTable(true);

        if (ppids == null)
            return new int[]{-1, -1};

        int ppid = 0;

        // SparseIntArray keeps its keys in ascending order, so the lowest matching pid wins when
        // several match.
        for (int i = 0; i < ppids.size(); i++) {
            int key = ppids.keyAt(i);
            if (ppids.get(key) == ownPid) {
                ppid = key;
                break;
            }
        }

        int pid = 0;
        if (ppid > 0) {
            for (int j = 0; j < ppids.size(); j++) {
                int key = ppids.keyAt(j);
                if (ppids.get(key) == ppid) {
                    pid = key;
                    break;
                }
            }
        }

        return new int[]{ppid, pid};
    }

    static String extractSopUrl(final String url) {

        if (TextUtils.isEmpty(url))
            return null;

        final CharSequence filteredSearchText = url.toString().toLowerCase(Locale.US).replaceAll("\\s+", "");

        Pattern pattern = Pattern.compile("^sop://[-a-z0-9.]+:[0-9]+/[0-9]+");
        Matcher matcher = pattern.matcher(filteredSearchText);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive replaces the deprecated isScreenOn from API 20 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) { // API 20
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        return isScreenOn;
    }

    /**
     * Reads only the first clip item. Plain text is returned whatever it contains, while a
     * text-less item is accepted only as a URI with the "sop" scheme. Anything longer than 50
     * characters is rejected, and every failed check returns null.
     */
    static String getClipboardSopUrl(Context context) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return null;
        }
        if (!clipboard.hasPrimaryClip()) {
            return null;
        }
        if (!clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        final ClipData.Item item = clip.getItemAt(0);
        if (item == null) {
            return null;
        }
        CharSequence clipboardText = item.getText();
        if (clipboardText == null) {
            final Uri uri = item.getUri();
            if (uri == null) {
                return null;
            }
            if (!"sop".equals(uri.getScheme())) {
                return null;
            }
            clipboardText = uri.toString();
        }
        if (clipboardText == null) {
            return null;
        }
        if (clipboardText.length() > 50) {
            return null;
        }
        return clipboardText.toString();
    }

    /**
     * Reads the hosts file line by line and returns true on the first line that contains host as a
     * substring, after that line is lowercased. A read error is logged and gives false.
     */
    static boolean isHostInHostsFile(String host) {

        BufferedReader reader = null;
        InputStreamReader inputStream = null;
        FileInputStream fileStream = null;

        try {
            //noinspection SpellCheckingInspection
            fileStream = new FileInputStream("/etc/hosts");
            inputStream = new InputStreamReader(fileStream);
            reader = new BufferedReader(inputStream);
            String line;
            while ((line = reader.readLine()) != null) {

                String hostsEntry = line.toLowerCase();

                if (hostsEntry.contains(host)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The three readers are closed in the reverse order of opening, and each close has its
            // own catch so one failure doesn't stop the others.
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            if (fileStream != null)
                try {
                    fileStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return false;

    }

    /**
     * Hands the stream to any installed app that handles the custom SAVE action with type
     * text/plain. An empty streamUrl does nothing, and streamName is attached only when it is not
     * null.
     */
    static void saveStream(Activity activity, String streamUrl, String streamName) {
        if (TextUtils.isEmpty(streamUrl))
            return;

        final Intent saveIntent = new Intent("com.sellalix.soptohttp.action.SAVE");

        saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        saveIntent.setType("text/plain");
        // resolveActivity is checked first, so startActivity is never called without a handler;
        // with no handler, a dialog offers a download instead.
        if (saveIntent.resolveActivity(activity.getPackageManager()) != null) {
            saveIntent.putExtra("com.sellalix.soptohttp.EXTRA_STREAM_URL", streamUrl);
            saveIntent.putExtra("com.sellalix.soptohttp.EXTRA_STATUS", true);
            if (streamName != null)
                saveIntent.putExtra("com.sellalix.soptohttp.EXTRA_STREAM_NAME", streamName);
            activity.startActivity(saveIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomTheme_Holo_Alert);
            builder.setMessage(activity.getString(R.string.tvstreams_text))
                    .setTitle(activity.getString(R.string.tvstreams_title))
                    .setIcon(R.drawable.tvstreams)
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.tvstreams_download),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // The target comes from "prefTVStreamsUrl" in the app
                                        // preferences, falling back to the built-in market link.
                                        // If no app can open it, the exception becomes a toast,
                                        // and the dialog is dismissed either way.
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getSharedPreferences("pref_sellalix_app",
                                                Context.MODE_PRIVATE).getString("prefTVStreamsUrl", "market://details?id=com.sellalix.tvstreams")));
                                        activity.startActivity(marketIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(activity, "Can't find market app on the device!", Toast
                                                .LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                }

                            }
                    );

            builder.create().show();
        }
    }
}
