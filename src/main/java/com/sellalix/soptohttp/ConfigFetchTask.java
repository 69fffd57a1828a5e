/*
 * Downloads a remote XML configuration on a background thread and stores its values in four
 * private SharedPreferences files. The request URL is built from the app version, stored
 * preferences, device checks and a bit field of flags. The response stream is then fed to a SAX
 * parser whose PrefsXmlHandler writes each element into the chosen preferences. doInBackground
 * reports failure as true, and onPostExecute calls the listener only on success.
 */
package com.sellalix.soptohttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class ConfigFetchTask extends AsyncTask<Void, Void, Boolean> {

    private static final String logTag = "m";
    private final boolean isTelevision;
    OnCompleteListener listener;
    /**
     * Volatile, so a value set on another thread before execution is seen by the background
     * thread; null leaves the c parameter out.
     */
    volatile String extraParams = null;
    private String versionName;
    private final SharedPreferences tempPrefs;
    private final SharedPreferences userPrefs;
    private final SharedPreferences servicePrefs;
    private final SharedPreferences appPrefs;

    ConfigFetchTask(Context context) {
        super();

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Falls back to a fixed version string when the package lookup fails.
            versionName = "0.0";
        }

        Resources res = context.getResources();
        isTelevision = res.getBoolean(R.bool.is_television);

        tempPrefs = context.getSharedPreferences("pref_sellalix_temp", Context.MODE_PRIVATE);
        userPrefs = context.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);
        servicePrefs = context.getSharedPreferences("pref_sellalix_service", Context.MODE_PRIVATE);
        appPrefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
    }

    /**
     * Returns true when any step fails and false when parsing completes.
     */
    private Boolean fetchConfig() {

        SAXParserFactory spf = SAXParserFactory.newInstance();

        try {
            SAXParser sp;
            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Do not resolve external entities from the downloaded document
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // Parser does not support these features
            }

            boolean purchasedPro = appPrefs.getBoolean("prefVersionPro", false);
            String instanceIdentifier = appPrefs.getString("prefPublicIp", "");

            boolean primeTime = DeviceUtils.isPrimeTimeNow();
            boolean admobInHosts = DeviceUtils.isHostInHostsFile("admob");
            boolean facebookInHosts = DeviceUtils.isHostInHostsFile("facebook");
            boolean amazonInHosts = DeviceUtils.isHostInHostsFile("amazon");

            // Generate bitlist from boolean flags
            int flagsBitlist = 0x01 | (primeTime ? 1 << 2 : 0);
            // Bit 0 is always set and each flag adds one bit; for example, prime time on a
            // television device gives 1 | 4 | 64 = 69. The three enabled preferences set their bit
            // only when disabled.
            flagsBitlist |= (admobInHosts ? 1 << 3 : 0);
            flagsBitlist |= (facebookInHosts ? 1 << 4 : 0);
            flagsBitlist |= (amazonInHosts ? 1 << 5 : 0);
            flagsBitlist |= (isTelevision ? 1 << 6 : 0);
            flagsBitlist |= (appPrefs.getBoolean("prefBannerEnabled", true) ? 0 : 1 << 7);
            flagsBitlist |= (appPrefs.getBoolean("prefInterstitialMainEnabled", true) ? 0 : 1 << 8);
            flagsBitlist |= (appPrefs.getBoolean("prefInterstitialStatusEnabled", true) ? 0 : 1 << 9);
            flagsBitlist |= (purchasedPro ? 1 << 10 : 0);

            URL url;


            // The base URL is read from app preferences, falling back to the default, and the
            // query string is appended to it.
            String urlString = appPrefs.getString("prefConfigUrl", "https://www.app-config.example/app/") + "p.php?";
            urlString += "v=" + versionName;
            urlString += "&vc=542";
            urlString += "&lollipop";
            // Sends epoch seconds with their first four characters removed, so a ten-digit value
            // keeps its last six digits.
            urlString += "&t=" + String.valueOf(System.currentTimeMillis() / 1000L).substring(4);
            urlString += "&i=" + DeviceUtils.toNumericString(instanceIdentifier);
            urlString += "&f=" + flagsBitlist;

            String serverKey = appPrefs.getString("prefServerKey", "");
            if (!TextUtils.isEmpty(serverKey)) {
                urlString += "&sk=" + serverKey;
            }

            // Add extra parameters
            if (extraParams != null) {
                // Spaces are replaced by %20 so the value can sit in the query string.
                urlString += "&c=" + (extraParams.replace(" ", "%20"));
            }

            urlString += "&locale=" + Locale.getDefault().toString();

            url = new URL(urlString);

            // The handler gets all four preference files and writes into them while parsing.
            PrefsXmlHandler myXMLHandler = new PrefsXmlHandler(tempPrefs, userPrefs, servicePrefs, appPrefs);
            xr.setContentHandler(myXMLHandler);

            // Any exception thrown here, including one raised by the handler while parsing a
            // number, reaches the catch below.
            xr.parse(new InputSource(url.openStream()));

        } catch (Exception e) {
            e.printStackTrace();
            // Failure result; onPostExecute then skips the listener.
            return true;
        }

        return false;

    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        return fetchConfig();
    }

    @Override
    protected void onPostExecute(Boolean failed) {
        super.onPostExecute(failed);
        // The listener runs only for a false result, because true means the fetch failed.
        if (listener != null && failed != null) {
            if (failed) {
                return;
            }

            listener.onComplete();

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    interface OnCompleteListener {
        @SuppressWarnings("UnusedDeclaration")
        void onComplete();
    }
}
