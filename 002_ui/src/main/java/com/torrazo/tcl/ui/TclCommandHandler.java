package com.torrazo.tcl.ui;

import com.torrazo.ui.components.console.IConsoleCommandHandler;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Implementation of an IConsoleCommandHandler which delegates everything to
 * the specified interpreter.
 *
 */
public class TclCommandHandler implements IConsoleCommandHandler {
    /**
     * Creates a new command handler forwarding all behaviour to the provided
     * interpreter. The provided stream is the stream that the class will use if it needs to output
     * additional progress or result messages directed from the interpreter.
     *
     * @param interpreter The TCL interpreter to use.
     * @param interpreterMsgs The stream to which the interpreter may write messages, requiring special formatting in the output console.
     */
    public TclCommandHandler(final ITclScriptEngine interpreter, final OutputStream interpreterMsgs) {
        this.engine = interpreter;
        this.interpreterMsgs = interpreterMsgs;
    }

    private final ITclScriptEngine engine;
    private final OutputStream interpreterMsgs;

    /**
     * Blocks until the script ends. The result, or "error: " plus the message, goes to the
     * messages stream with no newline added.
     */
    public void evaluateCommand(String cmd) {
        Future<String> future = engine.executeScript(cmd);

        // The wrapper is never closed, so the underlying document stream stays open.
        PrintStream msgs = new PrintStream(interpreterMsgs);
        try {
            msgs.print(future.get());
            msgs.flush();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and nothing is printed.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            msgs.print("error: " + e.getMessage());
            msgs.flush();
        }
    }

    public boolean isCommandComplete(String cmd) {
        return engine.getInterpreter().isCommandComplete(cmd);
    }

    public IConsoleCommandHandler.ICompletionInfo getCompletions(String cmd) {
        String[] cmdSections = null;
        // Empty input or trailing whitespace means a new word is starting, so the prefix is "".
        if (cmd.matches("^.*(\\s)+$") || cmd.length() == 0) {
            cmdSections = new String[]{""};
        } else {
            cmdSections = cmd.split("\\s");
        }

        // The last word is the prefix. For "puts se" it is "se".
        final String commonPrefix = cmdSections[cmdSections.length - 1];
        List<String> registeredCommands = engine.getInterpreter().getRegisteredCommands();
        SortedMap<String, String> map = new TreeMap<String, String>();
        for (String command : registeredCommands) {
            map.put(command, command);
        }
        // Keys from prefix+'!' up to prefix+'~' (exclusive). For "se" this keeps "set" and "seek"
        // but drops "se" itself, which sorts before "se!".
        final Collection<String> matches = map.subMap(commonPrefix + '!', commonPrefix + '~').values();

        return new ICompletionInfo() {
            public int getBestChoiceIndex() {
                // The last match is the best choice. This is -1 when nothing matched.
                return matches.size() - 1;
            }

            public String getCommonPrefix() {
                return commonPrefix;
            }

            public List<String> getPossibilities() {
                List<String> possibilities = new ArrayList<String>(matches);

                if (possibilities.size() == 0) {
                    // Callers always get at least one entry.
                    possibilities.add("");
                }
                return possibilities;
            }
        };
    }
}
