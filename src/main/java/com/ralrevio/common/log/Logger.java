package com.ralrevio.common.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Logging wrapper around android.util.Log.
 * <p>
 * Each Logger has a tag identifying the source of its output. Messages may optionally include the
 * current thread ID and a per-instance prefix. By default only messages of level Log.WARN and
 * above are output; this can be changed by calling setLogLevel().
 * <p>
 * Output may also be kept in an in-memory cache, see startCaching() and stopCaching().
 */
public class Logger {

    /**
     * Matches Log.WARN in android.util.Log, so by default only w() and e() output anything.
     */
    private static int logLevel = 5;

    private static boolean showThreadId = true;

    /**
     * A value of zero or below means caching is off, and addToCache() stores nothing.
     */
    private static int cacheLimit = 0;

    /**
     * This list is replaced, not trimmed, on each purge. Callers get a copy from getCache() rather
     * than this reference.
     */
    private static List<CacheEntry> cache = new ArrayList<CacheEntry>();

    /**
     * Get the current log level
     *
     * @return the current log level
     */
    public static synchronized int getLogLevel() {
        return logLevel;
    }

    /**
     * Set the log level. Messages below this level are not output.
     *
     * @param logLevel
     *            the new log level
     */
    public static synchronized void setLogLevel(int logLevel) {
        Logger.logLevel = logLevel;
    }

    /**
     * Show the thread ID.
     * 
     * @param showThreadId
     *            A boolean value indicating if the thread ID should be shown.
     */
    public static synchronized void showThreadId(boolean showThreadId) {
        Logger.showThreadId = showThreadId;
    }

    /**
     * The log tag. This is the string that will be displayed in the log to identify the source of
     * Logger output.
     */
    private final String tag;

    /**
     * @return The log tag used to identify the logger output.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Create a Logger using the provided string as the identifier. Spaces in the identifier are
     * replaced by dashes.
     * 
     * @param id
     *            A log ID to identify the logger instance output
     */
    public Logger(String id) {
        // replaceAll() takes a regex, but " " matches only a literal space; tabs and other
        // whitespace are kept. A null id throws NullPointerException.
        this.tag = id.replaceAll(" ", "-");
    }

    /**
     * Create a Logger using the name of the calling class as the identifier.
     * 
     * @param aClass
     *            The class using Logger
     * 
     * @deprecated use Logger(String)
     */
    @Deprecated
    public Logger(Class<?> aClass) {
        this.tag = aClass.getSimpleName();
    }

    /**
     * Builds the message to be sent to android.util.Log
     * 
     * @param prefix
     *            the optional prefix, may be null
     * @param args
     *            the values to log, joined by spaces
     * @return The formatted message
     */
    private static String buildMessage(String prefix, Object... args) {
        StringBuilder result = new StringBuilder();

        // Example: thread 12, prefix "A", args ("x", null) gives "[12] [A] x null", because
        // String.valueOf turns null into "null".
        if (showThreadId) {
            result.append("[");
            result.append(Thread.currentThread().getId());
            result.append("] ");
        }

        if (prefix != null) {
            result.append("[");
            result.append(prefix);
            result.append("] ");
        }

        for (Object object : args) {
            result.append(String.valueOf(object));
            result.append(" ");
        }

        // trim() drops the trailing separator. It also strips any leading or trailing whitespace
        // of the first and last argument.
        return result.toString().trim();
    }

    /**
     * Logs a message at error level if the log level allows it.
     * 
     * @param args
     *            the values to log, joined by spaces
     */
    public void e(Object... args) {
        // The level is compared with >= semantics: a message goes out when its level is at or
        // above logLevel.
        if (logLevel <= Log.ERROR) {
            final String msg = buildMessage(prefix, args);
            Log.e(tag, msg);
            addToCache(Log.ERROR, tag, msg);
        }
    }

    /**
     * Logs a message at warning level if the log level allows it.
     * 
     * @param args
     *            the values to log, joined by spaces
     */
    public void w(Object... args) {
        if (logLevel <= Log.WARN) {
            final String msg = buildMessage(prefix, args);
            Log.w(tag, msg);
            addToCache(Log.WARN, tag, msg);
        }
    }

    /**
     * Logs a message at info level if the log level allows it.
     * 
     * @param args
     *            the values to log, joined by spaces
     */
    public void i(Object... args) {
        if (logLevel <= Log.INFO) {
            final String msg = buildMessage(prefix, args);
            Log.i(tag, msg);
            addToCache(Log.INFO, tag, msg);
        }
    }

    /**
     * Logs a message at debug level if the log level allows it.
     * 
     * @param args
     *            the values to log, joined by spaces
     */
    public void d(Object... args) {
        if (logLevel <= Log.DEBUG) {
            final String msg = buildMessage(prefix, args);
            Log.d(tag, msg);
            addToCache(Log.DEBUG, tag, msg);
        }
    }

    /**
     * Logs a message at verbose level if the log level allows it.
     * 
     * @param args
     *            the values to log, joined by spaces
     */
    public void v(Object... args) {
        if (logLevel <= Log.VERBOSE) {
            final String msg = buildMessage(prefix, args);
            Log.v(tag, msg);
            addToCache(Log.VERBOSE, tag, msg);
        }
    }

    /**
     * Logs at verbose when the flag is set, otherwise at error, so the message is still output
     * under the default level.
     */
    public void ve(boolean verbose, Object... args) {
        if (verbose)
            v(args);
        else
            e(args);
    }

    public void de(boolean verbose, Object... args) {
        if (verbose)
            d(args);
        else
            e(args);
    }

    public void ie(boolean verbose, Object... args) {
        if (verbose)
            i(args);
        else
            e(args);
    }

    /**
     * Returns a snapshot; later logging does not change the returned list.
     */
    public static synchronized List<CacheEntry> getCache() {
        return new ArrayList<CacheEntry>(cache);
    }

    public static class CacheEntry {
        private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS",
                Locale.getDefault());

        private final int level;
        private final long time;
        private final String tag;
        private final String msg;

        public CacheEntry(int level, String tag, String msg) {
            this.level = level;
            this.time = System.currentTimeMillis();
            this.tag = tag;
            this.msg = msg;
        }

        public int getLevel() {
            return level;
        }

        public long getTime() {
            return time;
        }

        public String getTag() {
            return tag;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            // One CSV row per entry with every field quoted, e.g. "12:03:04:005","6","Tag","msg"
            // and a newline.
            return "\"" + timeFormat.format(new Date(time)) + "\",\"" + level + "\",\"" + tag
                    + "\",\"" + msg + "\"\n";
        }
    }

    /**
     * Size is checked before adding, so the list can reach cacheLimit + 1 before a purge. Example:
     * startCaching(100) sets the limit to 120; at 121 entries the next call drops (int)(121 * 0.2)
     * = 24, leaving 97, then adds one for 98.
     */
    private static synchronized void addToCache(int pLevel, String tag, String msg) {
        if (cacheLimit > 0) {
            // Drop the oldest 20% once the limit is exceeded
            if (cache.size() > cacheLimit) {
                // The cast truncates, so nothing is dropped while the size is below 5.
                int purgeCount = (int) (cache.size() * 0.2);
                // The sublist is copied into a new list so the old backing list is not kept alive
                // through a view.
                cache = new ArrayList<CacheEntry>(cache.subList(purgeCount, cache.size()));
                Log.i(Logger.class.getSimpleName(), "PURGING CACHE " + purgeCount + " "
                        + cache.size());
            }
            cache.add(new CacheEntry(pLevel, tag, msg));
        }
    }

    /**
     * Per-instance; null means no "[prefix]" block in the message.
     */
    private String prefix;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public static synchronized void startCaching(int maxSize) {
        Log.i(Logger.class.getSimpleName(), "START CACHING " + maxSize);
        // The limit is 20% above maxSize so a purge brings the size back near maxSize, e.g. 100
        // gives 120. A maxSize of 0 or less leaves caching off. Existing entries are kept.
        cacheLimit = (int) (maxSize * 1.2);
    }

    public static synchronized void stopCaching() {
        Log.i(Logger.class.getSimpleName(), "STOP CACHING");
        cacheLimit = 0;
        // Cached entries are discarded as well as caching being turned off.
        cache.clear();
    }

}
