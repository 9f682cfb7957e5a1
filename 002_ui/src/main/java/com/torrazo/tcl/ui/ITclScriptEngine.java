/*
 * Runs Tcl scripts, each returning a future result, and exposes the SimpleTCLInterpreter behind
 * them.
 */
package com.torrazo.tcl.ui;

import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;

import java.util.concurrent.Future;

public interface ITclScriptEngine {
    Future<String> executeScript(String cmd);

    @Deprecated
    SimpleTCLInterpreter getInterpreter();
}
