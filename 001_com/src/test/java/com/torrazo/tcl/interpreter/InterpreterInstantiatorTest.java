/*
 * Checks that InterpreterInstantiator hands the argument list to Tcl as argv0, argv and argc. It
 * also checks that, given a thread name, the instantiator runs the interpreter on a thread of that
 * name, which ends after setDisposeInterp(true).
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class InterpreterInstantiatorTest {

    /**
     * Overrides newInterpreter so that the instantiator works on a plain SimpleTCLInterpreter.
     */
    static class Instantiator extends InterpreterInstantiator {
        @Override
        protected SimpleTCLInterpreter newInterpreter(boolean eventQueueEnabled) {
            return new SimpleTCLInterpreter(eventQueueEnabled);
        }
    }

    @Test
    public void setsScriptArguments() {
        SimpleTCLInterpreter interp = new Instantiator().createInstance(false, Arrays.asList("prog", "a", "b c"), null);
        interp.evalScript("list $argv0 [llength $argv] [lindex $argv 1] $argc");
        // The first item becomes argv0 and the rest become argv, so argc is 2 and "b c" stays one
        // element, which list braces.
        assertEquals("prog 2 {b c} 2", interp.getResult());

        interp = new Instantiator().createInstance(false, Collections.<String>emptyList(), null);
        interp.evalScript("list $argv0 $argv $argc");
        // With an empty list, argv0 keeps fixed text, argv is empty and argc is 0.
        assertEquals("{executable name not set} {} 0", interp.getResult());
    }

    @Test
    public void runsTheInterpreterOnItsOwnThreadUntilDisposed() throws Exception {
        Instantiator instantiator = new Instantiator();
        final SimpleTCLInterpreter interp = instantiator.createInstance(true, Arrays.asList("prog"), "Test Tcl Thread");
        final CompletableFuture<Thread> thread = new CompletableFuture<Thread>();
        final CompletableFuture<String> result = new CompletableFuture<String>();
        // This is queued from the test thread, not run inline, so the runnable sees the
        // interpreter's own thread.
        interp.queueEvent(new Runnable() {
            public void run() {
                interp.evalScript("set argv0");
                result.complete(interp.getResult());
                thread.complete(Thread.currentThread());
            }
        });
        assertEquals("prog", result.get(10, TimeUnit.SECONDS));
        assertEquals("Test Tcl Thread", thread.get().getName());

        instantiator.setDisposeInterp(true);
        // The bounded join makes a thread that never stops fail the test instead of hanging it.
        thread.get().join(10000);
        assertFalse(thread.get().isAlive());
    }
}
