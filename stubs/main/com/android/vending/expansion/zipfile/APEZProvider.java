/* Stand-in for the expansion-file library's content provider (com.android.vending.expansion.zipfile, an SDK
 * extra that no repository serves): content://<authority>/<entry> opens that entry of the app's expansion
 * files, main.<getMainFileVersion()> and the newest patch file in the OBB folder. The entry is copied out
 * to the cache folder and served from there, whether it is stored or compressed. */
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class APEZProvider extends ContentProvider {

    public abstract int getMainFileVersion();

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (!getAuthority().equals(uri.getAuthority()) || path == null || path.length() < 2) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            ZipResourceFile zip = APKExpansionSupport.getAPKExpansionZipFile(getContext(), getMainFileVersion(),
                    APKExpansionSupport.newestPatchVersion(getContext()));
            if (zip == null) {
                throw new FileNotFoundException("no expansion file for " + uri);
            }
            File copy = zip.extract(path.substring(1), new File(getContext().getCacheDir(), "expansion"));
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw (FileNotFoundException) new FileNotFoundException(uri.toString()).initCause(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The provider serves files only. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
