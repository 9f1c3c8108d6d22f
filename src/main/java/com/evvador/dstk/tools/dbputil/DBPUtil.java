/*
 * Command-line front end for a password database. main reads the leading options into one command
 * name plus user, resource path, resource type, database file and password values. It fills unset
 * values from DSConfig or the system user name and passes them to executeCommand, which packs them
 * with DBPUtilStringArgumentList and hands the command name and array to the inherited exec. The
 * static command field is shared parse state: it starts as HELP, and checkCommand lets only one
 * command option move it away. newInstance returns a DBPUtilCommand, whose methods are named like
 * the command strings, and a database rejected for its old format is converted instead of running
 * the command.
 */
package com.evvador.dstk.tools.dbputil;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.pwddb.DSPasswordDBFormatException;
import com.evvador.dstk.tools.DSAbstractCommand;
import com.evvador.dstk.tools.DSAbstractTool;
import com.evvador.dstk.tools.DSManifest;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class DBPUtil extends DSAbstractTool {

	private static final String CMD_HELP = "HELP";
	private static final String CMD_ADD = "ADD";
	private static final String CMD_LIST = "LIST";
	private static final String CMD_REMOVE = "REMOVE";
	private static final String CMD_CHANGE = "CHANGE";
	private static final String CMD_VERIFY = "VERIFY";

	/**
	 * Shared with checkCommand: it stays HELP until the first command option, so a second command
	 * option such as "-a -r" makes checkCommand throw.
	 */
	private static String command = CMD_HELP;

	public static void main(String[] args) {

		int i = 0;
		String arg = null;

		DBPUtil dbputil = new DBPUtil();

		String userName = null;
		String resourcePath = null;
		String resourceType = null;
		String passwordDatabaseFile = null;
		String password = null;
		String oldPassword = null;
		boolean syntaxError = false;

		// Only leading options are parsed; the loop ends at the first argument not starting with
		// "-", and any leftover argument is flagged as a syntax error below.
		while (i < args.length && args[i].startsWith("-")) {

			arg = args[i++];

			// -h wins at once: parsing stops, so options after it are neither checked nor
			// reported.
			if (arg.equals("-h") || arg.equals("--help")) {

				command = CMD_HELP;

				break;

			} else if (arg.equals("-l") || arg.equals("--list")) {

				checkCommand(arg);

				command = CMD_LIST;

			} else if (arg.equals("-a") || arg.equals("--add")) {

				checkCommand(arg);
				command = CMD_ADD;

				// The resource path after a command option is optional; it is taken only when the
				// next argument is non-empty and does not start with "-", so "-a -u bob" leaves it
				// to the configured default.
				if (i < args.length && args[i].length() > 0 && args[i].charAt(0) != '-')
					resourcePath = args[i++];

			} else if (arg.equals("-r") || arg.equals("--remove")) {

				checkCommand(arg);
				command = CMD_REMOVE;

				if (i < args.length && args[i].length() > 0 && args[i].charAt(0) != '-')
					resourcePath = args[i++];

			} else if (arg.equals("-c") || arg.equals("--change")) {

				checkCommand(arg);
				command = CMD_CHANGE;

				if (i < args.length && args[i].length() > 0 && args[i].charAt(0) != '-')
					resourcePath = args[i++];

			} else if (arg.equals("-v") || arg.equals("--verify")) {

				checkCommand(arg);
				command = CMD_VERIFY;

				if (i < args.length && args[i].length() > 0 && args[i].charAt(0) != '-')
					resourcePath = args[i++];

			} else if (arg.equals("-u") || arg.equals("--user")) {
				// i++ passes the value's index and moves past it; getCommandArgument throws when
				// the option is the last argument, and that exception leaves main.
				userName = getCommandArgument(i++, args, "username");
			} else if (arg.equals("-t") || arg.equals("--type")) {
				resourceType = getCommandArgument(i++, args, "resource type or cryptosystem");
			} else if (arg.equals("-d") || arg.equals("--db")) {
				passwordDatabaseFile = getCommandArgument(i++, args, "password DB file");
			} else if (arg.equals("-o") || arg.equals("--oldpwd")) {
				// Giving only one of -o and -p sets the other to "", which buildArguments turns
				// into a null slot, so the command receives six arguments instead of four.
				oldPassword = getCommandArgument(i++, args, "existing password");
				if (password == null) {
					password = "";
				}
			} else if (arg.equals("-p") || arg.equals("--pwd")) {
				password = getCommandArgument(i++, args, "password");
				if (oldPassword == null) {
					oldPassword = "";
				}
			} else {
				syntaxError = true;
				break;
			}
		}

		if (i < args.length)
			syntaxError = true;

		// HELP with arguments also covers option lists that carry no command option, e.g. "-u
		// bob".
		if (command == CMD_HELP && args.length > 0) {
			System.out.println(DSMessages.getString("DSTK0140", false));
			command = CMD_HELP;
		}

		if (syntaxError) {
			// arg is the last option read; it is null when the first argument does not start with
			// "-".
			System.out.println(DSMessages.format("DSTK0139", arg, false));
			command = CMD_HELP;
		}

		if (args.length == 0) {
			dbputil.printUsage();
		} else if (command == CMD_HELP) {
			DBPUtilCommand dbpucommand = new DBPUtilCommand();
			dbpucommand.HELP();
		} else {
			// For LIST, an unset user and type become "", which end up as null slots in the
			// argument array rather than the current user and configured cryptosystem.
			if (userName == null) {
				if (CMD_LIST.equals(command)) {
					userName = "";
				} else {
					userName = System.getProperty("user.name");
				}
			}
			if (resourcePath == null) {
				resourcePath = DSConfig.getInstance().getProperty("MyToken", "Name");
			}
			if (resourceType == null) {
				if (CMD_LIST.equals(command)) {
					resourceType = "";
				} else {
					resourceType = DSConfig.getInstance().getProperty("MyToken",
							"Cryptosystem");
				}
			}
			if (passwordDatabaseFile == null) {
				passwordDatabaseFile = DSConfig.getInstance().getProperty("PWDDB",
						"PWDFile");
			}

			// The value returned by executeCommand is discarded.
			DBPUtil dbpu = new DBPUtil();
			dbpu.executeCommand(command, resourcePath, resourceType, userName, passwordDatabaseFile, oldPassword, password);
		}

	}
	
	/**
	 * Returns args[i] as the value of the option at args[i - 1]; the error message names that
	 * option and what was expected.
	 */
	private static String getCommandArgument(int i, String[] args, String string) {
		if (i >= args.length)
			throw new IllegalArgumentException(DSMessages.format("DSTK0204", new Object[] {args[i - 1], string}));				
		return args[i];
	}	
	
	private static void checkCommand(String option) {
		if (!command.equalsIgnoreCase(CMD_HELP))
			throw new IllegalArgumentException(DSMessages.format("DSTK0203", option));
	}

	/**
	 * The file name is made absolute before use. Returns exec's result, or 0 after a failure has
	 * been printed; no Exception leaves this method.
	 */
	private int executeCommand(String command, String resourcePath, String resourceType, String userName, String fileName, String oldPassword, String password) {
		try {
			String passwordDatabaseFile = new File(fileName).getAbsolutePath();
			String[] args = buildArguments(passwordDatabaseFile, userName, resourceType, resourcePath, oldPassword, password);
			try {
				return exec(command, args);	
			} catch(InvocationTargetException ite) {
				// A database in the old format is converted instead
				if (ite.getTargetException() instanceof DSPasswordDBFormatException && ite.getTargetException().getMessage().endsWith(DSMessages.format("DSTK0246", null, false))) {
					// Retries as CONVERT with the database path as its only argument; the original
					// command is not rerun afterwards.
					return exec("CONVERT", new String[] {passwordDatabaseFile});
				} else {
					throw ite;
				}
			}
		} catch (Exception e) {
			// Failures raised inside the command arrive wrapped, so the target is unwrapped before
			// choosing how to report it.
			Throwable t = e;
			if (e instanceof InvocationTargetException) {
				t = ((InvocationTargetException)e).getTargetException();
			}
			if (t instanceof DSErrorCodeException) {
				System.out.println(DSMessages.format("DSTK0132",
						new Object[] { ((DSErrorCodeException)t).getBriefDescription(), t.getMessage() }, false));
			} else {
				System.out.println(DSMessages.format("DSTK0133", t.getMessage(), false));
				t.printStackTrace();
			}
		}

		return 0;
	}
	
	/**
	 * The order is fixed: file, user, type, path, old password, password. Example with non-empty
	 * defaults: "-a -p secret" gives six entries with a null old-password slot, while omitting
	 * both -o and -p drops those two and leaves four.
	 */
	private String[] buildArguments(String passwordDatabaseFile, String userName, String resourceType, String resourcePath, String oldPassword, String password) {
		DBPUtilStringArgumentList argList = new DBPUtilStringArgumentList();
		argList.add(passwordDatabaseFile);
		argList.add(userName);
		argList.add(resourceType);
		argList.add(resourcePath);
		argList.add(oldPassword);
		argList.add(password);
		return argList.toStringArray();
	}

	/**
	 * ArrayList whose add drops null arguments entirely and stores "" as a null element, so unset
	 * values shorten the array while empty ones keep their position. Elements must be Strings,
	 * since add casts them.
	 */
	class DBPUtilStringArgumentList extends ArrayList {

		private static final long serialVersionUID = 1L;

		public DBPUtilStringArgumentList() {
			// Do nothing
		}
		
		public boolean add(Object argument) {
			if (argument != null) {
				String argstr = (String)argument;
				if (argstr.length() == 0) {
					super.add(null);
				} else {
					super.add(argument);
				}
			}
			// Reports true even when a null argument was dropped.
			return true;
		}
		
		public String[] toStringArray() {
			String[] out = new String[size()];
			int i = 0;
			Iterator iter = iterator();
			while(iter.hasNext()) {
				out[i++] = (String)iter.next();
			}
			return out;
		}
	}

	/**
	 * Shown when no arguments are given at all, filled with the version, current user, configured
	 * cryptosystem and database file.
	 */
	private void printUsage() {
		System.out.println(DSMessages.format("DSTK0131",
				new Object[] {
						DSManifest.getImplementationVersion(),
						System.getProperty("user.name"),
						DSConfig.getInstance().getProperty("MyToken", "Cryptosystem"),
						DSConfig.getInstance().getProperty("PWDDB", "PWDFile") }, false));
	}

	protected DSAbstractCommand newInstance() {
		return new DBPUtilCommand();
	}
	
	/**
	 * The same constant is passed to DSException in DBPUtilCommand.VERIFY.
	 */
	public int getFacility() {
		return -532414464;
	}

}
