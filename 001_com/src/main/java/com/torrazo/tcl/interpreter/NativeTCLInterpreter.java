/*
 * Runs Tcl scripts through a native interpreter held by a NativeTclWrapper, and takes error
 * tracking and, when bypass is off, command registration from SimpleTCLInterpreter. sanityCheck
 * creates the wrapper on the first call that needs it, and from then on only that thread may use
 * it. Each registered command gets an integer identifier that is passed to the native side. When
 * Tcl invokes the command, the wrapper calls runProc: in bypass mode a mapped identifier runs the
 * Java command directly, and otherwise the call is rebuilt as a catch script for the superclass.
 * Text written to the native stdout and stderr channels comes back through printOutput to the
 * streams set here.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltLibraryLoader;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tcl.lang.TCL;

public class NativeTCLInterpreter extends SimpleTCLInterpreter implements ITclInterpreter {

    public static void loadNativeLibraries() {
        NativeTclWrapper.loadNativeLibraries();
    }
    
    /**
     * Read once at class load from the BYPASS_JACL environment variable, and used only by the
     * package-private no-argument constructor.
     */
    private static boolean BYPASS_JACL = calcBypassJacl();
    
    private static boolean calcBypassJacl() {
        String bypassSwitch = System.getenv("BYPASS_JACL");
        // The match ignores case, so "TRUE" and "True" also enable bypass; an unset variable or
        // any other value leaves it off.
        if (bypassSwitch!=null && bypassSwitch.toLowerCase().equals("true")) {
            return true;
        }
        return false;
    }
    
    private final boolean bypassJacl;
    /**
     * Volatile because queueEvent reads it from threads other than the interpreter thread; it is
     * null before the first sanityCheck and after dispose.
     */
    private volatile NativeTclWrapper wrapper;
    /**
     * Makes creation happen once: compareAndSet lets only the first caller of sanityCheck build
     * the wrapper.
     */
    private final AtomicBoolean interpreterCreated = new AtomicBoolean();
    private Thread creationThread;
    private String previousResult;
    private PrintStream                     interpreterOut = System.out;
	private PrintStream                     interpreterErr = System.err;
    /**
     * Set by runProc when a callback fails and cleared at the start of each evalScript, so it
     * describes only the latest evaluation.
     */
    private Exception latestCallbackException;
    /**
     * Used only in bypass mode; maps the identifier given to the native registerProc to the Java
     * command it stands for.
     */
    private final Map<Integer,ISimpleTclCommand> commands = new HashMap<Integer,ISimpleTclCommand>();
    private ITclLogger commandLogger;
    final Object isolationLock = new Object();
    
    NativeTCLInterpreter() {
        this(false, BYPASS_JACL);
    }

    public NativeTCLInterpreter(boolean eventQueueEnabled, boolean bypassJacl) {
        super(eventQueueEnabled);
        this.bypassJacl = bypassJacl;
    }

    @Override
    public void dispose() {
        // The delete has to be run on the same thread as the creator
        if (!isInterpreterThread()) {
            throw new IllegalThreadStateException();
        }
        // The field is cleared before the native interpreter is deleted, so a concurrent
        // queueEvent sees null and drops its event instead of reaching a dying wrapper.
        final NativeTclWrapper w = wrapper;
        wrapper = null;
        w.dispose();
    }
    
    protected boolean isBypassJacl() {
        return bypassJacl;
    }
    

    @Override
    public Object setStdout(OutputStream outs) {
        Object current = interpreterOut;
        // A null stream turns that output off, because printOutput skips null streams. The
        // previous PrintStream is returned as an Object so the caller can restore it.
        interpreterOut = (outs != null) ? new PrintStream(outs) : null;
        return current;
    }

    @Override
    public Object setStderr(OutputStream errs) {
        Object current = interpreterErr;
        interpreterErr = (errs != null) ? new PrintStream(errs) : null;
        return current;
    }
    
    @Override
    public void evalScript(String scriptContents) {
        sanityCheck();
        super.clearErrors();
        latestCallbackException = null;
        String exceptionString = null;
        // Every evaluation passes RESET_ERROR (bit value 1) to the native eval.
        NativeTclWrapper.TclResult r = wrapper.eval(scriptContents,NativeTclWrapper.EvalFlag.RESET_ERROR);
        int code = r.code;
        // Translate special cases
        if (code!=0) {
            // Code 0 means success; any other code builds a message and reports it through errorF.
            exceptionString = "";
            switch (code) {
            case TCL.ERROR: {
                // In verbose mode the message is the "-errorinfo" entry of the error map, or an
                // empty string if that entry is missing; otherwise it is the plain result text.
                if (isVerboseError()) {
                    String ei = r.error.get("-errorinfo");
                    if (ei!=null) {
                        exceptionString += ei;
                    }
                } else {
                    exceptionString = r.result;
                }
                break;
            }
            case TCL.BREAK: {
                exceptionString = "invoked \"break\" outside of a loop";
                break;
            }
            case TCL.CONTINUE: {
                exceptionString = "invoked \"continue\" outside of a loop";
                break;
            }
            default: {
                // For example, code 5 gives "command returned bad error code: 5".
                exceptionString = "command returned bad error code: " + code;
            }
            }
            errorF(null, "%s", exceptionString);
        }
        // Stored even when evaluation fails, so getResult then returns the error text left by Tcl.
        previousResult = r.result;
    }
    
    @Override
    public boolean isSuccess() {
        return super.isSuccess();
    }

    @Override
    public String getResult() {
        return previousResult;
    }
    
    @Override
    public <T> T getVar(String variableName, Class<T> type) {
        sanityCheck();
        // wrapper.getVar throws a RuntimeException when the variable has no value; a failed type
        // conversion is wrapped in a RuntimeException as well.
        String value = wrapper.getVar(variableName);
        try {
            return SimpleTclCommandHelper.convertTclStringToObject(value,type);
        } catch (TclObjectConverter.TclConvertException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public boolean setScalarVariable(String varName, String varValue) {
        sanityCheck();
        // The value goes through the helper's Tcl string conversion before it is set; the method
        // returns true unless an exception is thrown.
        String value = SimpleTclCommandHelper.convertObjectToTclString(varValue);
        wrapper.setVar(varName,value);
        return true;
    }
    
    @Override
    public boolean setListVariable(String varName, List<String> varValues) {
        sanityCheck();
        String value = SimpleTclCommandHelper.convertObjectToTclString(varValues);
        wrapper.setVar(varName,value);
        return true;
    }
    
    @Override
    public void addCommandProfile(ISimpleTclCommand stc) {
    	sanityCheck();
    	// Reuses the identifier if this command object is already in the map; otherwise it takes
    	// the lowest free non-negative key, for example 2 when keys {0,1,3} are taken.
    	final int commandIdentifier = getCommandIdentifier(stc);
        final String name = normaliseName(stc.getName());
    	// In bypass mode the command is validated and stored locally. A failure is reported
    	// through errorF and returns before the native proc is registered.
    	if (bypassJacl)
        {
            try {
                SimpleTclCommandHelper.validate(stc);
            } catch (SimpleTclCommandHelper.TclCommandException e) {
                errorF(name, e.getFmt(), e.getArgs());
                return;
            }

            try {
                commands.put(commandIdentifier, stc);
            } catch (IndexOutOfBoundsException e) {
                errorF(name,"Could not add command %s.",name);
                return;
            }
        } else {
            super.addCommandProfile(stc);
        }
    	// Both modes register the native proc under the fully qualified name, so Tcl calls always
    	// come back through runProc with this identifier.
    	wrapper.registerProc(name,commandIdentifier);
    }


    @Override
    public void removeCommandProfile(ISimpleTclCommand commandProfile) {
    	final String name = normaliseName(commandProfile.getName());
        if (bypassJacl) {
        	// For a command that is not in the map, getCommandIdentifier returns a fresh free key,
        	// so this remove changes nothing.
        	commands.remove(Integer.valueOf(getCommandIdentifier(commandProfile)));
        } else {
        	super.removeCommandProfile(commandProfile);
        }
        wrapper.unregisterProc(name);
    }
    
    private String normaliseName(String name) {
        // For example, "foo" becomes "::foo", while "::ns::foo" is left as it is.
        if (!name.startsWith("::")) {
            name = "::" + name;
        }
        return name;
    }

    @Override
    public List<ISimpleTclCommand> getCommandProfiles() {
        if (bypassJacl) {
            return Collections.unmodifiableList(new ArrayList<ISimpleTclCommand>(commands.values()));
        }
        return super.getCommandProfiles();
    }
    
    /*
     * Dispatch a command. Called from JNI
     */
    String runProc(int procedureId, String[] args)
    throws Exception
    {
    	// args[0] holds the command name as Tcl invoked it; the rest are its arguments.
    	String name = normaliseName(args[0]);
    	if (bypassJacl) {
        	final ISimpleTclCommand cmnd = commands.get(procedureId);
        	if (cmnd!=null) {
        		setMostRecentSimpleTclCommand(cmnd);
        		try {
        			return dispatchProc(cmnd,args);
        		} catch (Exception e) {
        			// Kept so the caller can find the Java exception after the native eval reports
        			// an error, then rethrown to the native caller.
        			latestCallbackException = e;
        			throw e;
        		}
        	}
    	}
		
        // Reached when bypass is off, or when no Java command is mapped to procedureId.
        StringBuilder command = new StringBuilder();
        String resultVarName = "native_tcl_result_variable";
        
        // Builds a script that runs the command under catch with each argument quoted as a list
        // element, so no substitution happens. For example, args {"foo","x","y z"} gives "catch {
        // ::foo x {y z}\n} native_tcl_result_variable".
        command.append("catch { ");
        command.append(name);
        
        for (int i = 1; i < args.length; i++) {
            command.append(" ");
            // Quoting each argument as a one-element list stops substitution inside it; "y z"
            // becomes {y z}.
            command.append(SimpleTclCommandHelper.convertObjectToTclString(Collections.singletonList(args[i])));
        }
        
        command.append("\n} ");
        command.append(resultVarName);

        dispatchProc(command);
        
        // catch returns 0 when the command succeeds; any other result means the result variable
        // holds the error message instead of the return value.
        if (!super.getResult().equals("0")) {
            String exceptionString = super.getVar(resultVarName,String.class);
            latestCallbackException = new RuntimeException(exceptionString);
            throw latestCallbackException;
        }
        
        return super.getVar(resultVarName,String.class);
        
    }
    
    private int getCommandIdentifier(ISimpleTclCommand command) throws IndexOutOfBoundsException {
        if (commands.containsValue(command)) {
            return getCommandIdentifierFromCommand(command);
        } else {
            return generateNewCommandIdentifier();
        }
    }


    private int getCommandIdentifierFromCommand(ISimpleTclCommand command) {
        for (Map.Entry<Integer,ISimpleTclCommand> c : commands.entrySet()) {
            if (c.getValue().equals(command)) {
                return c.getKey();
            }
        }
        return -1;
    }
    
    private int generateNewCommandIdentifier() throws IndexOutOfBoundsException {
        int i;
        for (i = 0; i <= Integer.MAX_VALUE; i++) {
            if (!commands.containsKey(Integer.valueOf(i))) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }
    
    protected String dispatchProc(final ISimpleTclCommand cmnd, final String[] args) throws Exception {
        return SimpleTclCommandHelper.executeCommand(cmnd, args, this);
    }
    
    protected void dispatchProc(final StringBuilder command) {
        super.evalScript(command.toString(), false);
    }
    
    public void setLogger(ITclLogger logger, int level) {
        sanityCheck();
        // Does nothing when there was no logger and none is being set.
        if (logger==null && commandLogger==null) {
            return;
        }
        // The existing trace is removed before a new one is added, so at most one native trace is
        // registered at a time.
        if (commandLogger!=null) {
            wrapper.unregisterTrace();
        }
        commandLogger = logger;
        if (logger!=null) {
            wrapper.registerTrace(level);
        }
    }
    
    public void traceCommand(int level,String orig, String[] args) {
        if (commandLogger!=null) {
            // Reached from NativeTclWrapper.traceCommand when the native trace fires.
            commandLogger.traceCommand(level, orig, args);
        }
    }

	private void sanityCheck() {
		// The first caller creates the native interpreter and becomes the only thread allowed to
		// use it.
		if (interpreterCreated.compareAndSet(false, true)) {
            wrapper = new NativeTclWrapper(this);
            creationThread = Thread.currentThread();
			// Tcl paths use forward slashes, so "C:\x\bin" becomes "C:/x/bin".
			String tclLibPath = AltLibraryLoader.getQuartusBinDir().getPath().replace(File.separatorChar,'/');
            StringBuilder script = new StringBuilder();
            // tcl_library becomes the bin directory joined with "tcl" plus the running Tcl
            // version, for example ".../tcl8.6", and init.tcl is then sourced from there.
            script.append(String.format("set tcl_library [ file join {%s} \"tcl[info tclversion]\" ]\n",tclLibPath)); // The tcl_library should be set before calling init.tcl
            script.append("source [ file join $tcl_library init.tcl ]\n");
			wrapper.eval(script.toString());
			// A subclass hook that runs once, after init.tcl and before any caller's script.
			setupInterpreter();
        }
        // Every later call from another thread fails, because the native interpreter must stay on
        // the thread that created it.
        if (!Thread.currentThread().equals(creationThread)) {
            throw new IllegalStateException("Expected to run on thread "
                    + creationThread.getName() + " but got Thread "
                    + Thread.currentThread().getName() + " instead.");
        }
    }

	/**
    * Runs the event directly when called on the interpreter thread, otherwise
    * queues it on the native Tcl event queue.
    */
    @Override
    public void queueEvent(Runnable r) {
    	if (!isInterpreterThread()) {
    		// Before creation or after dispose the wrapper is null, and the event is dropped.
    		NativeTclWrapper w = wrapper;
    		if (w!=null) {
    			w.queueEvent(r);
    		}
    	} else {
    		r.run();
    	}
    }

	/**
    * waits and does one event on the Tcl event queue
    */
    @Override
    public void waitAndDoOneEvent() {
        while (!Thread.currentThread().isInterrupted()) {
            // Waits up to 1000 ms per call and repeats until the native side returns true or the
            // thread is interrupted.
            boolean doneNativeQueue = wrapper.doOneEvent(1000);
            if (doneNativeQueue) {
                // Finished processing events.
                break;
            }
        }
    }

    protected void setupInterpreter() {
	}

	void printOutput(int id, String text) {
	    PrintStream ps;
		// Ids 2 and 3 match the channel ids that NativeTclWrapper's constructor registers for
		// stdout and stderr; any other id is ignored.
		switch (id) {
		case 2: // stdout
		    ps = interpreterOut;
			break;
		case 3: // stderr
            ps = interpreterErr;
			break;
		default:
			return;
		}
		if (ps!=null) {
		    ps.print(text);
		    ps.flush();
		}
	}

	NativeTclWrapper getInterpreterPointer() {
		return wrapper;
	}

	Exception getLatestCallbackException() {
	    return latestCallbackException;
	}
	
	public static interface ITclLogger {
	    void traceCommand(int level,String orig, String[] args);
	}
}
