/*
 * Static logging facade that forwards debug, info, warning, error and verbose messages to a shared
 * default logger. Every method prefixes the caller's tag so all output groups under one tag
 * family, and one flag gates every method.
 */
package app.player.util;

import logging.LogManager;
import logging.Logger2;

public class MTMVLog {

    /**
     * Joined to the caller's tag with no separator, so tag "Player" becomes
     * "MTMV[MTMVEditor]Player"; any separator must be part of the tag.
     */
    private static String TAG_PREFIX = "MTMV[MTMVEditor]";
    /**
     * When false, every method returns without calling the logger.
     */
    private static boolean enabled = true;
    private static final Logger2 logger = LogManager.defaultLogger;

    public static void logDebug(String tag, String message) {
        if (enabled) {
            String fullTag = TAG_PREFIX + tag;
            logger.debug(fullTag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (enabled) {
            String fullTag = TAG_PREFIX + tag;
            logger.info(fullTag, message);
        }
    }

    public static void logError(String tag, Throwable e) {
        if (enabled) {
            String fullTag = TAG_PREFIX + tag;
            logger.error(fullTag, null, e);
        }
    }

    public static void logError(String tag, String message) {
        if (enabled) {
            String fullTag = TAG_PREFIX + tag;
            logger.error(fullTag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (enabled) {
            String fullTag = TAG_PREFIX + tag;
            logger.warn(fullTag, message);
        }
    }

    public static void logVerbose(String tag, String message) {
        if (enabled) {
            String fullTag = TAG_PREFIX + tag;
            logger.verbose(fullTag, message);
        }
    }

}
