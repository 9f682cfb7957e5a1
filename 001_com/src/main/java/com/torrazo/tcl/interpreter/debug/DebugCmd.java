/*
 * Tcl command that takes a debug subcommand (break, trace or log) and applies it to the debug
 * context of the calling interpreter. The argument count is checked against the subcommand's
 * declared arguments. The action happens only for an AlteraInterp that has a context name; the
 * context is found or created in the shared DebugInterface. In every other case the command
 * returns without doing anything.
 */
package com.torrazo.tcl.interpreter.debug;

import tcl.lang.AlteraInterp;
import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

public class DebugCmd implements Command {

    /**
     * Each constant lists the arguments that follow the subcommand name. LOG takes one and the
     * others take none, and this list drives both the count check and the usage text.
     */
    enum SubCmnd {
        BREAK, TRACE, LOG("filename");
        final String[] argNames;

        SubCmnd(String... argNames) {
            this.argNames = argNames;
        }
    }

    @Override
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {

        // argv[0] is the command word itself, so at least the subcommand must follow it.
        if (argv.length < 2) {
            throw new TclNumArgsException(interp, 1, argv, "option ?arg arg ...?");
        }

        String subCmdName = argv[1].toString();
        SubCmnd subCmnd = null;
        try {
            // Upper-casing lets "log" and "Log" both match LOG; any other word becomes an "unknown
            // debug option" error.
            subCmnd = SubCmnd.valueOf(subCmdName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new TclException(interp, String.format("unknown debug option %s", subCmdName));
        }

        // For example, "debug log f" has length 3 = 2 + 1 and passes, while "debug break x" has
        // length 3 instead of 2 and fails.
        if (argv.length != 2 + subCmnd.argNames.length) {
            StringBuilder msg = new StringBuilder();
            for (String argName : subCmnd.argNames) {
                msg.append(argName).append(' ');
            }
            // The usage text lists the subcommand's argument names, "filename" for LOG and empty
            // for BREAK or TRACE.
            throw new TclNumArgsException(interp, 2, argv, msg.toString().trim());
        }

        if (interp instanceof AlteraInterp) {
            AlteraInterp ai = (AlteraInterp) interp;
            String contextName = ai.getContextName();
            if (contextName != null) {
                DebugInterface dbi = DebugInterface.create();
                // Passing true creates the context on first use, which also announces it to any
                // current controller.
                DebugContext context = dbi.findContext(contextName, true);
                if (context != null) {
                    switch (subCmnd) {
                        case BREAK:
                            context.breakpoint(ai);
                            break;
                        case TRACE:
                            context.setTraceEnabled(true);
                            break;
                        case LOG:
                            // blank is allowed (but probably not useful!)
                            String logDir = ai.getLogDirectory();
                            if (logDir != null) {
                                // The path is plain concatenation, so a directory "logs/" and the
                                // argument "a.html" give "logs/a.html". If there is no log
                                // directory, the logging file is left unchanged.
                                context.setLoggingFilename(logDir + argv[2].toString());
                            }
                            break;
                    }
                }
            }
        }

    }
}
