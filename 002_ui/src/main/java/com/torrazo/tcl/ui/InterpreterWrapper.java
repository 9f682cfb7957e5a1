/*
 * Runs Tcl scripts synchronously on the interpreter's event thread behind the ITclScriptEngine
 * interface. executeScript queues an event on the Jacl notifier and blocks until the thread
 * looping on waitAndDoOneEvent has run it. It then returns an already-completed future carrying
 * either the result or an ExecutionException.
 */
package com.torrazo.tcl.ui;

import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import tcl.lang.TCL;
import tcl.lang.TclEvent;

public class InterpreterWrapper implements ITclScriptEngine {
    private final SimpleTCLInterpreter interpreter;

    public InterpreterWrapper(SimpleTCLInterpreter interpreter) {
        this.interpreter = interpreter;
    }

    @Override
    public Future<String> executeScript(final String cmd) {
        // Atomic references carry values written on the interpreter thread back to the waiting
        // caller.
        final AtomicReference<String> result = new AtomicReference<>();
        final AtomicReference<ExecutionException> exception = new AtomicReference<>();
        //queue a TclEvent that evaluates the script on the interpreter's thread
        TclEvent e = new TclEvent() {
            @Override
            public int processEvent(int flags) {
                interpreter.evalScript(cmd);
                if (!interpreter.isSuccess()) {
                    exception.set(new ExecutionException(interpreter.getErrorString(), null));
                } else {
                    result.set(interpreter.getResult());
                }
                // Returning 1 tells the notifier the event was handled.
                return 1;
            }
        };

        // QUEUE_TAIL runs the script after events already queued.
        interpreter.getJaclInterpreter().getNotifier().queueEvent(e, TCL.QUEUE_TAIL);

        //sync on the event so we exit after result is ready
        e.sync();

        // After sync returns, processEvent has set exactly one reference: the result on success,
        // the exception on failure.
        return new PredefinedFuture<>(result.get(), exception.get());
    }

    @Override
    public SimpleTCLInterpreter getInterpreter() {
        return interpreter;
    }

    /**
     * A Future that is already done: cancel does nothing, and both get methods skip waiting,
     * throwing the stored exception or returning the result.
     */
    static class PredefinedFuture<T> implements Future<T> {
        final T result;
        final ExecutionException exception;

        PredefinedFuture(T result, ExecutionException exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            if (exception != null) {
                throw exception;
            }
            return result;
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws ExecutionException {
            if (exception != null) {
                throw exception;
            }
            return result;
        }
    }
}
