/* Stand-in for the expansion-file library's reader (com.android.vending.expansion.zipfile, an SDK extra that
 * no repository serves): the main and patch expansion files read with java.util.zip as one, where an entry
 * of the patch file hides the main file's entry of the same name. */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final List<File> files;

    /** files: main first, then patch; each must be a zip file. */
    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            new ZipFile(file).close();
        }
        this.files = files;
    }

    /** A copy of the entry in dir, made once for each version of the file that holds it. */
    File extract(String name, File dir) throws IOException {
        for (int i = files.size() - 1; i >= 0; i--) {
            File file = files.get(i);
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null || entry.isDirectory()) { continue; }
                File copy = new File(new File(dir, file.getName()), name.replace('/', '_'));
                if (copy.length() != entry.getSize() || copy.lastModified() < file.lastModified()) {
                    copy.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(copy)) {
                        in.transferTo(out);
                    }
                }
                return copy;
            }
        }
        throw new FileNotFoundException(name);
    }
}
