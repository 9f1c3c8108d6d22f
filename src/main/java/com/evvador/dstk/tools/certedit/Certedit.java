/*
 * Command-line entry point that maps the first argument to a method of a new CerteditCommand and
 * turns the outcome into a process exit code.
 */
package com.evvador.dstk.tools.certedit;

import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.DSErrorDescription;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.tools.DSAbstractCommand;
import com.evvador.dstk.tools.DSAbstractTool;

import java.lang.reflect.InvocationTargetException;

public class Certedit extends DSAbstractTool {

	protected DSAbstractCommand newInstance() {
		return new CerteditCommand();
	}

	private static DSTrc trc  = DSLogFactory.getTrc("F_CDB", Certedit.class);

	public static void main(String[] args)
	{
		if (args.length == 0) {
			printUsage();
			System.exit(-1);
		}

		// The name is uppercased here but exec lowercases it again; the remaining arguments shift
		// down, e.g. "list a b" gives command LIST and arguments a, b.
		String command = args[0].toUpperCase();
		String[] commandArgs = new String[args.length - 1];
		System.arraycopy(args, 1, commandArgs, 0, commandArgs.length);
		try {
			int rc = (new Certedit()).exec(command, commandArgs);
			System.out.println("Return Code = " + rc);
			System.exit(0);
		}
		catch (ClassNotFoundException e)
		{
			System.err.println("Unknown or unimplemented command '" + command + "'\n");
			System.exit(-3);
		}
		catch (IllegalArgumentException e)
		{
			System.err.println("Illegal or wrong number or arguments for command '" +command + "'\n");
			System.exit(-4);
		}
		catch (Throwable e)
		{
			// "Tries to Sink" down to the real cause
			
			if (trc.isErrorEnabled()) {
				trc.error("Command '" + command + "' failed", e);
			}
			// Reflection wraps an exception thrown by the command method in
			// InvocationTargetException, so it is unwrapped to reach the real error.
			Throwable e1 = e;
			if (e1 instanceof InvocationTargetException)
				e1 = ((InvocationTargetException) e1).getTargetException();

			if (e1 instanceof DSErrorCodeException) {
				DSErrorCodeException dsErr = (DSErrorCodeException)e1;
				// An error code exception exits with its facility and reason codes combined by
				// bitwise OR; any other failure prints the stack trace and exits with -2.
				int rc = dsErr.getFacilityCode() | (dsErr.getReasonCode());
				System.err.println(e1.getLocalizedMessage() + "\n");
				System.err.println(DSErrorDescription.getBriefDescription(rc));
				System.exit(rc);
			}
			else {
				e1.printStackTrace();
				System.exit(-2);
			}
		}
	}


	private static void printUsage() 
	{
		System.out.println(DSMessages.getString("DSTK0219", false));
	}

	public int getFacility() {
		return -535298048;
	}
}
