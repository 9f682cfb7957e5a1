/*
 * Message keys for interpreter errors and warnings. Each constant's toString fetches its text from
 * string resources, and TclCommandException uses that text as a String.format pattern.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.StringResource;

public enum SimpleTclInterpreterMsgs {
	NEED_MORE_ARGUMENTS,
	UNOK_TYPE,
	NONOPTIONAL_TYPE,
	GAPPY_INDICES,
	ONLY_TAIL_OPTIONALS,
	MISSING_ARGUMENT,
	CANT_CONVERT_ARG,
	CANT_CONVERT_ENUM,
	LIST_FORMAT_ERROR,
	NO_VAR,
	VARARGS_MUST_BE_LIST,
	UNUSED_ARGS,
	MISSING_METHOD,
	DEPRECATED_COMMAND,
	SURPRISING_ARG,

	;

	// Message texts come from the string resources.
	@Override public String toString() {
		return StringResource.getResourceString(this);
	}
}
