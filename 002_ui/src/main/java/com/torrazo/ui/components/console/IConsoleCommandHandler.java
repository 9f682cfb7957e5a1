package com.torrazo.ui.components.console;

import java.util.List;

/**
 * Runs the commands typed in a JConsole. The console calls evaluateCommand off the event dispatch
 * thread and shows its prompt again once it returns.
 */
public interface IConsoleCommandHandler {
    void evaluateCommand(String cmd);

    /**
     * False while the command still needs more lines, for example an open brace.
     */
    boolean isCommandComplete(String cmd);

    ICompletionInfo getCompletions(String cmd);

    /**
     * The words that could complete the last word of a command.
     */
    interface ICompletionInfo {
        /**
         * The index in getPossibilities of the best completion, or -1 when nothing matched.
         */
        int getBestChoiceIndex();

        /**
         * The part of the command that the possibilities complete.
         */
        String getCommonPrefix();

        List<String> getPossibilities();
    }
}
