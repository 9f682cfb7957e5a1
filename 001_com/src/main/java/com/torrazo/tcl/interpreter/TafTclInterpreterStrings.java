package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.StringResource;

/**
 * Texts come from StringResource; the listed args are the MessageFormat placeholders {0}, {1} and
 * {2}.
 */
public enum TafTclInterpreterStrings
{
	
	/** thrown when the helper class could not be created
	 * 
	 * arg 0 the name of the helper class
	 * arg 1 the parent exception
	 */
	ERROR_CREATING_HELPER_CLASS,	
	
	/** thrown when an error happens while invoking a TCL command
	 * 
	 * arg 0 command name
	 * arg 1 method name
	 * arg 2 the error message
	 */
	ERROR_WITH_HELPER_METHOD,
	
	/** thrown when no method was associated with a TCL command
	 * arg 0 the TCL command name
	 */
	NO_METHOD_FOR_COMMAND;

	@Override
	public String toString()
	{
		return StringResource.getResourceString(this);
	}
}
