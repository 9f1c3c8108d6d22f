/*
 * Runs commands against a command object given at construction; newInstance returns that same
 * object every time, so state it holds carries from one exec call to the next, and the facility
 * defaults to -1.
 */
package com.evvador.dstk.tools;

import java.lang.reflect.InvocationTargetException;

public class ToolExecutor extends DSAbstractTool {
	
	private DSAbstractCommand cmds = null;
	private int facility;
	
	public ToolExecutor(DSAbstractCommand cmdImpl, int facility) {
		super();
		cmds = cmdImpl;
		this.facility = facility;
	}

	public ToolExecutor(DSAbstractCommand cmdImpl) {
		this(cmdImpl, -1);
	}
	
	public int getFacility() {
		return facility;
	}

	protected DSAbstractCommand newInstance() {
		return cmds;
	}

	public int exec(String command, String[] commandArgs)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException,
		IllegalArgumentException, InvocationTargetException {
		
		return super.exec(command, commandArgs);
		
	}

}
