package com.dranevex.sia.utils;

import org.apache.log4j.Logger;

/**
 * @ClassName: CommonLog
 * @Description: 统一日志输出
 */
public class CommonLog {

    /**
     * @param @param logger
     * @param @param ex
     * @param @param msg
     */
    public static void info(Logger logger, Exception ex, String msg) {
        logger.info(msg, ex);
    }

    /**
     * @param @param logger
     * @param @param msg
     */
    public static void info(Logger logger, String msg) {
        // Passes a null exception, so only the message is logged.
        info(logger, null, msg);
    }
    
    /**
     * @param logger
     * @param ex
     * @param msg
     */
    public static void debug(Logger logger, Exception ex, String msg) {
    	// Output appears only when the logger's level allows DEBUG.
    	logger.debug(msg, ex);
    }
    
    /**
     * @param @param logger
     * @param @param ex
     * @param @param msg
     */
    public static void error(Logger logger, Exception ex, String msg) {
        logger.error(msg, ex);
    }

    /**
     * @param @param logger
     * @param @param ex
     */
    public static void error(Logger logger, Exception ex) {
        // Only the exception is supplied; the message argument is null.
        error(logger, ex, null);

    }
}
