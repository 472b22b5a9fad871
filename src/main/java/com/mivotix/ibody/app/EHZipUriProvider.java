package com.mivotix.ibody.app;

import com.android.vending.expansion.zipfile.APEZProvider;

/**
 * Content provider serving files from the APK expansion zip file.
 */
public class EHZipUriProvider extends APEZProvider {
    @Override
    public int getMainFileVersion() {
        // Read on every call, so Global.expMainFileNumber must be set before content is requested.
        return Global.expMainFileNumber;
    }

    @Override
    public String getAuthority() {
        return "com.attrac.nordicwalking.EHZipUriProvider";
    }
}
