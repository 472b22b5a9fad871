package com.mivotix.ibody.app;

import com.mivotix.ibody.app.helpers.DataBaseHelper;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Test helper: the app started as on a device after a fresh install. The database lives under
 * DataBaseHelper's DB_PATH (/data/data/<application id>/databases/), which outlives a test, so it is
 * deleted first and the launcher copies it anew from the asset.
 */
public final class StartApp {

    /** Closes the shared connection and deletes the database file of this build. */
    public static void freshDatabase() {
        if (DataBaseHelper.db != null) DataBaseHelper.db.close();
        String path = "/data/data/" + BuildConfig.APPLICATION_ID + "/databases/" + DataBaseHelper.DB_NAME;
        for (String suffix : new String[] {"", "-journal", "-wal", "-shm"}) new File(path + suffix).delete();
    }

    /** A fresh database, no running track, then the launcher created, started and resumed: Global is set up. */
    public static MainActivity start() {
        freshDatabase();
        Global.actTrack = null;
        Global.actLocation = null;
        Global.actHF = 0;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
