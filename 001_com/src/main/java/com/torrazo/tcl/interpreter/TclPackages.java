package com.torrazo.tcl.interpreter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 
 * A method annotation to indicate what packages a TclCommand is a part of.
 * Requires {@link ReflectiveTclInterpreter.TclCommand} and is ignored otherwise.
 * 
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface TclPackages {
	/**
	 * The minimum package version required to access the TclCommand, defaults
	 * to {@link EPackageVersion#UNSET}
	 * 
	 * @return the minimum version
	 */
	EPackageVersion minVersion() default EPackageVersion.UNSET;

	/**
	 * The max package version to keep the TclCommand; when unset,
	 * {@link EPackageVersion#newest()} is used
	 * 
	 * @return the max package version
	 */
	EPackageVersion maxVersion() default EPackageVersion.UNSET;
}
