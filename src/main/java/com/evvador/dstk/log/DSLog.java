package com.evvador.dstk.log;

/**
 * The DSLog interface. Used to print log messages.
 * 
 */

public interface DSLog {
	/**
	 * Log facility for system logging.
	 */
	static public final String LOG_SYSLOG = "F_SYSLOG";

	/**
	 * Prints a log message corresponding to the resource identified by
	 * <code>resId</code>.
	 * 
	 * @param resId
	 *            A resourceId identifying the message to be printed. The
	 *            resource has to be available through a localized resource
	 *            bundle.
	 */
	void info(String resId);

	/**
	 * Prints a log message corresponding to the resource identified by
	 * <code>resId</code> and the optional arguments <code>args</code>.
	 * 
	 * @param resId
	 *            A resourceId identifying the message to be printed. The
	 *            resource has to be available through a localized resource
	 *            bundle.
	 * @param args
	 *            An array with objects that will be used to formatting the
	 *            message.
	 */
	void info(String resId, Object[] args);

	/**
	 * Prints a warning message corresponding to the resource identified by
	 * <code>resId</code>.
	 * 
	 * @param resId
	 *            A resourceId identifying the message to be printed. The
	 *            resource has to be available through a localized resource
	 *            bundle.
	 */
	void warn(String resId);

	/**
	 * Prints a warning message corresponding to the resource identified by
	 * <code>resId</code> and the optional arguments <code>args</code>.
	 * 
	 * @param resId
	 *            A resourceId identifying the message to be printed. The
	 *            resource has to be available through a localized resource
	 *            bundle.
	 * @param args
	 *            An array with objects that will be used to formatting the
	 *            message.
	 */
	void warn(String resId, Object[] args);

	/**
	 * Prints an error message corresponding to the resource identified by
	 * <code>resId</code> and the exception <code>exc</code>.
	 * 
	 * @param resId
	 *            A resourceId identifying the message to be printed. The
	 *            resource has to be available through a localized resource
	 *            bundle.
	 * @param exc
	 *            An exception to be printed
	 */
	void error(String resId, Exception exc);

	/**
	 * Prints an error message corresponding to the resource identified by
	 * <code>resId</code> and the optional arguments <code>args</code> and the
	 * exception <code>exc</code>.
	 * 
	 * @param resId
	 *            A resourceId identifying the message to be printed. The
	 *            resource has to be available through a localized resource
	 *            bundle.
	 * @param args
	 *            An array with objects that will be used to formatting the
	 *            message.
	 * @param exc
	 *            An exception to be printed
	 */
	void error(String resId, Object[] args, Exception exc);

	/**
	 * Prints a fatal message corresponding to the resource identified by
	 * <code>resId</code> and the exception <code>exc</code>.
	 * 
	 * @param resId
	 *            A resourceId identifying the message to be printed. The
	 *            resource has to be available through a localized resource
	 *            bundle.
	 * @param exc
	 *            An exception to be printed
	 */
	void fatal(String resId, Throwable exc);

	/**
	 * Prints a fatal message corresponding to the resource identified by
	 * <code>resId</code> and the optional arguments <code>args</code> and the
	 * exception <code>exc</code>.
	 * 
	 * @param resId
	 *            A resourceId identifying the message to be printed. The
	 *            resource has to be available through a localized resource
	 *            bundle.
	 * @param args
	 *            An array with objects that will be used to formatting the
	 *            message.
	 * @param exc
	 *            An exception to be printed
	 */
	void fatal(String resId, Object[] args, Exception exc);

	/**
	 * Checks if this <code>DSLog</code> is enabled for logging at 'info' level.
	 * 
	 * @return true of info level is enabled
	 */
	boolean isInfoEnabled();

	/**
	 * Checks if this <code>DSLog</code> is enabled for logging at
	 * 'warning'level.
	 * 
	 * @return true of warning level is enabled.
	 */
	boolean isWarnEnabled();

	/**
	 * Checks if this <code>DSLog</code> is enabled for logging at 'error'
	 * level.
	 * 
	 * @return true of error level is enabled.
	 */
	boolean isErrorEnabled();

	/**
	 * Checks if this <code>DSLog</code> is enabled for logging at 'fatal'
	 * level.
	 * 
	 * @return true of fatal level is enabled.
	 */
	boolean isFatalEnabled();

}
