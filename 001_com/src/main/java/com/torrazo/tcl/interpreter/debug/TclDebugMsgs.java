/*
 * Enum constants are message keys, and each constant's toString returns the StringResource text
 * looked up for it.
 */
package com.torrazo.tcl.interpreter.debug;

import com.torrazo.utilities.StringResource;

/** StringResource keys for messages
 */
public enum TclDebugMsgs
{
	LOGFILE_HEADER,
	LOGFILE_START,
	LOGFILE_ACTION,
	LOGFILE_TRACE, LOGFILE_DEBUGTRACE,
	LOGFILE_RESULT, LOGFILE_DEBUGRESULT;

    @Override
    public String toString()
    {
        return StringResource.getResourceString(this);
    }
}
