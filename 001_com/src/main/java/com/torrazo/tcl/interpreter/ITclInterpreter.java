package com.torrazo.tcl.interpreter;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Logger;

import tcl.lang.AlteraInterp;

/**
 * After evalScript, isSuccess, getResult and getErrorString report the outcome of that script.
 * Commands registered through addCommandProfile stay listed in getRegisteredCommands and
 * getCommandProfiles until removeCommandProfile is called.
 */
public interface ITclInterpreter
{

    /**
     * Set where the "puts stdout" commands should redirect to. You should close the output stream
     * when you are done. (for example - use the command to set it back to the default and close 
     * your custom stream).
     * 
     * @param os
     * @return the previous tcl object
     */
    public Object setStdout(OutputStream os);
    
    /**
     * Set where the "puts stderr" commands should redirect to. You should close the output stream
     * when you are done. (for example - use the command to set it back to the default and close 
     * your custom stream).
     * 
     * @param os
     * @return the previous tcl object
     */
    public Object setStderr(OutputStream os);
    
    /**
     * InterpreterInstantiator queues an empty event here to wake its event loop, so a queued event
     * must be able to end a pending wait for events.
     */
    public void queueEvent(Runnable e);
    
    /**
     * Evaluates a Tcl Script
     * @param iCmd
     *      the script you wish to run
     */
    public void evalScript(String iCmd);
    
    /**
     * Whether the tcl script evaluated successfully
     * @return whether the tcl script evaluated successfully
     */
    public boolean isSuccess();
    
    /**
     * The result of the tcl script
     * 
     * @return result of the tcl command. 
     * This can be null (i.e. a procedure returning null and no other commands
     * are run afterwards).
     */
    public String getResult();

    /**
     * The tcl error after the script has been run.
     * This is null if there was no error.
     * @return error string.
     */
    public String getErrorString();

    /**
     * Add a command to the Tcl interpreter to be executed 
     * in response to a given Tcl command
     * 
     * @param profile    the command to be registered
     */
    public void addCommandProfile(ISimpleTclCommand profile);

    /**
     * Removes the profile and corresponding
     * internal command associated with that profile
     * @param profile
     */
    public void removeCommandProfile(ISimpleTclCommand profile);

    /**
     * Return the underlying Jacl interpreter.
     */
    @Deprecated
    public AlteraInterp getJaclInterpreter ();

    /**
     * Expose the logger of this interpreter.
     */
    public Logger getLogger ();

    /**
     * Return the list of the command names registered using addCommandProfile()
     */
    public List<String> getRegisteredCommands ();

    /**
     * Return the list of the registered command profiles.
     *
     */
    public List<ISimpleTclCommand> getCommandProfiles ();

    public boolean isCommandComplete(String cmd);
}
