/*
 * Wraps a log4j Logger and falls back to android.util.Log whenever no log4j logger could be
 * obtained. The static block sets up log4j once per class load, and each instance then picks a
 * named logger or the root logger. Each logging method checks logger for null on every call and
 * sends the message to one of the two back ends.
 */
package app.capture;

import android.text.TextUtils;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class Log4jLogger
{
    static {
        LogConfigurator logConfigurator = new LogConfigurator();
        try {
            // Logs go only to this file at DEBUG level. The file rolls over at 3145728 bytes (3 ×
            // 1024 × 1024) and keeps 5 backups, and every write is flushed.
            logConfigurator.setFileName("/data/local/tmp/tcg" + File.separator + "mobile_server.log");
            Level debug = Level.DEBUG;
            logConfigurator.setRootLevel(debug);
            logConfigurator.setLevel("org.apache", debug);
            logConfigurator.setFilePattern("%d %-5p [%c{4}] %m%n");
            logConfigurator.setLogCatPattern("%m%n");
            logConfigurator.setMaxFileSize(3145728L);
            logConfigurator.setMaxBackupSize(5);
            logConfigurator.setImmediateFlush(true);
            logConfigurator.setUseLogCatAppender(false);
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setInternalDebugging(false);
            logConfigurator.configure();
        } catch (Throwable t) {
            // Only sets the reset flag after configure() has failed. The error is then written to
            // the Android log, because log4j may not be usable at this point.
            logConfigurator.setResetConfiguration(true);
            Log.e("Log4j", "Log4j config error:", t);
        }
    }
    
    /**
     * An empty or null tag selects the root logger and keeps the tag "Log4j". If the lookup
     * throws, logger stays null, and every method then logs through android.util.Log with this
     * tag.
     */
    public Log4jLogger(final String tag) {
        this.tag = "Log4j";
        Logger rootLogger = null;
        try {
            if (TextUtils.isEmpty(tag)) {
                rootLogger = Logger.getRootLogger();
            } else {
                this.tag = tag;
                rootLogger = Logger.getLogger(tag);
            }
        }
        catch (Exception ex) {
            Log.e(this.tag, "init Logger", (Throwable)ex);
        }
        this.logger = rootLogger;
    }
    
    public String tag;
    public final Logger logger;
    
    public final void error(final String s) {
        if (this.logger == null) {
            Log.e(this.tag, s);
            return;
        }
        logger.error(s);
    }
    
    public final void error(final String s, final Throwable t) {
        if (this.logger == null) {
            Log.e(this.tag, s, t);
            return;
        }
        logger.error((Object)s, t);
    }
    
    public final void info(final String s) {
        if (this.logger == null) {
            Log.i(this.tag, s);
            return;
        }
        logger.info(s);
    }
    
    public final void info(final String s, final Throwable t) {
        if (this.logger == null) {
            Log.i(this.tag, s, t);
            return;
        }
        logger.info((Object)s, t);
    }
    
    public final void warn(final String s) {
        if (this.logger == null) {
            Log.w(this.tag, s);
            return;
        }
        logger.warn(s);
    }
    
    public final void warn(final String s, final Throwable t) {
        if (this.logger == null) {
            Log.w(this.tag, s, t);
            return;
        }
        logger.warn((Object)s, t);
    }
}
