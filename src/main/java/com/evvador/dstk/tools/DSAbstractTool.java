/*
 * Runs a command named by a string as a public method of a command object found by reflection;
 * subclasses supply the object through newInstance and the error facility through getFacility.
 */
package com.evvador.dstk.tools;

import com.evvador.dstk.DSClassNotFoundException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.log.DSMessages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class DSAbstractTool {

    protected abstract DSAbstractCommand newInstance();

	protected int exec(String command, String[] commandArgs) 
	throws ClassNotFoundException, InstantiationException, 
				 IllegalAccessException, IllegalArgumentException, 
				 InvocationTargetException 
	{
		// Lowercasing here and on each method name makes the match ignore case, so "SetOut" and
		// "setout" find the same method.
		command = command.toLowerCase().trim();
		DSAbstractCommand cmd = newInstance();

		Method cmdMethods[] = cmd.getClass().getMethods();
		boolean methodFound = false;
		
		try {
			for (int i = 0; i < cmdMethods.length; i++) {
				Method method = cmdMethods[i];
				if (method.getName().toLowerCase().equals(command)) {
					methodFound = true;
					Class methodTypes[] = method.getParameterTypes();
					// A method fits only with exactly as many parameters as arguments, each
					// non-null argument assignable to its type; e.g. setOut(PrintWriter) with one
					// String does not fit, so the search goes on.
					boolean methodTypesOk = (methodTypes.length == commandArgs.length);
					for (int j = 0; methodTypesOk && j < methodTypes.length; j++) {
						if (commandArgs[j] != null &&  ! methodTypes[j].isAssignableFrom(commandArgs[j].getClass())) {
							methodTypesOk = false;
						}
					}
					
					if (methodTypesOk) {
						cmdMethods[i].invoke(cmd, commandArgs);
						return 0;
					}
				}
			}
		}
		catch (IllegalArgumentException e) {
			throw new DSIllegalArgumentException(e, getFacility(), 5, 
								DSMessages.format("DSTK0238", 
																	command, false));
		}
		// Reached when nothing was invoked: a matching name with unfitting arguments is an
		// illegal-argument error, no matching name at all is an unknown command.
		if (methodFound) {
			throw new DSIllegalArgumentException(null, getFacility(), 5, 
							DSMessages.format("DSTK0238", command, false));
		}
		else {
			throw new DSClassNotFoundException(null, getFacility(), 
							DSMessages.format("DSTK0240", command, false));
		}
	}
	
	public abstract int getFacility();

}
