package com.torrazo.tcl.interpreter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import tcl.lang.AlteraInterp;
import tcl.lang.ChannelStream;
import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.Parser;
import tcl.lang.TCL;
import tcl.lang.TclEvent;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclParse;
import tcl.lang.TclString;

/**
 * Tcl interpreter backed by a Jacl interpreter. The thread that creates it is the interpreter's
 * thread: scripts run there, and events queued from other threads are run there by
 * waitAndDoOneEvent.
 */
public class SimpleTCLInterpreter implements ITclInterpreter
{
    private final AlteraInterp interp;
    private final Thread interpreterThread;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<ISimpleTclCommand> profiles = new ArrayList<ISimpleTclCommand>();
    private final List<String> commandNames = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private String result = "";
    private boolean verboseError;
    private boolean stopOnError = true;
    /** Index of the first error recorded by the command being evaluated: only its errors merge. */
    private int commandFirstError = Integer.MAX_VALUE;
    private ISimpleTclCommand mostRecentSimpleTclCommand;

    public SimpleTCLInterpreter()
    {
        this(false);
    }

    /**
     * The Jacl interpreter always takes its event queue from the creating thread, so the flag
     * changes nothing here; subclasses with their own event queue read it.
     */
    public SimpleTCLInterpreter(boolean eventQueueEnabled)
    {
        interp = new AlteraInterp();
        interpreterThread = Thread.currentThread();
        // Tcl's own commands are listed too, for completion and highlighting in the consoles.
        try {
            interp.eval("info commands", 0);
            for (TclObject name : TclList.getElements(interp, interp.getResult())) {
                commandNames.add(name.toString());
            }
            Collections.sort(commandNames);
        } catch (TclException e) {
            throw new IllegalStateException(e);
        }
        interp.resetResult();
    }

    public void dispose()
    {
        interp.dispose();
    }

    public boolean isInterpreterThread()
    {
        return Thread.currentThread() == interpreterThread;
    }

    @Override
    public AlteraInterp getJaclInterpreter()
    {
        return interp;
    }

    // ************************************************************************
    //
    // EVALUATION
    //
    // ************************************************************************

    @Override
    public void evalScript(String script)
    {
        evalScript(script, true);
    }

    /**
     * Evaluates the script. With clearErrors false the errors recorded so far are kept, so an
     * evaluation nested in another one leaves the outer one's error state alone.
     */
    public void evalScript(String script, boolean clearErrors)
    {
        if (clearErrors) {
            clearErrors();
        }
        if (stopOnError) {
            evalCommands(script);
            return;
        }
        // One command at a time, so that the next one runs after one fails.
        // Jacl's parser wants the text followed by a null character.
        char[] chars = (script + '\0').toCharArray();
        int index = 0;
        while (index < script.length()) {
            TclParse parse = Parser.parseCommand(interp, chars, index, script.length() - index, null, 0, false);
            if (parse.result != TCL.OK) {
                // Evaluating the rest reports the parse error as Tcl would.
                evalCommands(script.substring(index));
                return;
            }
            int next = parse.commandStart + parse.commandSize;
            if (parse.commandSize > 0) {
                evalCommands(script.substring(parse.commandStart, next));
            }
            if (next <= index) {
                break;
            }
            index = next;
        }
    }

    private void evalCommands(String script)
    {
        int outerFirstError = commandFirstError;
        commandFirstError = errors.size();
        try {
            interp.eval(script, 0);
            result = interp.getResult().toString();
        } catch (TclException e) {
            result = interp.getResult().toString();
            switch (e.getCompletionCode()) {
                case TCL.RETURN:
                    break;
                case TCL.BREAK:
                    addError("invoked \"break\" outside of a loop");
                    break;
                case TCL.CONTINUE:
                    addError("invoked \"continue\" outside of a loop");
                    break;
                default:
                    addError(verboseError ? getErrorInfo(result) : result);
            }
        } finally {
            commandFirstError = outerFirstError;
        }
    }

    /**
     * errorInfo, when it tells of this error: Jacl leaves it as it was for some errors, such as a
     * break outside a loop.
     */
    private String getErrorInfo(String message)
    {
        try {
            String errorInfo = interp.getVar("errorInfo", TCL.GLOBAL_ONLY).toString();
            return errorInfo.startsWith(message) ? errorInfo : message;
        } catch (TclException e) {
            return message;
        }
    }

    @Override
    public boolean isSuccess()
    {
        return errors.isEmpty();
    }

    @Override
    public String getResult()
    {
        return result;
    }

    /**
     * The recorded errors, one a line, or null when there is none.
     */
    @Override
    public String getErrorString()
    {
        return errors.isEmpty() ? null : String.join("\n", errors);
    }

    /**
     * Records an error. An error that extends the last one recorded by the same command (a Tcl
     * error whose errorInfo starts with the message the command already reported) replaces it.
     */
    protected void addError(String message)
    {
        int last = errors.size() - 1;
        if (last >= commandFirstError && message.startsWith(errors.get(last))) {
            errors.set(last, message);
        } else {
            errors.add(message);
        }
    }

    public void clearErrors()
    {
        errors.clear();
    }

    public void setVerboseError(boolean verboseError)
    {
        this.verboseError = verboseError;
    }

    public boolean isVerboseError()
    {
        return verboseError;
    }

    /**
     * With false, a script goes on with its next command after one fails.
     */
    public void setStopOnError(boolean stopOnError)
    {
        this.stopOnError = stopOnError;
    }

    @Override
    public boolean isCommandComplete(String cmd)
    {
        return Interp.commandComplete(cmd);
    }

    // ************************************************************************
    //
    // MESSAGES
    //
    // ************************************************************************

    /**
     * Logs the message and records it as an error. The format is a String.format pattern, or a
     * message enum whose text is one.
     */
    public void errorF(String commandName, Object format, Object... args)
    {
        String message = String.format(format.toString(), args);
        log(Level.SEVERE, commandName, message);
        addError(message);
    }

    public void warningF(String commandName, Object format, Object... args)
    {
        log(Level.WARNING, commandName, String.format(format.toString(), args));
    }

    public void debugF(String commandName, Object format, Object... args)
    {
        log(Level.FINE, commandName, String.format(format.toString(), args));
    }

    private void log(Level level, String commandName, String message)
    {
        logger.log(level, commandName == null ? message : commandName + ": " + message);
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    public void addHandler(Handler handler)
    {
        logger.addHandler(handler);
    }

    // ************************************************************************
    //
    // COMMANDS
    //
    // ************************************************************************

    /**
     * Creates a Jacl command under the profile's name that runs the profile. A profile that breaks
     * the rules of SimpleTclCommandHelper.validate is reported through errorF and not added.
     */
    @Override
    public void addCommandProfile(final ISimpleTclCommand profile)
    {
        try {
            SimpleTclCommandHelper.validate(profile);
        } catch (SimpleTclCommandHelper.TclCommandException e) {
            errorF(profile.getName(), e.getFmt(), e.getArgs());
            return;
        }
        interp.createCommand(profile.getName(), new Command()
        {
            @Override
            public void cmdProc(Interp i, TclObject[] argv) throws TclException
            {
                String[] args = new String[argv.length];
                for (int a = 0; a < argv.length; a++) {
                    args[a] = argv[a].toString();
                }
                setMostRecentSimpleTclCommand(profile);
                try {
                    i.setResult(SimpleTclCommandHelper.executeCommand(profile, args, SimpleTCLInterpreter.this));
                } catch (Exception e) {
                    throw new TclException(i, e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        });
        synchronized (commandNames) {
            profiles.add(profile);
            if (!commandNames.contains(profile.getName())) {
                commandNames.add(profile.getName());
            }
        }
    }

    @Override
    public void removeCommandProfile(ISimpleTclCommand profile)
    {
        interp.deleteCommand(profile.getName());
        synchronized (commandNames) {
            profiles.remove(profile);
            commandNames.remove(profile.getName());
        }
    }

    @Override
    public List<ISimpleTclCommand> getCommandProfiles()
    {
        synchronized (commandNames) {
            return Collections.unmodifiableList(new ArrayList<ISimpleTclCommand>(profiles));
        }
    }

    /**
     * Tcl's own commands, then those added through addCommandProfile.
     */
    @Override
    public List<String> getRegisteredCommands()
    {
        synchronized (commandNames) {
            return new ArrayList<String>(commandNames);
        }
    }

    protected void setMostRecentSimpleTclCommand(ISimpleTclCommand command)
    {
        mostRecentSimpleTclCommand = command;
    }

    // ************************************************************************
    //
    // VARIABLES
    //
    // ************************************************************************

    public boolean setScalarVariable(String varName, String varValue)
    {
        return setVar(varName, TclString.newInstance(varValue));
    }

    public boolean setListVariable(String varName, List<String> varValues)
    {
        return setVar(varName, TclString.newInstance(SimpleTclCommandHelper.convertObjectToTclString(varValues)));
    }

    private boolean setVar(String varName, TclObject value)
    {
        try {
            interp.setVar(varName, value, TCL.GLOBAL_ONLY);
            return true;
        } catch (TclException e) {
            return false;
        }
    }

    /**
     * The global variable's value converted to the type.
     *
     * @throws RuntimeException when the variable does not exist or does not convert
     */
    public <T> T getVar(String variableName, Class<T> type)
    {
        try {
            String value = interp.getVar(variableName, TCL.GLOBAL_ONLY).toString();
            return SimpleTclCommandHelper.convertTclStringToObject(value, type);
        } catch (TclException e) {
            throw new RuntimeException(String.format(SimpleTclInterpreterMsgs.NO_VAR.toString(), variableName));
        } catch (TclObjectConverter.TclConvertException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // ************************************************************************
    //
    // CHANNELS AND EVENTS
    //
    // ************************************************************************

    @Override
    public Object setStdout(OutputStream os)
    {
        return ChannelStream.replaceChannel(interp, new ChannelStream(os), ChannelStream.STDOUT);
    }

    @Override
    public Object setStderr(OutputStream os)
    {
        return ChannelStream.replaceChannel(interp, new ChannelStream(os), ChannelStream.STDERR);
    }

    /**
     * Runs the event at once on the interpreter's thread; from any other thread, queues it on the
     * Jacl notifier, waking a pending waitAndDoOneEvent.
     */
    @Override
    public void queueEvent(final Runnable r)
    {
        if (isInterpreterThread()) {
            r.run();
            return;
        }
        interp.getNotifier().queueEvent(new TclEvent()
        {
            @Override
            public int processEvent(int flags)
            {
                r.run();
                return 1;
            }
        }, TCL.QUEUE_TAIL);
    }

    /**
     * Handles one event of the interpreter's notifier, waiting for one if none is ready.
     */
    public void waitAndDoOneEvent()
    {
        interp.getNotifier().doOneEvent(TCL.ALL_EVENTS);
    }
}
