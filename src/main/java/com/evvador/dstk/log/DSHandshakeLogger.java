package com.evvador.dstk.log;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.codec.Base32;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class may be used to store information about peers during SSL handshake
 * 
 */
public abstract class DSHandshakeLogger {
	static private DSTrc trc = DSLogFactory.getTrc("F_CDB",
			DSHandshakeLogger.class);

	/**
	 * The file the Log File object writes to
	 */
	private File logFile = null;

	/**
	 * The Directory Home to where store the received X509 files
	 */
	protected File peerDir = null;

	/**
	 * Flag to determine if the files received during SSL Handshake may be
	 * stored
	 */
	private boolean peerStoreEnabled = false;

	/**
	 * Flag to determine if SSL Logs are enabled.
	 */
	private boolean peerLogEnabled = false;

	public abstract void log(String host, Object[] chain, int anchorFound,
			int hostnameFound, String CRL);

	/**
	 * A null or empty argument leaves that feature disabled. Problems are only warned about, never
	 * thrown, so callers must check isPeerStoreEnabled and isPeerLogEnabled.
	 */
	protected void init(String sslLogFileName, String sslLogDirName) {
		// Settings from an earlier init are dropped first, so a removed name turns its feature off.
		peerDir = null;
		logFile = null;
		peerStoreEnabled = false;
		peerLogEnabled = false;
		if (sslLogDirName != null && sslLogDirName.length() > 0) {
			// Configure the directory to Store Peer Certificates
			peerDir = new File(sslLogDirName);
			// An existing plain file with the directory's name disables peer storing.
			if (peerDir.exists() && peerDir.isFile()) {
				if (trc.isWarnEnabled()) {
					trc
							.warn("Unable to initialize SSL X509Certificate Peer directory("
									+ peerDir.getAbsolutePath()
									+ ") "
									+ "\nit exists and is a file"
									);
				}
			} else if (peerDir.exists() || peerDir.mkdirs() == true) {
				// Enabled when the directory already exists or mkdirs creates it together with any
				// missing parents.
				peerStoreEnabled = true;
			} else {
				if (trc.isWarnEnabled()) {
					trc
							.warn("Unable to initialize SSL X509Certificate Peer directory("
									+ peerDir.getAbsolutePath()
									+ ") "
									+ "\nDirectory creation failed."
									);
				}
			}
		}

		if (sslLogFileName != null && sslLogFileName.length() > 0) {
			logFile = new File(sslLogFileName);
			if (logFile.exists() && logFile.isDirectory()) {
				if (trc.isWarnEnabled()) {
					trc
							.warn("Unable to initialize SSL X509Certificate Peer Logfile ("
									+ logFile.getAbsolutePath()
									+ "): "
									+ "\nit exists and is a directory"
									);
				}
			} else {
				try {
					// An existing log file is kept and appended to, never truncated.
					if (logFile.exists() == true
							|| logFile.createNewFile() == true) {
						peerLogEnabled = true;
					} else {
						if (trc.isWarnEnabled()) {
							trc
									.warn("Unable to initialize SSL X509Certificate Peer directory("
											+ logFile.getAbsolutePath()
											+ ") "
											+ "\nFile creation fails."
											);
						}
					}
				} catch (IOException e) {
					if (trc.isWarnEnabled()) {
						trc
								.warn("Unable to initialize SSL X509Certificate Peer directory("
										+ logFile.getAbsolutePath()
										+ ") "
										+ "\n"
										+ e.getMessage()
										);
					}
				}
			}
		}

	}

	public boolean isPeerStoreEnabled() {
		return peerStoreEnabled;
	}

	public boolean isPeerLogEnabled() {
		return peerLogEnabled;
	}

	public File getLogFile() {
		return logFile;
	}

	public File getPeerDir() {
		return peerDir;
	}

	/**
	 * Append a message to the log file
	 * @param logLine
	 */
	public synchronized void appendLogLine(String logLine) throws IOException{
		 if (isPeerLogEnabled()) {
			 // The file is opened in append mode and closed for every line. synchronized keeps
			 // lines from concurrent handshakes on this object from interleaving.
			 FileWriter fw = new FileWriter(logFile, true);
			 try {
				 fw.write(logLine);
				 fw.write(DSConfig.NEWLINE);
			 } finally {
				 fw.close();
			 }
		 }
	}

	protected String getFileNameFromBytes(byte[] b){
		// Base32 '=' padding is cut off before the extension is added. For example, "ABCD===="
		// becomes "ABCD" plus the extension.
		String hash = new String(Base32.encode(b));
		// remove filler
		int index = hash.indexOf((int) '=');
		if (index > 0) {
			return hash.substring(0, index) + getFileExtension();
		} else {
			return hash + getFileExtension();
		}
	}
	
	public abstract String getFileExtension();
	
}
