/*
 * Describes one firmware release listed by the server and turns the server's JSON array into a
 * sorted list of them. Each entry's text fields are trimmed, its version normalized, and its
 * download URL fixed from the server and these fields when built; the same fields give the local
 * file path under the app's data directory. Static helpers search a list for a given version or
 * for the one flagged current.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion {

    private static Logger log = new Logger(FirmwareVersion.class);

    public enum FirmwareFileType {
        BIN, WFFIRMWARE
    }

    private final String name;
    private final String directory;
    private final String vendor;
    private final String version;
    private final String comment;
    private final boolean current;
    private final boolean beta;
    /**
     * Server base plus directory/name_vendor.version without an extension, which getDownloadUrl
     * appends; directory 'fw', name 'A', vendor 'B' and version '1.2.3' give the server followed
     * by fw/A_B.1.2.3.
     */
    private final String downloadUrlBase;

    /**
     * Strings are trimmed and the version normalized before the URL base is built, so the URL uses
     * the cleaned values.
     */
    private FirmwareVersion(String name, String directory, String vendor, String version, String comment, boolean current, boolean beta) {
        this.name = name.trim();
        this.directory = directory.trim();
        this.vendor = vendor.trim();
        this.version = normalizeVersion(version);
        this.comment = comment.trim();
        this.current = current;
        this.beta = beta;

        this.downloadUrlBase = FirmwareChecker2.getFirmwareServer() + this.directory + "/" + this.name + "_" + this.vendor + "." + this.version;
    }

    public String getComment() {
        return comment;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Builds dataDir/directory/name_vendor.version plus the type's extension, then returns null
     * instead of the file when the canonical path falls outside the app's data directory, as a
     * directory of '../x' would.
     */
    public File getDownloadFile(Context context, FirmwareFileType type) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getApplicationInfo().dataDir);
        sb.append("/");
        sb.append(directory);
        sb.append("/");
        sb.append(name);
        sb.append("_");
        sb.append(vendor);
        sb.append(".");
        sb.append(version);

        switch (type) {
            case BIN:
                sb.append(".bin");
                break;
            case WFFIRMWARE:
                sb.append(".WFFirmware");
                break;

            default:
                throw new AssertionError("Unexpected enum constant " + type); // Must be a coding error
        }

        File file = new File(sb.toString());
        if (!isWithin(new File(context.getApplicationInfo().dataDir), file)) {
            log.e("getDownloadFile path outside data directory", file);
            return null;
        }
        return file;
    }

    /**
     * Compares canonical paths, which resolve '..' segments and links; the separator appended to
     * the base keeps a sibling such as '/data/app2' from matching a base of '/data/app'. An
     * IOException while resolving counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses the URL base fixed at construction, so a later server change doesn't alter it.
     */
    public String getDownloadUrl(FirmwareFileType type) {
        switch (type) {
            case BIN:
                return downloadUrlBase + ".bin";
            case WFFIRMWARE:
                return downloadUrlBase + ".WFFirmware";

            default:
                throw new AssertionError("Unexpected enum constant " + type); // Must be a coding error
        }
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    private static String normalizeVersion(String version) {
        String normalizedVersion = version;

        String tokens[] = version.split("\\."); //unescaped . matches any character

        if (tokens.length == 4) {
            normalizedVersion = tokens[1] + "." + tokens[2] + "." + tokens[3];
        }

        return normalizedVersion;
    }

    public boolean isBetaVersion() {
        return beta;
    }

    public boolean isCurrentVersion() {
        return current;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FirmwareVersion [mName=");
        builder.append(name);
        builder.append(", mDirectory=");
        builder.append(directory);
        builder.append(", mVendor=");
        builder.append(vendor);
        builder.append(", mVersion=");
        builder.append(version);
        builder.append(", mComment=");
        builder.append(comment);
        builder.append(", mIsCurrentVersion=");
        builder.append(current);
        builder.append(", mIsBetaVersion=");
        builder.append(beta);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns the first entry flagged current in iteration order, or null; on a list from fromJson
     * that is the lowest version string among the flagged entries.
     */
    public static FirmwareVersion findRecommendedVersion(Collection<FirmwareVersion> versions) {
        FirmwareVersion firmwareVersion = null;

        for(FirmwareVersion version : versions) {
            if (version.isCurrentVersion()) {
                firmwareVersion = version;
                break;
            }
        }

        return firmwareVersion;
    }

    public static List<FirmwareVersion> fromJson(String json) {
        // A comma followed only by whitespace before a closing brace or bracket is dropped so the
        // JSON parser accepts the text, turning '1, }' into '1}'.
        json = json.replaceAll(",\\s*?\\}", "\\}"); // Remove trailing commas
        json = json.replaceAll(",\\s*?\\]", "\\]"); // Remove trailing commas

        try {
            JSONArray rootArray = new JSONArray(json);
            List<FirmwareVersion> versions = new ArrayList<FirmwareVersion>();

            for (int index = 0; index < rootArray.length(); index++) {
                // A malformed element, or one missing any of the five string fields, is logged and
                // skipped while the rest of the list is kept.
                try {
                    JSONObject jsonObject = rootArray.getJSONObject(index);

                    String name = jsonObject.getString("firmware_name");
                    String directory = jsonObject.getString("firmware_directory");
                    String vendor = jsonObject.getString("firmware_vendor");
                    String version = jsonObject.getString("firmware_version");
                    String comment = jsonObject.getString("firmware_comment");
                    // The two flags are optional and default to false.
                    boolean current = jsonObject.has("firmware_current_version") ? jsonObject.getBoolean("firmware_current_version") : false;
                    boolean beta = jsonObject.has("firmware_beta_version") ? jsonObject.getBoolean("firmware_beta_version") : false;

                    versions.add(new FirmwareVersion(name, directory, vendor, version, comment, current, beta));
                } catch (JSONException e) {
                    log.e("fromJson failed to parse JSON element", e.getMessage());
                    e.printStackTrace();
                }
            }

            // Ordering is plain string comparison, so '1.10.0' sorts before '1.9.0'; searches that
            // take the first match depend on this order.
            Collections.sort(versions, new Comparator<FirmwareVersion>() {
                @Override
                public int compare(FirmwareVersion lhs, FirmwareVersion rhs) {
                    // Sort by version string
                    return lhs.getVersion().compareTo(rhs.getVersion());
                }
            });

            return versions;

        } catch (JSONException e) {
            // Only a response that isn't a JSON array at all yields null, which callers treat as a
            // parse failure.
            log.e("fromJson failed to parse JSON array", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exact string match against the normalized stored version, returning the first match or null.
     */
    public static FirmwareVersion findVersion(String firmwareVersionNumber, Collection<FirmwareVersion> versions) {
        FirmwareVersion firmwareVersion = null;

        for(FirmwareVersion version : versions) {
            if (version.getVersion().equals(firmwareVersionNumber)) {
                firmwareVersion = version;
                break;
            }
        }

        return firmwareVersion;
    }

}
