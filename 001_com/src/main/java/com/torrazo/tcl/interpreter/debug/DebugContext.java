/*
 * Per-name debug state for an interpreter, covering trace and log output and breakpoint pauses.
 * Messages are formatted from per-style templates and sent to a registered writer, to an in-memory
 * buffer while tracing has no writer, and to an append-mode log file. breakpoint parks the
 * interpreter thread on the restart semaphore while another thread calls executeAction, eval or
 * readVar. eval hands its script over through evalExpr and waits on evalDone until the script has
 * run. Most state is guarded by this object's monitor, and breakpoint does not hold the monitor
 * while it waits.
 */
package com.torrazo.tcl.interpreter.debug;

import com.torrazo.script.debug.IDebugContext;
import com.torrazo.script.debug.IDebugController;
import com.torrazo.script.debug.IDebugController.DebugState;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import tcl.lang.AlteraInterp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class DebugContext implements IDebugContext {

    private final DebugInterface dbi;
    private final String name;
    /**
     * Set by STEP and cleared on entering breakpoint, so a single step stops only once.
     */
    private boolean stopBeforeNext = false;
    /**
     * Starts with no permits; each release lets the waiting breakpoint loop wake up once.
     */
    private final Semaphore restart;
    /**
     * Script waiting to run; eval sets it and breakpoint takes and clears it under the lock.
     */
    private String evalExpr = null;
    /**
     * Released once after each requested script has run, which lets the blocked eval call return.
     */
    private final Semaphore evalDone;
    private DebugState state;
    /**
     * Non-null only while breakpoint is stopped; readVar reads variables through it.
     */
    private AlteraInterp interp;
    private Writer logWriter;
    // keep track of indent level when tracing...
    private int indent;
    /**
     * Cache of indent strings; entry n is the prefix for nesting level n.
     */
    private List<String> indents;
    private String indentStr = "";
    private boolean traceEnabled;
    /**
     * Holds trace output produced while tracing is on but no writer is registered;
     * registerLogWriter replays it.
     */
    private StringBuilder delayedTrace;
    /**
     * Separate from logWriter. It receives a copy of every message and is flushed after each one.
     */
    private Writer logFile;

    DebugContext(DebugInterface dbi, String contextName) {
        this.dbi = dbi;
        this.name = contextName;
        restart = new Semaphore(0);
        evalDone = new Semaphore(0);
        state = DebugState.RUNNING;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void registerLogWriter(java.io.Writer writer) {
        Writer prevWriter = null;
        synchronized (this) {
            // Registering the current writer again does nothing, so buffered output is not
            // replayed twice.
            if (writer == logWriter) {
                return;
            }
            prevWriter = logWriter;
            logWriter = writer;
            // Buffered trace is written to the new writer once, then dropped.
            if (writer != null && delayedTrace != null) {
                try {
                    writer.write(delayedTrace.toString());
                } catch (IOException ex) {
                    // ignore
                }
                delayedTrace = null;
            }
        }

        // The old writer is flushed outside the monitor, so logging from other threads is not held
        // up by the flush.
        if (prevWriter != null) {
            try {
                prevWriter.flush();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    synchronized void setTraceEnabled(boolean enable) {
        traceEnabled = enable;
    }

    synchronized public void setLoggingFilename(String logFilename) {
        // Any open file is closed first, so passing null simply turns file logging off.
        if (logFile != null) {
            try {
                logFile.close();
            } catch (IOException ex) {
            }
            logFile = null;
        }
        if (logFilename != null) {
            try {
                File file = new File(logFilename);
                boolean exists = file.exists();
                // Opens in append mode. The header is written only when the file is new, and each
                // call appends a start line with the current date and time.
                logFile = new FileWriter(file, true);
                if (!exists) {
                    // header
                    logFile.append(TclDebugMsgs.LOGFILE_HEADER.toString());
                }
                // dateTime
                String dateTime = AltString.dateTime();
                String message = String.format(TclDebugMsgs.LOGFILE_START.toString(), dateTime);
                logFile.append(message);
            } catch (IOException ex) {

            }
        }
    }

    synchronized public boolean isLogOrTraceEnabled() {
        return traceEnabled || logFile != null;
    }

    enum Style {
        ACTION, TRACE, DEBUGTRACE, RESULT, DEBUGRESULT;
    };

    /**
     * Maps each style to the text of the TclDebugMsgs constant named "LOGFILE_" plus the style
     * name. A style without such a constant gets no entry.
     */
    static final Map<Style, String> formats = new EnumMap<Style, String>(Style.class);

    static {
        for (Style style : Style.values()) {
            try {
                formats.put(style, TclDebugMsgs.valueOf("LOGFILE_" + style.name()).toString());
            } catch (IllegalArgumentException ex) {

            }
        }
    }

    public synchronized void logAction(String message) {
        // Actions always print at indent level 0 and reset nesting for the commands that follow.
        setIndent(0);
        logMessage(Style.ACTION, message);
    }

    public synchronized void logCommand(String message) {
        Style style = (state == DebugState.RUNNING) ? Style.TRACE : Style.DEBUGTRACE;

        // The command is printed at the current depth before the level rises. With logResult
        // lowering it again, command A prints at 0, inner B at 1, B's result at 1, and A's result
        // at 0.
        logMessage(style, indentStr, xmlTidy(message));
        setIndent(indent + 1);
    }

    public synchronized void logResult(String message) {
        setIndent(indent - 1);
        // Empty results print nothing but still lower the indent, which keeps nesting balanced.
        if (message.length() > 0) {
            Style style = (state == DebugState.RUNNING) ? Style.RESULT : Style.DEBUGRESULT;
            logMessage(style, indentStr, xmlTidy(message));
        }
    }

    private String xmlTidy(String input) {
        // "&" must be replaced before "<"; otherwise the "&" in "&lt;" would be escaped again.
        return input.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
    }

    /**
     * Negative levels are clamped to 0. Indent strings are cached, and each level adds two
     * non-breaking spaces, so level 2 is "&nbsp;" repeated four times.
     */
    private void setIndent(int indent) {
        if (indent < 0) {
            indent = 0;
        }
        this.indent = indent;
        if (indents == null) {
            indents = new ArrayList<String>();
            indents.add("");
        }
        while (indents.size() <= this.indent) {
            indents.add(indents.get(indents.size() - 1) + "&nbsp;&nbsp;");
        }
        indentStr = indents.get(this.indent);
    }

    /**
     * Callers hold the monitor. A registered writer takes priority over the buffer, the buffer is
     * used only when tracing is on, and the log file gets every message either way.
     */
    private void logMessage(Style style, Object... args) {
        String format = formats.get(style);
        String htmlText = String.format(format, args);

        if (logWriter != null) {
            try {
                logWriter.append(htmlText);
            } catch (IOException ex) {
                // After a write failure the writer is dropped, so later messages go to the buffer
                // if tracing is on.
                logWriter = null;
            }
        } else if (traceEnabled) {
            if (delayedTrace == null) {
                delayedTrace = new StringBuilder(1024);
            }
            delayedTrace.append(htmlText);
        }
        if (logFile != null) {
            try {
                logFile.append(htmlText);
                logFile.flush();
            } catch (IOException e) {
            }
        }
    }

    public synchronized boolean isStopBeforeNext() {
        return stopBeforeNext;
    }

    /**
     * Returns at once when no controller is set, so the break has no effect without one.
     */
    public void breakpoint(AlteraInterp interpreter) {
        IDebugController controller = dbi.getController();
        if (controller == null) {
            return;
        }

        DebugState runState;

        synchronized (this) {
            stopBeforeNext = false;
            state = DebugState.STOPPED;
            interp = interpreter;
        }
        // The controller is told about the stop outside the lock, so it can call back into this
        // context.
        controller.stateChanged(this, DebugState.STOPPED);

        runState = DebugState.RUNNING;
        boolean again;
        do {
            again = false;

            try {
                restart.acquire();
            } catch (InterruptedException ex) {
                // Thread.interrupted clears the interrupt flag, and the loop waits again, so an
                // interrupt does not end the stop.
                Thread.interrupted();
                again = true;
                continue;
            }

            String expr;
            // A release that carries an expression means an eval request, which is run before
            // waiting again. A release without one (RUN or STEP) ends the wait, and the state
            // changes under the same lock, so a later eval or action sees the context running.
            synchronized (this) {
                expr = evalExpr;
                evalExpr = null;
                if (expr == null) {
                    state = runState;
                }
            }
            if (expr != null) {
                try {
                    interpreter.eval(expr);
                } catch (TclException e) {

                }
                again = true;
                // Released only after the script has run; errors from the script are discarded,
                // and the loop then waits for the next release.
                evalDone.release();
            }

        } while (again);
        
        // Clears whatever result the eval requests left behind before the interpreter continues.
        interpreter.resetResult();

        synchronized (this) {
            state = runState;
            interp = null;
        }
        controller.stateChanged(this, runState);
    }

    @Override
    public void eval(String script) {
        if (script == null) {
            return;
        }

        synchronized (this) {
            // Outside a stop the request is dropped and eval returns without waiting.
            if (state != DebugState.STOPPED) {
                // can only evaluate when stopped
                return;
            }
            evalExpr = script;
            // The release happens under the lock after evalExpr is set, so the breakpoint loop
            // always finds the script when it wakes.
            restart.release();
        }

        try {
            evalDone.acquire();
        } catch (InterruptedException ex) {

        }
    }

    @Override
    synchronized public String readVar(String varName) {
        if (state != DebugState.STOPPED) {
            return null;
        }
        try {
            // Flags 0 are passed to getVar; a missing or unreadable variable yields null, as
            // happens when the context is not stopped.
            TclObject var = interp.getVar(varName, 0);
            return var.toString();
        } catch (TclException e) {
            return null;
        }
    }

    /**
     * When the controller goes away, a stopped context is resumed as if RUN had been requested.
     */
    synchronized void controllerRemoved() {
        if (state == DebugState.STOPPED) {
            internalExecuteAction(DebugAction.RUN);
        }
    }

    @Override
    synchronized public void executeAction(DebugAction action) {
        internalExecuteAction(action);
    }

    private void internalExecuteAction(DebugAction action) {
        // Each action is logged as a debug trace line at the current indent, with the name
        // lower-cased.
        logMessage(Style.DEBUGTRACE, indentStr, action.toString().toLowerCase());
        // Only a stopped context is released; a running one keeps no permit for its next stop.
        switch (action) {
            case RUN:
                if (state == DebugState.STOPPED) {
                    restart.release();
                }
                break;
            case STEP:
                // The flag is set even while running, so the next check of isStopBeforeNext
                // reports a stop.
                stopBeforeNext = true;
                if (state == DebugState.STOPPED) {
                    restart.release();
                }
                break;
        }
    }
}
