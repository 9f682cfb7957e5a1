/*
 * Top-level container of parsed definitions: a module name, packages in insertion order and
 * collected error messages.
 */
package com.torrazo.tcl.interpreter.taf;

import java.util.ArrayList;
import java.util.List;

public class TafDocument {
	private String module;
	private List<TafPackage> packages = new ArrayList<TafPackage>();
	private List<String> errors = new ArrayList<String>();

	public List<TafPackage> getPackages() {
		// Returns the live list, so additions made through it land in this document.
		return packages;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void addPackage(TafPackage pack) {
		packages.add(pack);
	}

	/**
	 * Linear search in insertion order that returns the first package whose name equals the
	 * argument, or null when none matches.
	 */
	public TafPackage getPackage(String name) {
		for ( TafPackage pack : packages ) {
			if ( pack.getName().equals(name)) return pack;
		}
		return null;
	}

	public void addError(String message) {
		errors.add(message);
	}

}
