package com.ibm.lwi.security.rolemap.file;

import com.ibm.lwi.security.exceptions.RoleMappingException;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging and message utilities for file based role mapping.
 */
public class Utils {

    /**
     * flag to print a bundle loading exception once.
     */
    private static boolean _printException = true;

    /**
     * MRI message catalog.
     */
    private static ResourceBundle _messages = null;

    /**
     * resource bundle name
     */
    private static String BUNDLE_NAME = "com.ibm.lwi.security.rolemap.file.rolemapMri"; //$NON-NLS-1$

    /**
     * Print messages to console
     */
    public static boolean printToConsole = false;

    static String LOG_CLASS = "com.ibm.lwi.security";
    public static Logger logger = Logger.getLogger(LOG_CLASS);
 
    /**
     * Retrieves a message from the resource bundle above; returns the key itself
     * when the bundle or the message is not available.
     *
     * @param key message key
     */
    public static String getMessage(String key) {
       
        String s = null;
        try {
            // The bundle is loaded on first use. A failed load leaves it null, so each later call
            // tries again.
            if (_messages == null) {
                try {
                    _messages = ResourceBundle.getBundle(BUNDLE_NAME);
                }
                catch (Exception e) {
                    if (_printException) {
                        System.err.println(e);
                        _printException = false;
                    }
                }
            }
            // getString throws MissingResourceException for an unknown key. The Throwable catch
            // below absorbs it, leaving s null.
            if (_messages != null)
                s = _messages.getString(key);
        }
        catch (Throwable e) {
            // ignore
        }
        // A missing bundle or key falls back to the key, so callers always get a non-null string
        // unless the key itself is null.
        return (s == null) ? key : s;
    }

    /**
     * MessageFormat syntax: {n} where n=0
     *
     * @param key message key
     * @param insert1 insert value 0
     *
     * @return the message with the insert data replace place holders.
     */
    public static String getMessage(String key, Object insert1) {
        Object[] values = { insert1 };
        // The returned text is used as a MessageFormat pattern. For example, "File {0} not found"
        // with "a.xml" gives "File a.xml not found", and a single quote in the text starts a
        // quoted section.
        return MessageFormat.format(getMessage(key), values);
    }

    /**
     * MessageFormat syntax: {n} where n=0 or n=1
     *
     * @param key message key
     * @param insert1 insert value 0
     * @param insert2 insert value 1
     *
     * @return the message with the insert data replace place holders.
     */
    public static String getMessage(String key, Object insert1, Object insert2) {
        Object[] values = { insert1, insert2 };
        return MessageFormat.format(getMessage(key), values);
    }

    /**
     * MessageFormat syntax: {n} where n=0 or n=1 or n=2
     *
     * @param key message key
     * @param insert1 insert value 0
     * @param insert2 insert value 1
     * @param insert3 insert value 2
     *
     * @return the message with the insert data replace place holders.
     */
    public static String getMessage(String key, Object insert1, Object insert2, Object insert3) {
        Object[] values = { insert1, insert2, insert3 };
        return MessageFormat.format(getMessage(key), values);
    }

    public static boolean log() {
        return logger.isLoggable(Level.INFO);
    }

    public static final void log(String msg, String className, String methodName) {
        if (printToConsole)
            System.err.println(msg);
        if (log())
          logger.logp(Level.INFO, className, methodName, msg);
    }
 
    public static final void logException(String msg, String className, String methodName, Throwable ex) {
          logger.logp(Level.SEVERE, className, methodName, msg, ex);
    }
 
    public static final void logError(String msg, String className, String methodName) {
        if (printToConsole)
            System.err.println(msg);
          // SEVERE is logged whatever printToConsole is, so with it set the message goes to both
          // outputs.
          logger.logp(Level.SEVERE, className, methodName, msg);
    }

    public static boolean logFine() {
        return logger.isLoggable(Level.FINE);
    }

    public static final void logFine(String msg, String className, String methodName) {
        // The console copy ignores the logger level, so FINE messages reach System.err even when
        // FINE is disabled.
        if (printToConsole)
            System.err.println(msg);
        if (logFine())
          logger.logp(Level.FINE, className, methodName, msg);
    }

    /**
     * Logs the message as an error and returns an exception carrying it.
     */
    public static RoleMappingException createRoleMappingException(String debugmsg, String className, String methodName) {
        // The message is logged when the exception is created, even if the caller never throws it.
        logError(debugmsg, className, methodName);
        return new RoleMappingException(debugmsg);
    }

}
