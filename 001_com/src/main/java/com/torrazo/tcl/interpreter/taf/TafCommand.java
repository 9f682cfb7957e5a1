/*
 * Holds the description of one TCL command: an id given at construction, its TCL name, its Java
 * method name, its options and aliases in insertion order, and help and example text. Values are
 * stored and returned as given, with no checks.
 */
package com.torrazo.tcl.interpreter.taf;

import java.util.ArrayList;
import java.util.List;

public class TafCommand {

	private String id;
	private String commandName;
	/**
	 * getOptions returns this list itself, so callers that add to the result change this command.
	 */
	private List<TafOption> options = new ArrayList<TafOption>();
	private String helpText;
	private String exampleText;
	private String methodName;
	private List<String> aliases = new ArrayList<String>();

	public TafCommand(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
		
	}

	public void addOption(TafOption option) {
		this.options.add(option);
	}

	public void addMessageList(List<String> messageList) {

	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public void setExampleText(String exampleText) {
		this.exampleText = exampleText;
	}

	public String getHelpText() {
		return helpText;
	}
	
	public String getExampleText() {
		return exampleText;
	}

	public void setUseTclObj(boolean booleanValue) {
	}

	public void setHidden(boolean booleanValue) {
	}

	public void setAdvanced(boolean booleanValue) {
	}

	public void addMessage(String key, String messageId) {

	}

	public void setStatus(TafDocumentationStatus status) {

	}

	public List<TafOption> getOptions() {
		return options;
	}

	/**
	 * Returns the name set by setCommandName, or null if none was set.
	 */
	public String getTclCommandName() {
		return commandName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodName() {
		return this.methodName;
	}

	public void addAlias(String alias) {
		aliases.add(alias);
	}

	/**
	 * Returns a copy, so changes to the result do not reach this command.
	 */
	public List<String> getAliases() {
		return new ArrayList<String>(aliases);
	}

	@Override
	public String toString() {
		// For example "puts (doPuts())"; a name that was never set prints as null.
		return getTclCommandName() + " (" + getMethodName() + "())"; 
	}
}
