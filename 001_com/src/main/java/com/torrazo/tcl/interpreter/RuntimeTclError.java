package com.torrazo.tcl.interpreter;

/**
 * Wraps an error from the Tcl interpreter into a Java RuntimeException.
 */
public class RuntimeTclError extends RuntimeException {
	/**
	 * The constructor that allows just the message to be passed into it.
	 *
	 * @param text the error message.
	 */
	public RuntimeTclError(final String text) {
		// Carries only a message; no cause is attached.
		super(text);
	}
}
