package com.torrazo.tcl.interpreter.debug;

import com.torrazo.script.debug.IDebugController;

/**
 * Interface for programs that handle the connection
 * and interaction between the debugger and a user.
 * 
 */
public interface IDebugInterface
{
	/**
	 * Enable debugging in the interpreter
	 * @param controller a connection to a debugger (or null to disable)
	 */
	void enableDebug(IDebugController controller);
}
