/*
 * A Jacl interpreter that reports command activity to a debug context named by contextName. When a
 * name is set, getCommand wraps every command it finds. The wrapper logs the command line before
 * the call and the result after it, logs an empty result when the command throws, and may stop at
 * a breakpoint. Each logging helper looks up the context by name on every call. It does nothing
 * when the name is unset, the context is missing, or logging is disabled (the breakpoint check
 * does not depend on logging). evalLoadedFile runs text that is already in memory under a file
 * name, with a debug stack frame and file and line error info.
 */
package tcl.lang;

import com.torrazo.tcl.interpreter.debug.DebugCmd;
import com.torrazo.tcl.interpreter.debug.DebugContext;
import com.torrazo.tcl.interpreter.debug.DebugInterface;

/**
 * Tcl interpreter that reports commands and results to a debug context.
 */

public class AlteraInterp extends Interp
{
    /**
     * Null turns off all debug reporting, and getCommand then returns commands unwrapped.
     */
    private String contextName;
    private String logDirectory;

    public void addDebugCommand()
    {
        // The debug command is registered so that DebugCmd is loaded on first use.
        Extension.loadOnDemand(this, "debug", DebugCmd.class.getName());
    }

    /**
     * Needed to keep track of interpreters for debugging purposes
     * 
     * @return context name, usually null
     */

    public String getContextName()
    {
        return contextName;
    }

    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }

    /**
     * Jacl's evaluator looks up each command here before calling it, so while a context name is
     * set the command handed back reports to the debug context around the real one.
     */
    @Override
    public Command getCommand(String cmdName)
    {
        final Command cmd = super.getCommand(cmdName);
        if (cmd == null || contextName == null) {
            return cmd;
        }
        // A new wrapper is made on each lookup. After a normal return the result is logged; a
        // thrown TclException is logged as an empty result and rethrown unchanged.
        return new Command()
        {
            @Override
            public void cmdProc(Interp interp, TclObject[] objv) throws TclException
            {
                aboutToExecute(objv);
                try {
                    cmd.cmdProc(interp, objv);
                } catch (TclException e) {
                    logException(e);
                    throw e;
                }
                logReturnValue();
            }
        };
    }

    public String getLogDirectory()
    {
        return logDirectory;
    }

    public void setLogDirectory(String logDirectory)
    {
        this.logDirectory = logDirectory;
    }

    /**
     * Evaluate a file
     * 
     * @param fileContent
     *            file content
     * @param fileName
     *            name of the file
     * @param firstLine
     *            line of the file where the content starts, used for error
     *            reporting
     * @throws TclException
     */

    public void evalLoadedFile(String fileContent, String fileName, int firstLine) throws TclException
    {
        if (fileContent == null) {
            throw new NullPointerException();
        }
        // The script file name is swapped in and restored in finally, and the debug stack push is
        // matched by the pop there, so nested file evaluations leave the outer state intact.
        String oldScript = scriptFile;
        scriptFile = fileName;
        
        try {
            pushDebugStack(fileName, 1);
            eval(fileContent, 0);
        } catch (TclException ex) {
            if (ex.getCompletionCode() == TCL.ERROR && fileName != null) {
                int line = errorLine + firstLine - 1;
                addErrorInfo(String.format("\n    (file \"%s\" line %d)", fileName, line));
            }
            // throw the (modified) TclException on
            throw ex;
        } finally {
            scriptFile = oldScript;
            popDebugStack();
        }
    }

    public void logAction(String actionText)
    {
        if (contextName == null) {
            return;
        }
        // The context is looked up without being created (false), so a name with no context is
        // silently ignored.
        DebugInterface dbi = DebugInterface.create();
        DebugContext context = dbi.findContext(contextName, false);
        if (context == null) {
            return;
        }
        if (!context.isLogOrTraceEnabled()) {
            return;
        }

        context.logAction(actionText);
    }

    void aboutToExecute(TclObject[] objv)
    {
        if (contextName == null) {
            return;
        }
        DebugInterface dbi = DebugInterface.create();
        DebugContext context = dbi.findContext(contextName, false);
        if (context == null) {
            return;
        }

        if (context.isLogOrTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (TclObject arg : objv) {
                sb.append(safeQuote(arg.toString())).append(' ');
            }
            // Drops the trailing space left by the loop.
            sb.setLength(sb.length() - 1);
            // Longer text is cut to 117 characters plus "...", 120 in all.
            if (sb.length() > 120) {
                sb.setLength(117);
                sb.append("...");
            }
            context.logCommand(sb.toString());
        }

        // The breakpoint check runs even when logging is disabled.
        if (context.isStopBeforeNext()) {
            context.breakpoint(this);
        }

    }

    void logReturnValue()
    {
        if (contextName == null) {
            return;
        }
        DebugInterface dbi = DebugInterface.create();
        DebugContext context = dbi.findContext(contextName, false);
        if (context == null) {
            return;
        }

        if (context.isLogOrTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(safeQuote(getResult().toString())).append(' ');
            sb.setLength(sb.length() - 1);
            if (sb.length() > 120) {
                sb.setLength(117);
                sb.append("...");
            }
            String res = sb.toString();
            // safeQuote turns an empty result into "{}", which is logged as an empty string.
            if (res.equals("{}")) {
                res = "";
            }
            context.logResult(res);
        }

    }

    void logException(TclException e)
    {
        if (contextName == null) {
            return;
        }
        DebugInterface dbi = DebugInterface.create();
        DebugContext context = dbi.findContext(contextName, false);
        if (context == null) {
            return;
        }

        if (context.isLogOrTraceEnabled()) {
            context.logResult("");
        }
    }

    /**
     * Trims the text, turns newlines into ';', and then collapses whitespace runs to one space.
     * Text with a space is wrapped in double quotes, or in braces if it holds a quote or brace.
     * For example, "puts  hello\nworld" becomes "\"puts hello;world\"", and empty text becomes
     * "{}".
     */
    private String safeQuote(String string)
    {
        string = string.trim();
        string = string.replace('\n', ';');
        // first convert all embedded whitespace to a single space.
        string = string.replaceAll("\\s+", " ");
        if (string.length() == 0) {
            return "{}";
        }
        boolean hasSpace = string.contains(" ");
        boolean hasQuote = string.contains("\"");
        boolean hasBrace = string.contains("{") || string.contains("}");
        if (hasSpace) {
            if (!hasQuote && !hasBrace) {
                string = "\"" + string + "\"";
            } else {
                string = "{" + string + "}";
            }
        }
        return string;
    }

}
