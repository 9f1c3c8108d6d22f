package com.evvador.dstk.tools.certedit;

import com.evvador.dstk.DSCertStoreIOException;
import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateNotFoundException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSErrorDescription;
import com.evvador.dstk.DSException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.codec.Base16;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.ssh.DSSshPublicKey;
import com.evvador.dstk.ssh.OSshManager;
import com.evvador.dstk.ssh.OsshEntry;
import com.evvador.dstk.ssh.SSHPublicKeyParser;
import com.evvador.dstk.tools.DSAbstractCommand;

import iaik.x509.X509Certificate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.DecoderException;

/**
 * CerteditCommand:
 * It emulates the behavior of the 'certedit' command line tool performing the following functions:
 * 
 * E, EXPORT KEYIDX FILENAME DB		: Export an openSSH entry into a file.
 * 									  When using this command the file 
 * 									  type cannot be choosen. The original
 * 									  openSSH file is exported.
 * 									  <DB> could be PKHOST or PKUSR
 * FINGERPRINT INDEX DB				: Print out the fingerprint of a key from the DB 
 * BE, BULK_EXPORT DIRNAME DB		: Export the DB to the files of an openSSH 
 * 									  directory.
 * BI, BULK_IMPORT DIRECTORY FORMAT DB	
 * 									: Imports all the openSSH keys that are in 
 * 									  the FILE format in the directory
 * D, DUMP							: Prints out a public key from a DB
 * I, IMPORT FILENAME FORMAT DB		: Imports a set of openSSH keys that are in
 * 									  the FILE format
 * L, LIST DB						: List all the public keys of the passed DB  
 * R, REMOVE HANDLE DB				: Remove the key associated to the indicated 
 * 									  HANDLE
 * 
 */
public class CerteditCommand extends DSAbstractCommand {
	
	private static final String PKUSR_DIRECTORY = "pkusr";
	
	private static final String PKHOST_DIRECTORY = "pkhost";

	private static final String USER_DIRECTORY = "usr";

	private static final String CA_DIRECTORY = "ca";
	
	private static final int OPENSSH_FILE_FORMAT = 10;
	
	private static final String OPENSSH_FILE_FORMAT_ALT_NAME = "openssh";
	
	private static final int SSH_FILE_FORMAT = 11;
	
	private static final String SSH_FILE_FORMAT_ALT_NAME = "ssh";
	
	
	private File cdb = null;
	
	private File cdbcrl = null;
	
	private File cdbusr = null;
	
	private File cdbrev = null;
	
	private File pkhost = null;
	
	private File pkusr = null;
	
	private DSConfig config = DSConfig.getInstance();
	
	private DSTrc trc = DSLogFactory.getTrc("F_CDB", CerteditCommand.class);

	
	/**
	 * Runs the external certedit tool and collects its standard output and error on this thread.
	 */
	class CerteditExec extends Thread {
		
		InputStream is;
		InputStream es;
		
		Process proc;
		
		StringBuffer sbInput;
		
		StringBuffer sbError;
		
		CerteditExec(String args) throws IOException {
			sbInput = new StringBuffer();
			sbError = new StringBuffer();
			
			proc = Runtime.getRuntime().exec("certedit " + args);
			
			is = proc.getInputStream();
			es = proc.getErrorStream();
			
			// Reading starts inside the constructor, so the child's output is drained while it
			// runs rather than after waitFor.
			this.start();
		}
		
		private CerteditExec(String[] args) throws IOException {
			sbInput = new StringBuffer();
			sbError = new StringBuffer();
			
			// The array form of exec passes each argument unsplit, so a temporary path containing
			// spaces reaches certedit as one argument. The String constructor above is split on
			// whitespace instead.
			String[] cmd = new String[args.length + 1];
			cmd[0] = "certedit";
			System.arraycopy(args, 0, cmd, 1, args.length);
			proc = Runtime.getRuntime().exec(cmd);
			
			is = proc.getInputStream();
			es = proc.getErrorStream();
			
			this.start();
		}
		
		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);

				InputStreamReader esr = new InputStreamReader(es);
				BufferedReader brError = new BufferedReader(esr);
				
				String lineInput = null;
				String lineError = null;
				// Because of the short-circuit ||, the error stream is read only once standard
				// output has reached end of stream. Until then lineError keeps its initial null.
				// The loop ends only when both streams return null.
				while((null != (lineInput = br.readLine())) || (null != (lineError = brError.readLine()))) {
					if (lineInput != null) {
						sbInput.append(lineInput);
						sbInput.append('\n');
					}
					if (lineError != null) {
						sbError.append(lineError);
						sbError.append('\n');
					}
				}
				
				this.close();
				return;
			} catch (IOException ioe) {
				// An I/O failure while reading is appended to the error buffer instead of being
				// thrown, so callers see it through getErrorStream.
				sbError.append(ioe.getMessage());
			}
		}
		
		public StringBuffer getInputStream() {
			return sbInput;
		}
		
		public StringBuffer getErrorStream() {
			return sbError;			
		}
		
		public String toString() {
			StringBuffer out = new StringBuffer();
			
			out.append("---- OUTPUT ----\n");
			out.append(sbInput);
			out.append('\n');
			
			out.append("---- ERROR ----\n");
			out.append(sbError);
			out.append('\n');
			
			return out.toString();
		}
		
		public void close() throws IOException {
			if (proc == null) return;
			
			if (proc.getInputStream() != null)
				proc.getInputStream().close();

			if (proc.getOutputStream() != null)
				proc.getOutputStream().close();

			if (proc.getErrorStream() != null)
				proc.getErrorStream().close();
		}
		
		/**
		 * The reader thread is joined before the process exit code is taken, so both buffers hold
		 * the complete output when the caller inspects them.
		 */
		public int waitFor() throws InterruptedException {
			this.join();
			proc.waitFor();
			return proc.exitValue();
		}
	}
	
	public CerteditCommand() {
		super((Reader) null, (PrintWriter) null, (PrintWriter) null);
		initInstance();
	}
	
	/**
	 * @param strIn
	 * @param strOut
	 * @param strErr
	 */
	public CerteditCommand(StringReader strIn, StringWriter strOut,
			StringWriter strErr) {
		super(strIn, strOut, strErr);
		initInstance();
	}
	
	private void initInstance() {
		// The CDB root comes from configuration, and every subdirectory is built from its absolute
		// path.
		String cdbName = config.getProperty("CDB", "CDBName");
		
		cdb = new File(cdbName);
		cdbcrl = new File(cdb.getAbsolutePath() + "/crl");
		cdbusr = new File(cdb.getAbsolutePath() + "/usr");
		cdbrev = new File(cdb.getAbsolutePath() + "/rev");

		pkhost = new File(cdb.getAbsolutePath() + "/" + PKHOST_DIRECTORY);
		pkusr = new File(cdb.getAbsolutePath() + "/" + PKUSR_DIRECTORY);
	}
	

	/**
	 * A default instance is built only to create the repository directory tree.
	 */
	public static void createDirs() throws DSCertStoreNotSupportedException {
		CerteditCommand cc = new CerteditCommand();
		cc.init();
	}
	
	/**
	 * This is a shortcut for {@link CerteditCommand#IMPORT(String, String, String)}
	 * It imports openSSH entry from the arg file into the DB (pkhost or pkusr).
	 * 
	 * @param fileName (file name of the openSSH file)
	 * @param typeFormat (the file format)
	 * @param db (could be PKUSR or PKHOST)
	 * @throws Exception
	 */
	public void I(String fileName, String typeFormat, String db) throws Exception {
		IMPORT(fileName, typeFormat, db);
	}
	
	/**
	 * Imports an openSSH entry from the arg file into the DB (pkhost or pkusr).
	 * If the file is in OPENSSH format all of its entries are imported,
	 * otherwise only the single SSH public key will be imported.
	 * 
	 * @param fileName (file name of the openSSH file)
	 * @param typeFormat (the file format)
	 * @param db (could be "PKUSR" or "PKHOST")
	 * @throws Exception
	 */
	public void IMPORT(String fileName, String typeFormat, String db) throws Exception {
		init();
		
		int format = -1;
		
		if (OPENSSH_FILE_FORMAT_ALT_NAME.equalsIgnoreCase(typeFormat))
			format = OPENSSH_FILE_FORMAT;
		else if (SSH_FILE_FORMAT_ALT_NAME.equalsIgnoreCase(typeFormat))
			format = SSH_FILE_FORMAT;
		else
			format = getIntValue(typeFormat);
		
		OSshManager outputFile = null;
		String dbValue = null;
		// The format is given as "openssh", "ssh" or its numeric code, 10 or 11. Anything else is
		// rejected.
		switch (format) {
			case OPENSSH_FILE_FORMAT:
					OSshManager inputFile = getOsshManager(fileName, true, false);
					
					dbValue = getDbValue(db);
					outputFile = getOsshManagerForDb(dbValue);
					
					// An input file with no entries is rejected before anything is imported or
					// saved.
					if (inputFile.getEntries().size() == 0)
						throw new DSCertStoreIOException(null, -536608768, 5);
					
					ArrayList list = outputFile.bulkImport(inputFile, isPKHostStore(dbValue));
					outputFile.save();
					
					out.println("== IMPORT DONE to DB: ->[" + dbValue.toUpperCase() + "]<- ==");
					// Imported count = entries of the matching kind in the input minus the
					// duplicates that bulkImport returns. For example, 5 entries with 2 duplicates
					// prints 3.
					out.println("Imported entries: " + (inputFile.getSize(isPKHostStore(dbValue)) - list.size()));
					printSkippedElements(dbValue, list);

					out.flush();
				break;
				
			case SSH_FILE_FORMAT:
					// Retrieve the DB to use
					dbValue = getDbValue(db);
					boolean isPKHost = isPKHostStore(dbValue);
					
					int importedEntries = 0;
					
					// Cannot import in known_hosts from an SSH public key file
					if (!isPKHost) {
						outputFile = getOsshManagerForDb(dbValue);
						DSSshPublicKey publicKey = SSHPublicKeyParser.getPublicKey(new File(fileName));
						// The short-circuit && calls addKey only when the key is not already in
						// the store. The entry name is suffixed with the current time in
						// milliseconds, and the store is saved only when a key was added.
						if (!outputFile.containsKey(publicKey, isPKHost) && outputFile.addKey("imported-ssh-entry-" + new Long(System.currentTimeMillis()).toString(), publicKey.getAlgorithm(), publicKey.getOpenSSHKey(), isPKHost)) {
							importedEntries = 1;
							outputFile.save();
						}
						
						out.println("== IMPORT DONE to DB: ->[" + dbValue.toUpperCase() + "]<- ==");
						out.println("Imported entries: " + importedEntries);
						// A single SSH key file yields 0 or 1 imported entries, so whatever is not
						// imported counts as the one duplicate.
						out.println("Skipped entries because duplicate: " + (1 - importedEntries));
					} else {
						out.println("== IMPORT FAILED to DB: ->[" + dbValue.toUpperCase() + "]<- ==");
						out.println("Skipped because SSH Key is not in PKUSR format.");					
					}
					
					out.flush();
					
					break;
				
			default:
				throw new DSIllegalArgumentException(new IllegalArgumentException("Unknown format: " + typeFormat), -535298048, 1632);
		}
	}

	/**
	 * Shortcut for {@link CerteditCommand#BULK_IMPORT(String, String, String)}
	 * Imports all the keys that are contained in the files of the arguments directory.
	 * 
	 * @param dirName
	 * @param typeFormat
	 * @param db
	 * @throws Exception
	 */
	public void BI(String dirName, String typeFormat, String db) throws Exception {
		BULK_IMPORT(dirName, typeFormat, db);
	}


	/**
	 * Imports all the keys that are contained in the files of the arguments directory.
	 * 
	 * @param dirName
	 * @param typeFormat
	 * @param db
	 * @throws Exception
	 */
	public void BULK_IMPORT(String dirName, String typeFormat, String db) throws Exception {
		init();
		
		int format = -1;
		
		// Only the openssh format, by name or by its number, is accepted for bulk import. "ssh"
		// falls through to getIntValue and fails.
		if (OPENSSH_FILE_FORMAT_ALT_NAME.equalsIgnoreCase(typeFormat))
			format = OPENSSH_FILE_FORMAT;
		else
			format = getIntValue(typeFormat);
		
		switch (format) {
			case OPENSSH_FILE_FORMAT:
					String dbValue = getDbValue(db);
					OSshManager outputFile = getOsshManagerForDb(dbValue);
					ArrayList list = null;
					
					File dir = checkExistingDir(dirName);
					ArrayList globalList = new ArrayList();
					String[] files = dir.list();
					
					int totalElements = 0;
					
					for (int i = 0; i < files.length; i++) {
						File currentFile = new File(dir.getCanonicalPath() + "/" + files[i]);
						if (currentFile.isFile()) {
							OSshManager inputFile = getOsshManager(currentFile.getAbsolutePath(), true, false);
							// Files with no entries of the selected kind are skipped. Skipped
							// duplicates from all files are collected for a single report.
							int size = inputFile.getSize(isPKHostStore(dbValue));
							if (size > 0) {
								list = outputFile.bulkImport(inputFile, isPKHostStore(dbValue));
								totalElements += inputFile.getSize(isPKHostStore(dbValue)) - list.size();
								globalList.addAll(list);
							}
						}
					}

					// The store is saved once, after every file in the directory has been merged.
					outputFile.save();
					
					out.println("== BULK IMPORT DONE to DB: ->[" + dbValue.toUpperCase() + "]<- ==");
					out.println("Imported entries: " + totalElements);
					printSkippedElements(dbValue, globalList);
					
					out.flush();
					break;
				
			default:
				throw new DSIllegalArgumentException(new IllegalArgumentException("Unknown format: " + typeFormat), -535298048, 1632);
		}
	}

	private void printSkippedElements(String dbValue, ArrayList globalList) {
		if (globalList.size() > 0) {
			out.println("Skipped entries because duplicates:");
			Iterator entries = globalList.iterator();
			while (entries.hasNext()) {
				OsshEntry entry = (OsshEntry) entries.next();
				if (isPKHostStore(dbValue))
					if (entry.getPort() != 22)
						out.println("- [" + entry.getHostsAsString() + "]:" + entry.getPort());
					else
						out.println("- " + entry.getHostsAsString());
				else
					out.println("- " + entry.getHostsAsString());
			}
		}
	}


	/**
	 * Shortcut for {@link CerteditCommand#LIST(String)}
	 * This command lists all the public keys of the given DB.
	 * 
	 * @param db
	 * @throws Exception
	 */
	public void L(String db) throws Exception {
		LIST(db);
	}


	/**
	 * This command lists all the public keys of the given DB.
	 * 
	 * @param db
	 */
	public void LIST(String db) throws Exception {
		init();
		
		String dbValue = getDbValue(db);
		
		OSshManager outputFile = getOsshManagerForDb(dbValue);
		boolean isPKHost = isPKHostStore(dbValue);
		
		String header = DSMessages.format("DSTK0226", new Object[] {dbValue.toUpperCase(), cdb.getCanonicalPath()}, false);
		
		if (outputFile.getSize(isPKHostStore(dbValue)) != 0) {
			out.println(header);
			String tableHeader = DSMessages.getString("DSTK0227", false)
							   + '\n'
							   + "----|-----|--------------------------------------------\n";
						
			out.print(tableHeader);	
	
			Iterator mapIterator = outputFile.getEntries().iterator();
			int i = 0;
			while(mapIterator.hasNext()) {
				++i;
				Map.Entry entry = (Map.Entry) mapIterator.next();
				OsshEntry sshEntry = (OsshEntry) entry.getValue();
				
				// prefix: n  | x | 
				String line = " ";
				line += i;
				for (int j = line.length(); j < 3; j++) {
					line += " ";
				}
				line += " |     | ";
				
				line = createSubjectLine(isPKHost, sshEntry, line);
				
				out.println(line);
			}
		} else {
			out.print(header);
			out.println(DSMessages.getString("DSTK0228", false));
		}
		
		out.flush();
	}


	private String createSubjectLine(boolean isPKHost, OsshEntry sshEntry,
			String line) {
		if (isPKHost) {
			int port = sshEntry.getPort();
			if (port != 22)
				line += "[" + sshEntry.getHostsAsString() + "]:" + port;
			else
				line += sshEntry.getHostsAsString();
		}
		else
			line += sshEntry.getHostsAsString();
		return line;
	}

	
	/**
	 * Shortcut for {@link CerteditCommand#REMOVE(String, String)}
	 * Removes a public key from the given DB.
	 * 
	 * @param privateKeyId
	 * @param db
	 * @throws Exception
	 */
	public void R(String privateKeyId, String db) throws Exception {
		REMOVE(privateKeyId, db);
	}
	
	/**
	 * This command removes the public key specified by the handle from the given DB.
	 * 
	 * @param privateKeyId
	 * @param db
	 * @throws Exception
	 */
	public void REMOVE(String privateKeyId, String db) throws Exception {
		int elementId = getIntValue(privateKeyId);
		
		String dbValue = getDbValue(db);
		
		OSshManager outputFile = getOsshManagerForDb(dbValue);

		OsshEntry entry = findEntryById(elementId, outputFile, isPKHostStore(dbValue));
		
		outputFile.remove(entry.getHosts(), entry.getPort(), entry.getAlgorithm());
		outputFile.save();
		
		out.println(DSMessages.format("DSTK0229", dbValue.toUpperCase(), false));
		out.flush();
	}

	
	/**
	 * Shortcut for {@link CerteditCommand#EXPORT(String, String, String)}
	 * Exports a public key from the given DB into a file.
	 * 
	 * @param privateKeyId
	 * @param fileName
	 * @param db
	 * @throws Exception
	 */
	public void E(String privateKeyId, String fileName, String db) throws Exception {
		EXPORT(privateKeyId, fileName, db);
	}

	
	/**
	 * This command exports a public key from the given DB and saves it into the file.
	 * 
	 * @param privateKeyId
	 * @param fileName
	 * @param db
	 * @throws Exception
	 */
	public void EXPORT(String privateKeyId, String fileName, String db) throws Exception {
		int elementId = getIntValue(privateKeyId);
		
		String dbValue = getDbValue(db);
		
		OSshManager inputFile = getOsshManagerForDb(dbValue);
		
		OsshEntry entry = findEntryById(elementId, inputFile, isPKHostStore(dbValue));

		inputFile.remove(entry.getHosts(), entry.getPort(), entry.getAlgorithm());
		
		// The export target must not exist yet, so an existing file is never overwritten.
		OSshManager outputFile = getOsshManager(fileName, false, true);
		
		outputFile.addKey(entry.getHosts(), entry.getPort(), entry.getAlgorithm(), entry.getKey(), entry.isPKHost());
		outputFile.save();

		out.println(DSMessages.format("DSTK0230", dbValue.toUpperCase(), false));
		out.flush();
	}

	
	/**
	 * Shortcut for {@link CerteditCommand#BULK_EXPORT(String, String)}
	 * Exports all the public keys of the DB into a known_hosts or 
	 * authorized_keys file in the given directory.
	 * 
	 * @param dirName
	 * @param db
	 * @throws Exception
	 */
	public void BE(String dirName, String db) throws Exception {
		BULK_EXPORT(dirName, db);
	}


	/**
	 * Exports all the public keys of the DB into a known_hosts or 
	 * authorized_keys file in the given directory.
	 * 
	 * @param dirName
	 * @param db
	 * @throws Exception
	 */
	public void BULK_EXPORT(String dirName, String db)
			throws Exception {
		File dir = checkExistingDir(dirName);
		
		String dbValue = getDbValue(db);
		OSshManager inputFile = getOsshManagerForDb(dbValue);
		
		OSshManager outputOsshManager = null;
		// The output file name depends on the DB: known_hosts for PKHOST, authorized_keys for
		// PKUSR. The directory must already exist, and the file must not.
		if (isPKHostStore(dbValue))
			outputOsshManager = getOsshManager(dir.getCanonicalPath() + '/' + "known_hosts", false, true);
		else
			outputOsshManager = getOsshManager(dir.getCanonicalPath() + '/' + "authorized_keys", false, true);
			
		outputOsshManager.bulkImport(inputFile, isPKHostStore(dbValue));
		outputOsshManager.save();

		out.println(DSMessages.format("DSTK0231", dbValue.toUpperCase(), false));
		out.flush();
	}


	/**
	 * Shortcut for {@link CerteditCommand#DUMP(String, String)}
	 * Prints out a public key from the given DB.
	 * 
	 * @param handle
	 * @param db
	 * @throws Exception
	 */
	public void D(String handle, String db) throws Exception {
		DUMP(handle, db);
	}


	/**
	 * This command dumps a public key from the given DB to the standard output.
	 * 
	 * @param handle
	 * @param db
	 * @throws Exception
	 */
	public void DUMP(String handle, String db)
			throws Exception {
		int elementId = getIntValue(handle);
		
		String dbValue = getDbValue(db);
		
		OSshManager inputFile = getOsshManagerForDb(dbValue);
		
		boolean isPKHost = isPKHostStore(dbValue);
		OsshEntry entry = findEntryById(elementId, inputFile, isPKHost);
	
		out.println("== DUMP public key taken from DB: ->[" + dbValue.toUpperCase() + "]<- ==");
		out.println("SUBJECT:");
		out.println(createSubjectLine(isPKHost, entry, ""));
		out.println("\nALGORITHM:");
		out.println(entry.getAlgorithm().toUpperCase());
		out.println("\nPUBLIC KEY:");
		out.println(entry.getKey());
		out.flush();
	}

	/**
	 * Handles are 1-based and follow the iteration order of getEntries(), the same order LIST
	 * numbers them. Handle 3 skips two entries and returns the third.
	 */
	private OsshEntry findEntryById(int elementId, OSshManager outputFile, boolean isPKHost) {
		if (elementId > outputFile.getSize(isPKHost))
			throw new DSIllegalArgumentException(new IllegalArgumentException("Public key not found in the database"), -535298048, 1632);
		
		Iterator mapIterator = outputFile.getEntries().iterator();
		
		for (int i = 1; i < elementId; i++)
			mapIterator.next();

		OsshEntry entry = (OsshEntry) ((Map.Entry) mapIterator.next()).getValue();
		return entry;
	}


	/**
	 * An existing non-directory is reported first, then a missing path. Only an existing directory
	 * is returned.
	 */
	private File checkExistingDir(String dirName) {
		File dir = new File(dirName);

		if (dir.exists() && !dir.isDirectory())
			throw new DSIllegalArgumentException(new IllegalArgumentException("Parameter DIRNAME must be a directory: "+ dir.getAbsolutePath()), -535298048, 1632);

		if (!dir.exists())
			throw new DSIllegalArgumentException(new IllegalArgumentException("Directory "+ dir.getAbsolutePath() + " was not found"), -535298048, 1632);
		
		return dir;
	}

	private OSshManager getOsshManagerForDb(String dbValue) throws IOException {
		OSshManager outputFile = null;
		if (isPKHostStore(dbValue))
			outputFile = getOsshManager(DSConfig.getInstance().getSSHKnownHostsFile().getCanonicalPath(), false, false);
		else if (isPKUsrStore(dbValue))
			outputFile = getOsshManager(DSConfig.getInstance().getSSHAuthorizedKeysFile().getCanonicalPath(), false, false);
		else
			throw new DSIllegalArgumentException(new IllegalArgumentException("Unknown db type: " + dbValue.toUpperCase()), -535298048, 1632);
		return outputFile;
	}
	
	/**
	 * getDbValue is applied again here, so callers may pass the raw "DB=..." argument or an
	 * already-stripped value. Stripping a value that has no '=' leaves it unchanged.
	 */
	private boolean isPKHostStore(String dbValue) {
		return (PKHOST_DIRECTORY.equalsIgnoreCase(getDbValue(dbValue)));
	}
	
	private boolean isPKUsrStore(String dbValue) {
		return (PKUSR_DIRECTORY.equalsIgnoreCase(getDbValue(dbValue)));
	}

	private boolean isUsrCertStore(String dbValue) {
		return (USER_DIRECTORY.equalsIgnoreCase(getDbValue(dbValue)));
	}

	private boolean isCaCertStore(String dbValue) {
		// Any value that is not pkhost, pkusr or usr is treated as a CA store, including unknown
		// names.
		return (!isPKHostStore(dbValue) && !isPKUsrStore(dbValue) && !isUsrCertStore(dbValue));
	}

	/**
	 * Accepts either "DB=pkusr" or "pkusr" and returns the text after the first '=', here "pkusr".
	 * A leading '=' (index 0) is not stripped, and a null db throws NullPointerException.
	 */
	private String getDbValue(String db) {
		int index = db.indexOf('=');
		
		String dbValue = null;
		if (index > 0) {
			dbValue = db.substring(index + 1);
		} else {
			dbValue = db;
		}
		
		return dbValue;
	}
	
	/**
	 * mustExists requires the file to be present, and mustNotExist requires it to be absent. With
	 * both false, any path is accepted.
	 */
	private OSshManager getOsshManager(String fileName, boolean mustExists, boolean mustNotExist) throws DSIOException {
		File osshFile = new File(fileName);
		if (mustExists && !osshFile.exists())
			throw new DSIllegalArgumentException(new FileNotFoundException("Unable to find " + osshFile.getAbsolutePath() + " file."), -535298048, 1600);
		if (mustNotExist && osshFile.exists())
			throw new DSIllegalArgumentException(new FileNotFoundException(osshFile.getAbsolutePath() + " file already exists."), -535298048, 1680);
		return new OSshManager(fileName);
	}

	
	/**
	 * Creates the CDB, CDBCRL, CDBUSR, CDBREV, PKHOST and PKUSR repositories 
	 * if these have not been created. In case the CDB repository is a file 
	 * the method throws an exception.
	 * 
	 * @throws DSCertStoreNotSupportedException
	 */
	private void init() throws DSCertStoreNotSupportedException {
		// A CDB path that is an existing file is rejected. Otherwise every missing directory of
		// the tree is created, and existing ones are left as they are.
		if (cdb.isFile())
			throw new DSCertStoreNotSupportedException(-535298048, 1859, 
					DSMessages.format("DSTK0038", 
					config.getProperty("CDB", "Type")));
		else {
			if (!cdb.exists()) {
				cdb.mkdirs();
			}
			if (!cdbcrl.exists()) {
				cdbcrl.mkdirs();
			}
			if (!cdbusr.exists()) {
				cdbusr.mkdirs();
			}
			if (!cdbrev.exists()) {
				cdbrev.mkdirs();
			}
			if (!pkhost.exists()) {
				pkhost.mkdirs();
			}
			if (!pkusr.exists()) {
				pkusr.mkdirs();
			}
		}
	}
	
	/**
	 * A non-numeric or null string throws NumberFormatException, which is rethrown as
	 * DSIllegalArgumentException.
	 */
	private int getIntValue(String intStr) {
		try {
			return Integer.valueOf(intStr).intValue();
		} catch (NumberFormatException e) {
			throw new DSIllegalArgumentException(e, -535298048, 1632);
		}
	}

	public void FINGERPRINT(String keyIndex) throws DSCertStoreNotSupportedException, DSKeyNotFoundException, DSIOException, DSInvalidKeyException, DSNoSuchAlgorithmException, DSCertificateNotFoundException, DSCertificateException, DSException {
		// Without a DB or hash, the CA store and MD5 are used.
		FINGERPRINT(keyIndex, "MD5", "DB=ca");
	}

	public void FINGERPRINT(String keyIndex, String db) throws DSCertStoreNotSupportedException, DSKeyNotFoundException, DSIOException, DSInvalidKeyException, DSNoSuchAlgorithmException, DSCertificateNotFoundException, DSCertificateException, DSException {
		FINGERPRINT(keyIndex, "MD5", db);			
	}

	public void FINGERPRINT(String keyIndex, String hashing, String db) throws DSCertStoreNotSupportedException, DSKeyNotFoundException, DSIOException, DSInvalidKeyException, DSNoSuchAlgorithmException, DSCertificateNotFoundException, DSCertificateException, DSException {
		try {
			if (trc.isCallEnabled()) trc.call("FINGERPRINT", new Object[] {"keyIndex", keyIndex, "db", db});
			// Only pkhost and pkusr are fingerprinted in-process. Every other DB value goes
			// through the external certedit export path.
			if (isPKHostStore(db) || isPKUsrStore(db)) {
				openSSHKeyFINGERPRINT(keyIndex, db, hashing);
			} else {
				certFINGERPRINT(keyIndex, db, hashing);
			}
		} finally {
			if (trc.isCallEnabled()) trc.ret("FINGERPRINT");
		}
	}
	
	private void certFINGERPRINT(String keyIndex, String db, String hashing) throws DSCertStoreNotSupportedException, DSCertificateNotFoundException, DSIOException, DSException, DSCertificateException, DSNoSuchAlgorithmException {
		File certTempFile = null;
 		try {
			if (trc.isCallEnabled()) trc.call("certFINGERPRINT", new Object[] {"keyIndex", keyIndex, "db", db});
			
			// The temporary file exists only to reserve a unique path. It is deleted at once so
			// the export creates it, and the existence check after the export shows whether it
			// did.
			certTempFile = File.createTempFile("cert.fingerprint.", ".cer");
			String certTempFilename = certTempFile.getCanonicalPath().trim();
			certTempFile.delete();
			
	        init();
			
			String dbValue = getDbValue(db);
			
			String[] args = new String[] {"EXPORT", keyIndex, certTempFilename, "DB=" + dbValue};
			
			CerteditExec certeditExe = new CerteditCommand.CerteditExec(args);
			
			int ret = certeditExe.waitFor();
			// The output is lowercased so that the success text and the "0x" prefix match
			// regardless of case.
			String output = certeditExe.getInputStream().toString().toLowerCase();

			// A run counts as failed if the exit code is non-zero or the lowercased output lacks
			// "extraction done". Both conditions must pass for the certificate to be read.
			if (ret != 0 || (output.indexOf("extraction done") < 0)) {
				// The error code is taken from the last "0x" in the output up to the next ':'. If
				// errStart is -1, indexOf(':', -1) searches from the start, so errStart is checked
				// as well as errEnd. When no code is found, the facility and reason defaults below
				// are used.
				int errStart = output.lastIndexOf("0x");
				int errEnd = output.indexOf(':', errStart);
				int facility = -535298048;
				int reason = 272;
				if ((errStart >= 0) && (errEnd >= 0)) {
					String errCode = output.substring(errStart, errEnd);
					try {
						facility = DSErrorDescription.getFacility(errCode);
						reason = DSErrorDescription.getReasonCode(errCode);
					} catch (DecoderException e) {
						// If the code cannot be decoded, the default facility and reason are kept
						// and the DSException is still thrown.
						e.printStackTrace();
					}
				}
				throw new DSException(facility, reason, output);
			}

			if (!certTempFile.exists()) {
				throw new DSCertificateNotFoundException(null, -535298048, 31);
			}
			
			byte[] tempCertBytes = readCertFile(certTempFile);
			X509Certificate tempCert = new X509Certificate(tempCertBytes);

			byte[] tempCertFingerprint = null;
			// MD5 and SHA1 use the dedicated getters. Any other name is passed as an algorithm
			// name, and an unknown one surfaces as the NoSuchAlgorithmException mapped below.
			if (hashing.equalsIgnoreCase("MD5"))
				tempCertFingerprint = tempCert.getFingerprint();
			else if (hashing.equalsIgnoreCase("SHA1"))
				tempCertFingerprint = tempCert.getFingerprintSHA();
			else 
				tempCertFingerprint = tempCert.getFingerprint(hashing);
			
			String principal = getSubjectCN(tempCert);
			
			String fingerprintStr = new String(Base16.encode(tempCertFingerprint));
			
			printout();
			printout(principal);
			printout(fingerprintStr);
			return;
		} catch (IOException e) {
			throw new DSIOException(e, -535298048, 1680);
		} catch (InterruptedException e) {
			throw new DSIOException(e, -535298048, 1680);
		} catch (CertificateException e) {
			throw new DSCertificateException(e, -535298048, 1536);
		} catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException(e, -535298048, 11);
		} finally {
			// The temporary certificate file is removed on every path, including failures.
			if (certTempFile != null) 
				certTempFile.delete();
			if (trc.isCallEnabled()) trc.ret("certFINGERPRINT");
		}
	}

	/**
	 * Returns "CN=..." followed by "/EMAILADDRESS=..." when both are present, such as
	 * "CN=host1/EMAILADDRESS=x". Without a CN, the whole subject is returned with commas replaced
	 * by semicolons.
	 */
	private String getSubjectCN(X509Certificate tempCert) {
		X500Principal subject = tempCert.getSubjectX500Principal();
		String subjectStr = subject.toString();
		
		String subjectCN = getSubjectField(subjectStr, "CN", ',');
		String subjectEMail = getSubjectField(subjectStr, "EMAILADDRESS", ',');
		
		String cnString = "";
		
		if (subjectCN != null) {
			cnString = subjectCN;
			if (subjectEMail != null)
				cnString += "/" + subjectEMail;
		} else {
			cnString = subjectStr.replace(',', ';');
		}
		
		return cnString;
	}

	private String getSubjectField(String subject, String field, char separator) {
		// The field is found by a plain substring search. The result runs from the field name to
		// the next separator, so it keeps the "CN=" or "EMAILADDRESS=" prefix.
		int fieldStart = subject.indexOf(field);
		if (fieldStart < 0)
			return null;
		
		int fieldEnd = subject.indexOf(separator, fieldStart);
		if (fieldEnd >= 0)
			return subject.substring(fieldStart, fieldEnd).trim();
		else
			return subject.substring(fieldStart).trim();
	}

	private byte[] readCertFile(File certTempFile) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream certIn = new FileInputStream(certTempFile);
		
		int read = 0;
		while(-1 != (read = certIn.read()))
			out.write(read);
		
		certIn.close();
		return out.toByteArray();
	}
	
	public void openSSHKeyFINGERPRINT(String keyIndex, String db, String hashing) throws DSCertStoreNotSupportedException, DSKeyNotFoundException, DSIOException, DSInvalidKeyException, DSNoSuchAlgorithmException {
		try {
			if (trc.isCallEnabled()) trc.call("openSSHKeyFINGERPRINT", new Object[] {"keyIndex", keyIndex, "db", db});
			
			init();
			
			String dbValue = getDbValue(db);
	
			OSshManager pkhost = getOsshManagerForDb(dbValue);
			
			int keyIndexValue = Integer.parseInt(keyIndex);
			
			// An index with no entry yields null here, which is reported as a missing key rather
			// than an index error.
			OsshEntry pkEntry = pkhost.getEntryAtPos(keyIndexValue);
			
			if (pkEntry == null) {
				throw new DSKeyNotFoundException(null, -535298048, 1849, 
				    DSMessages.format("DSTK0232", new Object[] {keyIndex, db}, false));
			}
			
			printout();
			printout(pkEntry.getHostsAsString());
			
			printout(pkEntry.getFingerprint(hashing));
			return;
		} catch (IOException e) {
			throw new DSIOException(e, -535298048, 1680);
		} catch (InvalidKeyException e) {
			throw new DSInvalidKeyException(e, -535298048, 1664);
		} catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException(e, -535298048, 1728);
		} finally {
			if (trc.isCallEnabled()) trc.ret("openSSHKeyFINGERPRINT");			
		}
	}
}
