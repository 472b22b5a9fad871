/* Stand-in for the expansion-file library's finder (com.android.vending.expansion.zipfile, an SDK extra that
 * no repository serves): it finds the app's expansion files, main.<version>.<package>.obb and
 * patch.<version>.<package>.obb, zip files in the app's OBB folder. */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APKExpansionSupport {

    /** The main and patch files that are there, read as one; null when neither is there. */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        List<File> files = new ArrayList<>();
        File dir = context.getObbDir();
        for (String kind : new String[]{"main." + mainVersion, "patch." + patchVersion}) {
            File file = new File(dir, kind + "." + context.getPackageName() + ".obb");
            if (dir != null && file.isFile()) { files.add(file); }
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }

    /** The version of the newest patch file in the OBB folder, -1 when there is none. */
    static int newestPatchVersion(Context context) {
        Pattern patch = Pattern.compile("patch\\.(\\d+)\\." + Pattern.quote(context.getPackageName()) + "\\.obb");
        File dir = context.getObbDir();
        String[] names = dir == null ? null : dir.list();
        int newest = -1;
        for (String name : names == null ? new String[0] : names) {
            Matcher m = patch.matcher(name);
            if (m.matches()) { newest = Math.max(newest, Integer.parseInt(m.group(1))); }
        }
        return newest;
    }
}
