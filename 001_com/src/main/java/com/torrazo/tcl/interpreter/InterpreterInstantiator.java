/*
 * Builds a SimpleTCLInterpreter through the subclass hook newInterpreter and seeds argv0, argv and
 * argc from the script arguments. When the event queue is enabled, a dedicated thread creates the
 * interpreter, then processes events until setDisposeInterp(true) is called, and finally disposes
 * it on that same thread. In that mode, createInstance blocks until the interpreter exists.
 * Without the queue, the interpreter is created on the calling thread.
 */
package com.torrazo.tcl.interpreter;

import java.util.Collections;
import java.util.List;

/**
 * Instantiates an Interpreter.
 *
 */
public abstract class InterpreterInstantiator
{
    /**
     * Written by whichever thread runs createTclInterpreter; in queue mode the caller reads it
     * only after the lock handshake.
     */
    private SimpleTCLInterpreter interpreter;
    private Thread eventQueueThread;
    private boolean disposeInterp = false;
    
    /**
     * Subclasses supply the concrete interpreter; the flag tells it whether events will be pumped
     * by the queue thread.
     */
    protected abstract SimpleTCLInterpreter newInterpreter(boolean eventQueueEnabled);
    
    public SimpleTCLInterpreter createInstance(boolean tclEventQueueEnabled, final List<String> scriptArguments, String threadName)
    {
        if (tclEventQueueEnabled)
        {
            final Object lock = new Object();
            if (threadName == null)
            {
                threadName = "Tcl Event Queue";
            }
            eventQueueThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // Creating the interpreter while holding the lock means the waiting caller
                    // either finds it already set or is woken by notifyAll after it is set.
                    synchronized(lock)
                    {
                        // the interpreter is created on the event queue thread
                        createTclInterpreter(scriptArguments, true);
                        lock.notifyAll();
                    }
                    
                    // The flag is checked only after an event has been handled, so disposal waits
                    // for the current waitAndDoOneEvent call to return.
                    do
                    {
                        interpreter.waitAndDoOneEvent();
                    } while (!getDisposeInterp());
                    
                    interpreter.dispose();
                }
            }, threadName);
            
            eventQueueThread.start();
            
            synchronized(lock)
            {
                // The loop guards against spurious wakeups; if the thread has already created the
                // interpreter, no wait happens at all.
                while (interpreter == null)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // Clears the interrupt flag and keeps waiting, so an interrupt does not
                        // cut the handshake short.
                        Thread.interrupted();
                    }
                }
            }
        }
        else
        {
            createTclInterpreter(scriptArguments, false);
            eventQueueThread = null;
        }
        
        return interpreter;
    }
    
    protected boolean getDisposeInterp() 
    {
        return disposeInterp;
    }

    public void setDisposeInterp(boolean disposeInterp)
    {
        // Precondition: createInstance must have run, because the wake-up event is queued on the
        // interpreter.
        this.disposeInterp = disposeInterp;
        if (disposeInterp)
        {
            // this will ensure that the waitAndDoOneEvent()
            // in the event loop will be awaken
            interpreter.queueEvent(new Runnable() { public void run() {
                
            }});
        }
    }
    
    private void createTclInterpreter(List<String> scriptArguments, boolean eventQueueEnabled)
    {
        /*
         * $argv0 holds the program name, $argv holds the arguments
         * passed to the program, and $argc holds the number of
         * arguments passed to the program.
         */
        interpreter = newInterpreter(eventQueueEnabled);
        interpreter.setVerboseError(true);
        // For ["prog", "a", "b"]: argv0 is "prog", argv is {a b}, and argc is "2". For an empty
        // list, argv0 gets a placeholder text and argc is "0".
        if (scriptArguments.size() >= 1)
        {
        	interpreter.setScalarVariable("argv0", scriptArguments.get(0));
        }
        else
        {
        	interpreter.setScalarVariable("argv0", "executable name not set");
        }
        if (scriptArguments.size() >= 2)
        {
            List<String> argv = scriptArguments.subList(1, scriptArguments.size());
        	interpreter.setListVariable("argv", argv);
        	interpreter.setScalarVariable("argc", Integer.toString(argv.size()));
        }
        else
        {
        	List<String> empty = Collections.emptyList();
        	interpreter.setListVariable("argv", empty);
        	interpreter.setScalarVariable("argc", "0");
        }
    }
    
}
