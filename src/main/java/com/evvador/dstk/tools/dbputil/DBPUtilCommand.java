/*
 * Carries the password-database operations behind the tool's command names HELP, ADD, REMOVE,
 * CHANGE, LIST, VERIFY and CONVERT, several with overloads by argument count. Every database
 * operation except CONVERT first calls init, which points dbManager at the database for the given
 * file. It then prints a heading through out, prompts on the console for any missing password,
 * calls dbManager and prints a result line. Overloads that take an old password they do not use
 * forward to the shorter form, so a six-slot argument list works for them as well. CONVERT renames
 * the file and rewrites it in the new format, talking to System.out instead of out.
 */
package com.evvador.dstk.tools.dbputil;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.pwddb.DSDuplicatePasswordDBEntryException;
import com.evvador.dstk.pwddb.DSPasswordDBEntryNotFound;
import com.evvador.dstk.pwddb.DSPasswordDBException;
import com.evvador.dstk.pwddb.DSPasswordDBFormatException;
import com.evvador.dstk.pwddb.DSPasswordDBSecurityException;
import com.evvador.dstk.pwddb.DSPasswordDatabase;
import com.evvador.dstk.pwddb.impl.DSPassDBConverter;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;
import com.evvador.dstk.tools.ConsoleReader;
import com.evvador.dstk.tools.DSAbstractCommand;
import com.evvador.dstk.tools.DSManifest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

public class DBPUtilCommand extends DSAbstractCommand {
	/**
	 * Set by init at the start of each database command, so it refers to the file of the most
	 * recent command; it is null until one runs.
	 */
	private DSPasswordDatabase dbManager;

	public DBPUtilCommand() {
		// Do nothing
	}
	
	public DBPUtilCommand(Reader in, PrintWriter out, PrintWriter err) {
		super(in, out, err);
	}
	
	public DBPUtilCommand(StringReader stringReader, StringWriter stringOut, StringWriter stringErr) {
		super(stringReader,stringOut, stringErr);
	}

	/**
	 * The declared DSPasswordDBFormatException is what DBPUtil.executeCommand checks for before
	 * running CONVERT.
	 */
	private void init(String passwordDatabaseFile) throws DSPasswordDBFormatException {
		this.dbManager = DSPasswordDatabaseManager.getInstance(passwordDatabaseFile, null);
	}
	
	public void HELP() {
		out.println(DSMessages.format("DSTK0130",
				new Object[] {
						DSManifest.getImplementationVersion(),
						DSConfig.getInstance().getProperty("MyToken", "Cryptosystem"),
						DSConfig.getInstance().getProperty("MyToken", "Name"),
						System.getProperty("user.name"),
						DSConfig.getInstance().getProperty("PWDDB", "PWDFile")}, false));
		out.flush();
	}

	public void ADD(String passwordDatabaseFile, String userName, String resourceType, String resourcePath) throws IOException, DSIllegalArgumentException, DSDuplicatePasswordDBEntryException, DSPasswordDBException, DSPasswordDBFormatException, DSPasswordDBSecurityException {
		// A null password makes the five-argument form prompt for one.
		ADD(passwordDatabaseFile, userName, resourceType, resourcePath, null);
	}
	
	public void ADD(String passwordDatabaseFile, String userName, String resourceType, String resourcePath, String oldPassword, String password) throws IOException, DSIllegalArgumentException, DSDuplicatePasswordDBEntryException, DSPasswordDBException, DSPasswordDBFormatException, DSPasswordDBSecurityException {
		// oldPassword is accepted but ignored when adding.
		ADD(passwordDatabaseFile, userName, resourceType, resourcePath, password);
	}
	
	public void ADD(String passwordDatabaseFile, String userName, String resourceType, String resourcePath, String password) throws IOException, DSIllegalArgumentException, DSDuplicatePasswordDBEntryException, DSPasswordDBException, DSPasswordDBFormatException, DSPasswordDBSecurityException {
		init(passwordDatabaseFile);
		
		out.println(DSMessages.format(
				"DSTK0142",
				new Object[] {passwordDatabaseFile, userName, resourceType,
						(resourcePath == null) ? "" : resourcePath}, false));
		out.flush();
		// Only null triggers the prompt; an empty string from the command line already arrives as
		// null via DBPUtil's argument list.
		if (password == null) {
			password = enterMaskedPasswordInteractive("DSTK0146", "DSTK0149", "DSTK0141");
		}
		dbManager.addProfile(userName, resourceType, resourcePath, password);
		out.println(DSMessages.format("DSTK0134", "add", false));
		out.flush();
	}

	public void REMOVE(String passwordDatabaseFile, String userName, String resourceType, String resourcePath) throws DSIllegalArgumentException, DSIOException, DSPasswordDBException, DSPasswordDBEntryNotFound, DSPasswordDBFormatException, DSPasswordDBSecurityException, IOException {
		init(passwordDatabaseFile);

		out.println(DSMessages.format(
				"DSTK0143",
				new Object[] {passwordDatabaseFile, userName, resourceType,
						(resourcePath == null) ? "" : resourcePath}, false));
		out.print(DSMessages.getString("DSTK0135", false));
		out.flush();
		// Only a reply of y or Y removes the entry; any other character cancels and leaves the
		// entry untouched.
		if ("Y".compareTo(ConsoleReader.getSingleCharacter().toUpperCase()) == 0) {
			dbManager.removeProfile(userName, resourceType, resourcePath);
			out.println(DSMessages.format("DSTK0134", "remove", false));
		} else {
			out.println(DSMessages.format("DSTK0133", "", false));
		}
		out.flush();
	}

	public void CHANGE(String passwordDatabaseFile, String userName,
			String resourceType, String resourcePath) throws IOException, DSIllegalArgumentException, DSPasswordDBException, DSPasswordDBEntryNotFound, DSPasswordDBFormatException, DSPasswordDBSecurityException {
		CHANGE(passwordDatabaseFile, userName, resourceType, resourcePath, null, null);
	}
	
	public void CHANGE(String passwordDatabaseFile, String userName,
			String resourceType, String resourcePath, String oldPassword, String newPassword) throws IOException, DSIllegalArgumentException, DSPasswordDBException, DSPasswordDBEntryNotFound, DSPasswordDBFormatException, DSPasswordDBSecurityException {
		init(passwordDatabaseFile);
		
		out.println(DSMessages.format(
				"DSTK0144",
				new Object[] {passwordDatabaseFile, userName, resourceType,
						(resourcePath == null) ? "" : resourcePath}, false));
		out.flush();
		// Blank or whitespace-only values count as missing here, unlike ADD and VERIFY, which
		// prompt only on null.
		if (oldPassword == null || oldPassword.trim().length() <= 0) {
			oldPassword = ConsoleReader.
				getPassword(DSMessages.
					getString("DSTK0147", false), 
						CURRENT_CONSOLE_COLUMNS);
		}
		if (newPassword == null || newPassword.trim().length() <= 0) {
			newPassword = enterMaskedPasswordInteractive("DSTK0148", "DSTK0150", "DSTK0137");
		}
		// The new password is passed before the old one.
		dbManager.updatePassword(userName, resourceType, resourcePath,
				newPassword, oldPassword);
		out.println(DSMessages.format("DSTK0134", "change", false));
		out.flush();
	}

	public void LIST(String passwordDatabaseFile, String userName, String resourceType, String resourcePath) throws DSPasswordDBException, DSPasswordDBFormatException, DSIOException, DSPasswordDBSecurityException {
		init(passwordDatabaseFile);
		
		out.println(DSMessages.format(
				"DSTK0138", passwordDatabaseFile, false));
		out.flush();
		// resourcePath plays no part in listing; user and type are passed on as given, including
		// null.
		String list = dbManager.toPrintableString(userName, resourceType);
		// A null result means there is nothing to print, and a separate message is shown instead.
		if (list == null) {
			out.println(DSMessages
					.getString("DSTK0136", false));
		} else {
			out.println(list);
		}
		out.flush();
		out.println(DSMessages.format("DSTK0134", "list", false));
		out.flush();

	}

	public void VERIFY(String passwordDatabaseFile, String userName, String resourceType, String resourcePath, String oldPassword, String password) throws IOException, DSIllegalArgumentException, DSPasswordDBEntryNotFound, DSPasswordDBException, DSPasswordDBSecurityException, DSPasswordDBFormatException {
		// oldPassword is ignored; only password is checked.
		VERIFY(passwordDatabaseFile, userName, resourceType, resourcePath, password);
	}
	
	public void VERIFY(String passwordDatabaseFile, String userName, String resourceType, String resourcePath) throws IOException, DSIllegalArgumentException, DSPasswordDBEntryNotFound, DSPasswordDBException, DSPasswordDBSecurityException, DSPasswordDBFormatException {
		VERIFY(passwordDatabaseFile, userName, resourceType, resourcePath, null);
	}

	public void VERIFY(String passwordDatabaseFile, String userName, String resourceType, String resourcePath, String password) throws IOException, DSIllegalArgumentException, DSPasswordDBEntryNotFound, DSPasswordDBException, DSPasswordDBSecurityException, DSPasswordDBFormatException {
		init(passwordDatabaseFile);
		
		out.println(DSMessages.format(
				"DSTK0145",
				new Object[] {passwordDatabaseFile, userName, resourceType,
						(resourcePath == null) ? "" : resourcePath}, false));
		out.flush();
		if (password == null) {
			password = ConsoleReader.
				getPassword(DSMessages.
					getString("DSTK0146", false), 
						CURRENT_CONSOLE_COLUMNS);
		}
		// getBytes uses the platform default charset, so the bytes compared depend on it.
		if (dbManager.verifyPassword(userName, resourceType,
				resourcePath, password.getBytes())) {
			out.println(DSMessages.format("DSTK0134", "verify", false));
		} else {
			// A mismatch is printed, not thrown; the DSException is built only for its brief
			// description, using the same constant as DBPUtil.getFacility.
			out.println(
					new DSException(-532414464, 260)
						.getBriefDescription());
		}
		out.flush();
	}
	
	public void CONVERT(String passwordDatabaseFile) throws IOException, DSIllegalArgumentException, DSDuplicatePasswordDBEntryException, DSPasswordDBException, DSPasswordDBFormatException, DSPasswordDBSecurityException {
		// DBPUtil.executeCommand calls this with only the path, so the user is asked first.
		CONVERT(passwordDatabaseFile, true);
	}
	
	public void CONVERT(String passwordDatabaseFile, boolean promptUser) throws IOException, DSIllegalArgumentException, DSDuplicatePasswordDBEntryException, DSPasswordDBException, DSPasswordDBFormatException, DSPasswordDBSecurityException {
		String answer = null;
		// Repeats the question until the upper-cased reply is exactly Y or N; longer answers such
		// as "yes" are asked again.
		if (promptUser) {
			System.out.println(DSMessages.format("DSTK0243", null, false));
			System.out.flush();
			answer = ConsoleReader.getString().toUpperCase();
			while (!answer.equals("Y") && !answer.equals("N")) {
				System.out.println(DSMessages.format("DSTK0243", null, false));
				System.out.flush();
				answer = ConsoleReader.getString().toUpperCase();
			}
		} else {
			// Without prompting, conversion proceeds as if confirmed.
			answer = "Y";
		}
		if ("Y".compareTo(answer) == 0) { // Yes
			System.out.println(DSMessages.format("DSTK0244", null, false));
			File db = new File(passwordDatabaseFile);
			// The current file is renamed with an ".old" suffix, and the converter reads that
			// backup and writes the new format at the original path. Nothing happens when the file
			// does not exist. Conversion runs only if the rename succeeds and the backup exists.
			File dbBackUp = new File(passwordDatabaseFile + ".old");
			if (db.exists()) {
				boolean renamed = db.renameTo(dbBackUp);
				if (renamed && dbBackUp.exists()) {
					DSPassDBConverter dbConv;					
					dbConv = new DSPassDBConverter(dbBackUp.getAbsolutePath(), db.getAbsolutePath());
					dbConv.convert();
					// The closing message naming the new file and its backup appears only in
					// prompting mode; a failed rename ends without any message.
					if (promptUser) {
						System.out.println(DSMessages.format("DSTK0249", new String [] {db.getAbsolutePath(), dbBackUp.getAbsolutePath()}, false));
					}
				}
			} 
		} else {
			// Declining leaves the file unchanged.
			if (promptUser) {
				System.out.println(DSMessages.format("DSTK0245", null, false));
				System.out.flush();
			}
		}
	}

}
