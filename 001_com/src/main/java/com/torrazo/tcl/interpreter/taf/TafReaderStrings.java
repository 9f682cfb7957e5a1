/*
 * Names the reader's error messages; each constant's toString returns text from StringResource,
 * which TafReader uses as a MessageFormat pattern.
 */
package com.torrazo.tcl.interpreter.taf;

import com.torrazo.utilities.StringResource;

// ===========================================================================
//
// Enum TafReaderStrings
//
// ===========================================================================
public enum TafReaderStrings
{
    IO_EXCEPTION_READING_FILE,

    ERROR_PARSING_LINE,

    UNSUPPORTED_ASSIGNMENT,

    INVALID_MESSAGE_STATUS;

    @Override
    public String toString()
    {
        return StringResource.getResourceString(this);
    }
}
