package com.torrazo.script.debug;

/**
 * The debugger, which manages debug contexts.
 */
public interface IDebugController 
{
    /**
     * Run state of a context
     */
    enum DebugState
    {
        /**
         * Passed to IDebugController.stateChanged as the new run state of a context.
         */
        RUNNING,
        STOPPED
    }
    
    public void close();
    
    /**
     * Add a debug context to the debugger
     * 
     */
    public void addDebugContext(IDebugContext iContext);
    
    /**
     * Notify that the state of the context has changed
     */
    public void stateChanged(IDebugContext iContext, DebugState newState);
}
