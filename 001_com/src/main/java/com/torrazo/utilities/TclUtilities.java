package com.torrazo.utilities;

/**
 * Tcl value types shared with Java commands.
 */
public class TclUtilities
{
    private TclUtilities() {}

    /**
     * A Tcl value handed to a Java command as it is; its toString is its Tcl string form.
     */
    public interface ITclObject
    {
    }
}
