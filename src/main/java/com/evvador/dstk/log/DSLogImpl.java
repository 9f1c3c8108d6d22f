/*
 * Adapts a commons-logging Log to the DSLog calls. Level checks and plain messages pass straight
 * through, while overloads with arguments or an exception are folded into one newline-joined
 * string.
 */
package com.evvador.dstk.log;

import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * The DSLogImpl class forwards log messages to the underlying
 * <code>Log</code>. There is only package visibility.
 * 
 */
class DSLogImpl implements DSLog {
	/**
	 * RCS identity tag
	 */
	static final String _RCSID = "$Id: DSLogImpl.java,v 1.7 2006-10-09 07:58:45 builder Exp $";

	Log innerLog;

	/**
	 * No null check is made, so a null log fails with NullPointerException on its first use.
	 */
	DSLogImpl(Log innerLog) {
		this.innerLog = innerLog;
	}

	// Trace enabled checking
	public boolean isInfoEnabled() {
		return innerLog.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return innerLog.isWarnEnabled();
	}

	public boolean isErrorEnabled() {
		return innerLog.isErrorEnabled();
	}

	public boolean isFatalEnabled() {
		return innerLog.isFatalEnabled();
	}

	// Unconditional tracing
	public void info(String resId) {
		innerLog.info(resId);
	}

	public void info(String resId, Object[] args) {
		// For example, info("a", {1, "b"}) logs "a\n[1, b]", and null args logs "a\nnull".
		innerLog.info(resId + "\n" + Arrays.toString(args));
	}

	public void warn(String resId) {
		innerLog.warn(resId);
	}

	public void warn(String resId, Object[] args) {
		innerLog.warn(resId + "\n" + Arrays.toString(args));
	}

	public void error(String resId, Exception exc) {
		// The exception is concatenated, so only its toString text is logged, not its stack trace.
		innerLog.error(resId + "\n" + "Got excetion " + exc);
	}

	public void error(String resId, Object[] args, Exception exc) {
		innerLog.error(resId + "\n" + Arrays.toString(args) + "\n" + "Got excetion "
				+ exc);
	}

	public void fatal(String resId, Throwable exc) {
		innerLog.fatal(resId + "\n" + "Got excetion " + exc);
	}

	public void fatal(String resId, Object[] args, Exception exc) {
		innerLog.fatal(resId + "\n" + Arrays.toString(args) + "\n" + "Got excetion "
				+ exc);
	}

}
