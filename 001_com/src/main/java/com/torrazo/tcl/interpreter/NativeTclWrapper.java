/*
 * Loads the native Tcl and bridge libraries when the class initialises, and wraps one native
 * interpreter with evaluation, command registration, traces, variables and an event queue. Each
 * package method that calls native code first sets the thread-local active interpreter to its
 * owner and restores the previous value in finally. This way, output printed by native code during
 * the call goes to that owner's streams. Native code calls back into private methods such as
 * runProc, traceCommand, runEvent and printOutput. The owner is held by a WeakReference and
 * cleared on dispose, so later callbacks find null.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltLibraryLoader;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class NativeTclWrapper {

    static final String[] NATIVE_LIBRARIES = { "tcl86.dll|libtcl8.6.so", "tcl_jni_bridge" };
	
    static void loadNativeLibraries() {
    	// No need to call explicitly.  Will be triggered by the static initializer below
    }
	
	static {
	    AltLibraryLoader ll =
            new AltLibraryLoader() {
                @Override
                protected void load(String filename) { System.load(filename); }
            };
        // A static initializer, so the first use of this class loads the libraries; each one is
        // loaded with System.load from a full path.
        ll.loadLibraries(NATIVE_LIBRARIES);
        // Must run after the libraries are loaded, because initIds0 is itself a native method from
        // them.
        initIds0();
	}
	
	private static native void initIds0();
	
	/**
	 * Counts interpreters per native thread pointer, so the stdout and stderr channels are set up
	 * only once per pointer. The first interpreter sees uses 0 and sets them up; a second one gets
	 * 1 from getAndIncrement and skips setup.
	 */
	private static final Map<Long,AtomicInteger> channelsSet = new HashMap<Long,AtomicInteger>();
	private static final ThreadLocal<NativeTCLInterpreter> active = new ThreadLocal<NativeTCLInterpreter>();
	
	private final WeakReference<NativeTCLInterpreter> interp;
	
	/** Should be accessed within the synchronized(this) block
     */
	private long interpreterPointer;
	
	/**
	 * Has no assignment in Java; the constructor reads it as the channel key right after
	 * createInterpreter0.
	 */
	private long tclThreadPointer;
	
	private String resultString;
	
	NativeTclWrapper(final NativeTCLInterpreter interp) {
		this.interp = new WeakReference<NativeTCLInterpreter>(interp);
		// The following ensures that any events that are generated are linked with the appropriate interpreter
		final NativeTCLInterpreter oldActive = active.get();
		active.set(interp);
		try {
			createInterpreter0();
            long id = tclThreadPointer;
			int uses = 0;
			synchronized (channelsSet) {
				if (!channelsSet.containsKey(id)) {
					channelsSet.put(id, new AtomicInteger(1));
				} else {
					uses = channelsSet.get(id).getAndIncrement();
				}
			}
			if (uses==0) {
				setupTclOutputChannel0("stdout",2);
				setupTclOutputChannel0("stderr",3);
			}
		} finally {
			active.set(oldActive);
		}
	}

	private native void createInterpreter0();
	private native void setupTclOutputChannel0(String channelName,int channelId);

	
	synchronized void dispose() {
		// Only the reset to 0 here assigns this field in Java, so a second dispose does nothing.
		// Clearing the weak reference makes later callbacks see no owner.
		if (interpreterPointer!=0) {
			deleteInterpreter0();
			interpreterPointer = 0;
			interp.clear();
		}
	}

    private native void deleteInterpreter0();
    
    @SuppressWarnings("unused")
    private static void printOutput(int id,String text) {
    	// Output goes to the interpreter active on this thread; id 2 is stdout, id 3 is stderr,
    	// and other ids are dropped.
    	final NativeTCLInterpreter a = active.get();
    	if (a!=null) {
    		a.printOutput(id, text);
    	} else {
    		// No interpreter registered for this thread, so fall back to the process streams
    		if (id==2) {
    			System.out.print(text);
    		} else
    		if (id==3) {
    			System.err.print(text);
    		}
    	}
    }

    // ************************************************************************
    // 
    // EVALUATION OF SCRIPTS
    //
    // ************************************************************************
    
    enum EvalFlag {
    	RESET_ERROR(1),
    	SAVE_STATE(2);
    	/**
    	 * Bit values combined with OR; RESET_ERROR plus SAVE_STATE gives 3, and no flags gives 0.
    	 */
    	final int value;
    	private EvalFlag(int v) {
    		this.value = v;
    	}
    	
    }

	TclResult eval(String script,EvalFlag... flags) {
	    NativeTCLInterpreter oldActive = active.get();
	    active.set(interp.get());
	    try {
    		int flagsArg = 0;
    		for (EvalFlag flag : flags) {
    			flagsArg = flagsArg | flag.value;
    		}
    		return eval1(script,flagsArg);
	    } finally {
	        active.set(oldActive);
	    }
	}
	
	private native TclResult eval1(String script,int flags);
	
	static class TclResult {
		final int code;
		final String result;
		final Map<String,String> error;
		
        TclResult(final int code, final String result, final String[] error) {
            this.code = code;
            this.result = result;
            if (error==null) {
                this.error = Collections.emptyMap();
            } else {
                Map<String,String> ee = new HashMap<String,String>();
                // The native error array alternates key and value, so {"k1","v1","k2","v2"} gives
                // the map k1=v1, k2=v2.
                for (int i=0;i<error.length;i+=2) {
                    ee.put(error[i],error[i+1]);
                }
                this.error = Collections.unmodifiableMap(ee);
            }
        }
        
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append(code).append('=').append(result);
            if (!error.isEmpty()) {
                sb.append('[');
                for (final Map.Entry<String,String> entry : error.entrySet()) {
                    sb.append(entry.getKey())
                      .append('=')
                      .append(entry.getValue())
                      .append(',');
                }
                // Drops the trailing comma, giving for example "1=msg[k1=v1]".
                sb.setLength(sb.length()-1);
                sb.append(']');
            }
            return sb.toString();
        }
	}
	
	@SuppressWarnings("unused")
	private TclResult createResult(int code,String result,String[] error) {
		return new TclResult(code,result,error);
	}

    // ************************************************************************
    // 
    // COMMANDS
    //
    // ************************************************************************

	void registerProc(String name,int identifier) {
	    NativeTCLInterpreter oldActive = active.get();
	    active.set(interp.get());
	    try {
		   	registerProc1(name,identifier);
	    } finally {
	        active.set(oldActive);
	    }
	}
	
	private native void registerProc1(String name,int identifier);
	
	void unregisterProc(String name) {
	    NativeTCLInterpreter oldActive = active.get();
	    active.set(interp.get());
	    try {
	        unregisterProc1(name);
	    } finally {
	        active.set(oldActive);
	    }
	}
	
	private native void unregisterProc1(String name);
	
	// Called from Tcl
	@SuppressWarnings("unused")
	private String runProc(int procedureId,String[] args) throws Exception {
		return interp.get().runProc(procedureId,args);
	}

    // ************************************************************************
    // 
    // TRACE
    //
    // ************************************************************************

	void registerTrace(int level) {
        NativeTCLInterpreter oldActive = active.get();
        active.set(interp.get());
        try {
            // traceAll is always false from here; only the level comes from the caller.
            registerTrace0(level,false);
        } finally {
            active.set(oldActive);
        }
	}

	private native void registerTrace0(int level,boolean traceAll);
	
	void unregisterTrace() {
        NativeTCLInterpreter oldActive = active.get();
        active.set(interp.get());
        try {
            unregisterTrace0();
        } finally {
            active.set(oldActive);
        }
	}
	   
	private native void unregisterTrace0();
	
	// Called from Tcl
	@SuppressWarnings("unused")
	private void traceCommand(int level,String orig,String[] args) {
		NativeTCLInterpreter i = interp.get();
		if (i!=null) {
			i.traceCommand(level, orig, args);
		}
	}

    // ************************************************************************
    // 
    // VARIABLES
    //
    // ************************************************************************
    
	public void setVar(String name, String value) {
        NativeTCLInterpreter oldActive = active.get();
        active.set(interp.get());
        try {
            setVar0(name,value);
        } finally {
            active.set(oldActive);
        }
	}
	
	private native void setVar0(String name, String value);

	public String getVar(String name) {
        NativeTCLInterpreter oldActive = active.get();
        active.set(interp.get());
        try {
            String value = getVar0(name);
            // A null from the native side means the variable could not be read, and it becomes an
            // exception naming the variable.
            if (value==null) {
            	throw new RuntimeException("Unable to get value of "+name);
            }
            return value;
        } finally {
            active.set(oldActive);
        }
	}

	private native String getVar0(String name);
	
    // ************************************************************************
    // 
    // EVENT LOOP
    //
    // ************************************************************************

	private final Map<Integer,Runnable> eventById = new HashMap<Integer,Runnable>();
	private int nextEventId;
	
    synchronized void queueEvent(Runnable r) {
		if (interpreterPointer!=0) {
			// A null runnable queues id 0. Stored ids start at 1, so runEvent finds nothing for 0
			// and runs nothing.
			int id = 0;
			if (r!=null) {
				synchronized (eventById) {
					id = ++nextEventId;
					eventById.put(id,r);
				}
			}
			queueEvent1(id);
		}
	}
    
    private native boolean queueEvent1(int id);
    
    @SuppressWarnings("unused")
	private void runEvent(int id) {
    	Runnable r;
		synchronized (eventById) {
			// Removing the entry makes each event run at most once. It runs outside the lock, so
			// the runnable can queue further events.
			r = eventById.remove(id);
		}
		if (r!=null) {
			r.run();
		}
	}
    
    boolean doOneEvent(int maxDelay) {
        NativeTCLInterpreter oldActive = active.get();
        active.set(interp.get());
        try {
            // Passes maxDelay straight through and returns whatever the native call reports.
            return doOneEvent0(maxDelay);
        } finally {
            active.set(oldActive);
        }
	}
	private native boolean doOneEvent0(int maxDelay);
	

}
