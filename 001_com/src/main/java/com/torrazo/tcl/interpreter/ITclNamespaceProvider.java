package com.torrazo.tcl.interpreter;

/**
 *  A namespace provider provides a default namespace for a given package version.
 *
 */
public interface ITclNamespaceProvider {

    /**
     * Callers may pass UNSET, which EPackageVersion.fromString returns for unrecognised strings.
     */
    public String getNamespace(EPackageVersion version);
    
}
