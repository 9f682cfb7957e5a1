/*
 * One message of a package: severity and id are fixed at construction, while text and
 * documentation status are set later and stay null until then.
 */
package com.torrazo.tcl.interpreter.taf;

public class TafMessage {
	
	/**
	 * Severity levels a message can carry.
	 */
	public enum TafMessageSeverity {
		WARNING,
		ERROR,
		INFO
	}
	
	private TafMessageSeverity severity;
	private String text;
	private TafDocumentationStatus status;
	private String id;

	public TafMessage(TafMessageSeverity severity, String id) {
		this.severity = severity;
		this.id = id;
	}

	public TafDocumentationStatus getStatus() {
		return status;
	}

	public String getText() {
		return text;
	}

	public String getId() {
		return id;
	}

	public TafMessageSeverity getSeverity() {
		return severity;
	}

	public void setStatus(TafDocumentationStatus status) {
		this.status = status;

	}

	public void setText(String text) {
		this.text = text;

	}

}
