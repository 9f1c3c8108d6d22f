package com.evvador.dstk.log;

import com.evvador.dstk.tools.DSManifest;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.OptionConverter;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * It is a static factory used to create <code>DSLog</code> objects. It
 * prevents all classes to be exposed to the logging framework used.
 * 
 */
public class DSLogFactory {
	/**
	 * RCS identity tag
	 */
	static final String _RCSID = "$Id: DSLogFactory.java,v 1.9 2006-10-09 07:58:45 builder Exp $";

	/**
	 * Default trace file name for Microsoft Windows
	 */
	private static final String TRC_FILE_DEF_WIN = "c:\\dstk-$PID.trc";

	/**
	 * Default trace file name for UNIX-like systems
	 */
	private static final String TRC_FILE_DEF_UNIX = "/tmp/dstk-$PID.trc";

	/*
	 * Initialize log4j without configuration and discard everything
	 */
	static {
		// Until initLog4J runs, everything below FATAL is dropped and the rest goes to a null
		// appender. This keeps log4j quiet instead of complaining about missing configuration.
		Properties log4jconf = new Properties();
		log4jconf.put("log4j.rootCategory", "FATAL, NULLLOG");
		log4jconf.put("log4j.appender.NULLLOG",
				"org.apache.log4j.varia.NullAppender");
		PropertyConfigurator.configure(log4jconf);
	}

	private DSLogFactory() {
	}

	/**
	 * Creates a new <code>DSTrc</code> object for tracing the class
	 * <code>loggedClass</code>.
	 * 
	 * @param facility
	 *            the facility prefixed to the logger name.
	 * @param loggedClass
	 *            the java <code>Class</code> representing the class for which
	 *            the tracing capabilities are requested.
	 * @return a newly created <code>DSTrc</code>.
	 */
	public static DSTrc getTrc(String facility, Class loggedClass) {
		// Logger names are the facility, a dot, then the class name, so levels can be set per
		// facility prefix in the log4j configuration.
		String loggedClassName = loggedClass.getName();
		loggedClassName = facility + "." + loggedClassName;
		return new DSTrcImpl(LogFactory.getLog(loggedClassName));
	}

	public static DSLog getLog(Class loggedClass) {
		String loggedClassName = loggedClass.getName();
		// Log final token only
		int dotPosition = loggedClassName.lastIndexOf('.');
		// lastIndexOf keeps the leading dot. For example, "a.b.Foo" becomes "F_SYSLOG.Foo".
		loggedClassName = DSLog.LOG_SYSLOG
				+ loggedClassName.substring(dotPosition);
		return new DSLogImpl(LogFactory.getLog(loggedClassName));

	}

	/**
	 * Initializes the Log4J logging subsystem for DSTK. It accepts some various
	 * parameters which depends in what content will be output, to which files
	 * and their respective sizes.
	 * 
	 * @param maxTraceFileSize
	 *            the maximum desired size of the log files
	 * @param numTraceFiles
	 *            the maximum number of log files
	 * @param traceFileName
	 *            the trace file name
	 * @param traceLevel
	 *            the trace level
	 * @param traceFlush
	 *            make flush at every write to the disk
	 * @param vmId
	 *            the id used in the default trace file name
	 */
	public static void initLog4J(String maxTraceFileSize, String numTraceFiles,
			String traceFileName, String traceLevel, boolean traceFlush,
			Long vmId) {
		String traceFile = null;
		String errorString = null;
		File providedTraceFile = new File(traceFileName);
		// Checks that the configured file can be created by creating and then deleting it. An
		// IOException, for example from a missing parent directory, switches to the default file.
		if (!providedTraceFile.exists()) {
			try {
				providedTraceFile.createNewFile();
				providedTraceFile.delete();
				traceFile = traceFileName;
			} catch (IOException e) {
				traceFile = getDefaultTrcFile(vmId);
				errorString = e.getMessage();
			}
		} else {
			traceFile = traceFileName;
		}

		// May be null, in which case the banner shows "DEV".
		String fullVersion = DSManifest.getImplementationVersion();

		Properties log4jconf = new Properties();
		log4jconf.put("log4j.rootCategory", getTraceLevel(traceLevel)
				+ ", LOGFILE");

		log4jconf.put("log4j.appender.STDOUT",
				"org.apache.log4j.ConsoleAppender");
		// BufferedIO is the inverse of traceFlush: flushing on every write means no buffering.
		log4jconf.put("log4j.appender.LOGFILE.BufferedIO", Boolean
				.toString(!traceFlush));

		// A rolling appender is used only when both the size and the count parse to positive
		// values. Otherwise a single file keeps growing.
		if (OptionConverter.toFileSize(maxTraceFileSize, 0L) > 0L
				&& OptionConverter.toInt(numTraceFiles, 0) > 0) {
			log4jconf.put("log4j.appender.LOGFILE",
					"org.apache.log4j.RollingFileAppender");
			log4jconf.put("log4j.appender.LOGFILE.MaxFileSize", maxTraceFileSize);
			log4jconf.put("log4j.appender.LOGFILE.MaxBackupIndex", numTraceFiles);
		} else {
			log4jconf.put("log4j.appender.LOGFILE",
					"org.apache.log4j.FileAppender");
		}

		log4jconf.put("log4j.appender.LOGFILE.File", traceFile);
		log4jconf.put("log4j.appender.LOGFILE.Append", "true");
		log4jconf.put("log4j.appender.LOGFILE.layout",
				"org.apache.log4j.PatternLayout");
		log4jconf
				.put(
						"log4j.appender.LOGFILE.layout.ConversionPattern",
						"[%d{yyMMdd-HHmmss.SSS}] %t %-5p %-80m |%c %n");

		// Discards the null-appender setup from the static block before the new configuration is
		// applied.
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(log4jconf);
		DSTrc trc = new DSTrcImpl(LogFactory.getLog("F_DSCONFIG"
				+ "." + DSLogFactory.class.getName()));
		if (trc.isInfoEnabled()) {
			trc.info("=========[DSTK "
					+ (fullVersion == null ? "DEV" : fullVersion) + " STARTED]=========");
		}
		// The fallback error can only be reported now, once a log file is configured.
		if (errorString != null) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to use configured trace file: \n"
						+ errorString + "\nUsing defaults.");
			}
		}

	}

	protected static String getTraceLevel(String traceLevel) {
		String ret = "ERROR";
		// Comma-separated values; the highest number wins and non-numeric entries are skipped. For
		// example, "-3,2,x" gives 2, which is DEBUG. With no numbers at all the level stays -99,
		// which gives FATAL.
		String[] elems = traceLevel.split(",");
		int level = -99;
		for (int i = 0; i < elems.length; i++) {
			try {
				level = Math.max(level, Integer.parseInt(elems[i]));
			} catch (NumberFormatException nfe) {
				// not a number
			}
		}
		if (level <= -4)
			ret = "FATAL";
		else if (level == -3)
			ret = "ERROR";
		else if (level == -2)
			ret = "WARN";
		else if (level > -2 && level <= 0)
			ret = "INFO";
		else if (level > 0 && level <= 3)
			ret = "DEBUG";
		else if (level > 3 && level <= 4)
			ret = "TRACE";
		else if (level > 4)
			ret = "ALL";
		return ret;
	}

	private static String getDefaultTrcFile(Long vmId) {
		String ret = null;
		// The match is case-insensitive on os.name.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
			ret = TRC_FILE_DEF_WIN;
		} else {
			ret = TRC_FILE_DEF_UNIX;
		}
		// $PID becomes vmId. $TID would become the thread name, though neither default contains
		// it.
		ret = ret.replaceAll("\\$PID", vmId.toString());
		ret = ret.replaceAll("\\$TID", Thread.currentThread().getName());
		return ret;
	}

}
