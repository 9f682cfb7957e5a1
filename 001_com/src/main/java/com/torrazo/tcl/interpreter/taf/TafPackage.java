/*
 * Groups the messages and commands of one package, each in insertion order, together with a name,
 * a helper class name, a version and an optional flag. getCommands and getMessages return the live
 * lists, so code holding them can add entries directly. getCommand looks up a command by id.
 */
package com.torrazo.tcl.interpreter.taf;

import java.util.ArrayList;
import java.util.List;

public class TafPackage {

	private String name;
	/**
	 * Handed out directly by getMessages, so additions made through it land here.
	 */
	private List<TafMessage> messages = new ArrayList<TafMessage>();
	private List<TafCommand> commands = new ArrayList<TafCommand>();
	private String helperClassName;
	private boolean optional;
	private String version;

	public TafPackage(String name) {
		this.name = name;
	}

	public List<TafMessage> getMessages() {
		return messages;
	}

	public List<TafCommand> getCommands() {
		return commands;
	}

	public void addMessage(TafMessage message) {
		messages.add(message);
	}

	public void addCommand(TafCommand command) {
		this.commands.add(command);
	}

	public void setOptional(boolean booleanValue) {
		optional = booleanValue;
	}
	
	public void setHidden(boolean booleanValue) {
	}

	public void setAdvanced(boolean booleanValue) {
	}

	public void setPackageName(String value) {
	}

	public void addHelpText(String helpText) {
	}

	public void addExampleText(String helpText) {
	}

	public void setStatus(TafDocumentationStatus status) {
	}

	public void setUseTclObj(boolean booleanValue) {
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Returns the name typed as Object; TafDocument.getPackage compares it with equals, so a
	 * String name matches only an equal String.
	 */
	public Object getName() {
		return name;
	}

	public void setHelperClassName(String value) {
		helperClassName = value;
	}

	public String getHelperClassName() {
		return helperClassName;
	}

	/**
	 * Returns the first command in insertion order whose id equals commandId, or null; commandId
	 * must not be null because equals is called on it.
	 */
	public TafCommand getCommand(String commandId) {
		for ( TafCommand c : getCommands() ) {
			if ( commandId.equals(c.getId()) ) return c;
		}
		return null;
	}

	public boolean isOptional() {
		return optional;
	}
}
