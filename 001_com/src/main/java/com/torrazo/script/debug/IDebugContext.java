package com.torrazo.script.debug;

import java.io.Writer;

/**
 * A context that can be controlled by a debugger.
 * Its state is reported through the enums used by IDebugController.
 *
 */
public interface IDebugContext 
{
    /**
     * Enum for actions on the debug context
     */
    public enum DebugAction
    {
        /**
         * RUN and STEP are the only actions a debugger can pass to executeAction; how each one is
         * carried out is up to the implementing context.
         */
        RUN,
        STEP
    }

    /**
     * Used by the debugger to identify the context.
     */
    public String getName();
    
    /**
     * Used by the debugger to redirect output from the managed interpreter.
     */
    public void registerLogWriter(Writer iLoggingClass);
    
    /**
     * Execute the string in the context of the managed interpreter
     */
    public void eval(String iCmd);
    
    /**
     * Read the value of the variable in the context of the managed interpreter
     */
    public String readVar(String name);

    /**
     * Carries out a debug-specific action
     * @param iAction the action to carry out
     */
	public void executeAction(DebugAction iAction);
}
