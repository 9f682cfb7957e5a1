/*
 * Describes one command option or parameter: whether it is named or positional, its id, name,
 * argument kind, default, description, flags and allowed values. The kind and id are fixed at
 * construction. Everything else is set one field at a time and read back as stored, with booleans
 * false and objects null until set.
 */
package com.torrazo.tcl.interpreter.taf;

import java.util.ArrayList;
import java.util.List;

public class TafOption {

	public enum TafOptionType {

		/**
		 * Non-named parameter.
		 */
		POSITIONAL,

		/**
		 * Named option; denoted with dash.
		 */
		NAMED
	};

	public enum TafOptionArgumentType {

		/**
		 * Option has no arguments.
		 */
		NO_ARG,

		/**
		 * Option has exactly one argument.
		 */
		ONE_ARG,

		/**
		 * Option has an integer argument.
		 */
		INT_ARG,

		/**
		 * Option has an unsigned integer argument.
		 */
		UINT_ARG,

		/**
		 * Option accepts multiple arguments.
		 */
		MULT_ARG
	};

	/**
	 * Fixed at construction and read only by isNamed.
	 */
	private TafOptionType optionType;
	private String id;
	/**
	 * False until setOptional(true) is called, for positional and named options alike.
	 */
	private boolean optional;
	/**
	 * Kept as text whatever argType is; null when no default was given.
	 */
	private String defaultValue;
	/**
	 * Null until setArgType is called.
	 */
	private TafOptionArgumentType argType;
	private String optionName;
	private String description;
	private boolean advanced;
	private boolean hidden;
	/**
	 * The field is final, but getEnumValues hands out the list itself, so callers can still change
	 * its contents.
	 */
	private final List<String> enumValues = new ArrayList<String>();

	public TafOption(TafOptionType optionType, String id) {
		this.optionType = optionType;
		this.id = id;
	}

	public void setOptional(boolean booleanValue) {
		optional = booleanValue;
		
	}

	public void setHidden(boolean booleanValue) {
		hidden = booleanValue;
		
	}

	public void setAdvanced(boolean booleanValue) {
		this.advanced = booleanValue;
		
	}

	public void setDescription(String body) {
		this.description = body;
		
	}

	public void setOptionName(String optionName) {
		this.optionName = optionName;
		
	}

	public void setArgType(TafOptionArgumentType argType) {
		this.argType = argType;
		
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		
	}

	public void addEnumValue(String enumValue) {
		enumValues.add(enumValue);
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public TafOptionArgumentType getArgType() {
		return argType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public boolean isHidden() {
		return hidden;
	}
	
	public String getId() {
		return id;
	}
	
	public boolean isOptional() {
		return optional;
	}

	public String getOptionName() {
		return optionName;
	}

	/**
	 * The allowed values, in document order; empty when the option names none.
	 */
	public List<String> getEnumValues() {
		return enumValues;
	}

	/**
	 * True only for NAMED; POSITIONAL gives false.
	 */
	public boolean isNamed() {
		return optionType == TafOptionType.NAMED;
	}
}
