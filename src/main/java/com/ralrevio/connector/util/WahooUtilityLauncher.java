/*
 * Opens a companion app, or its store page when the app isn't installed, and reports which of the
 * two happened. Both overloads ask for the package's launch intent and treat a null intent like a
 * missing package, so one catch block covers both cases. The sensor overload first disconnects the
 * sensor, picks the package from the product type read off the device name, and attaches the
 * serialized connection parameters to the intent.
 */
package com.ralrevio.connector.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ProductType;

public class WahooUtilityLauncher {
    
    private static final Logger log = new Logger(WahooUtilityLauncher.class);

    /**
     * These are the only two outcomes, and each path sets one, so a normal return is never null.
     */
    public static enum WahooUtilityLaunchResult {
        GOOGLE_PLAY_OPENED,
        WAHOO_UTILITY_OPENED,
    }

    public static final WahooUtilityLaunchResult launch(Context context, String wahooUtilityPackage, String googlePlayURL) {
        log.i("launch");
        WahooUtilityLaunchResult retval = null;

        PackageManager pm = context.getPackageManager();
        try {
            Intent launchIntent = pm.getLaunchIntentForPackage(wahooUtilityPackage);
            // getLaunchIntentForPackage returns null instead of throwing for an unknown package,
            // so this throw sends that case into the store fallback.
            if (launchIntent == null) throw new PackageManager.NameNotFoundException();
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(launchIntent);
            retval = WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;
            log.i("launch Wahoo utility installed. Opening");
        } catch (PackageManager.NameNotFoundException e) {
            log.i("launch Wahoo utility not installed. Go to Google Play");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(googlePlayURL));
            context.startActivity(marketIntent);
            retval = WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
        }
        
        return retval;
    }
    
    public static final WahooUtilityLaunchResult launch(Context context, SensorConnection sensorConnection) {
        log.i("launch", sensorConnection);
        sensorConnection.disconnect(); // close open connections before opening wahoo utility

        String wahooUtilityPackage;
        String googlePlayURL;
        String productName = sensorConnection.getDeviceName(); // "KICKR 3346"
        // The product type picks the package: the two Magellan types use their own app, and every
        // other type uses the default one.
        ProductType productType = ProductType.fromName(productName);
        switch (productType) {
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                wahooUtilityPackage = "com.magellangps.echoutility";
                googlePlayURL = "https://play.google.com/store/apps/details?id=com.magellangps.echoutility";
                break;
            default:
                wahooUtilityPackage = "com.ralrevio.utility";
                googlePlayURL       = "https://play.google.com/store/apps/details?id=com.ralrevio.utility";
                break;
        }

        WahooUtilityLaunchResult retval = null;

        PackageManager pm = context.getPackageManager();
        try {
            Intent launchIntent = pm.getLaunchIntentForPackage(wahooUtilityPackage);
            if (launchIntent == null) throw new PackageManager.NameNotFoundException();
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The serialized connection parameters ride on the intent under the "connectionParams"
            // key.
            launchIntent.putExtra("connectionParams", sensorConnection.getConnectionParams().serialize());
            context.startActivity(launchIntent);
            retval = WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;
            log.i("launch Wahoo utility installed. Opening");
        } catch (PackageManager.NameNotFoundException e) {
            log.i("launch Wahoo utility not installed. Go to Google Play");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(googlePlayURL));
            context.startActivity(marketIntent);
            retval = WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
        }
        
        return retval;
    }
}
