package com.torrazo.ui.components.console;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Swing console: the user types a command after the prompt, Enter hands a complete command to the
 * command handler on its own thread and an incomplete one goes on to the next line, and Tab
 * completes the last word. An Action may be bound in the input maps directly, as its own key.
 */
public class JConsole extends JScrollPane {
    private final JTextPane text = new JTextPane();
    private final ConsoleDocument document;
    private final InputMap idleBindings = new InputMap();
    private final InputMap executionBindings = new InputMap();
    private IConsoleCommandHandler handler;

    public JConsole() {
        text.setEditorKit(createEditorKit());
        // The text component's font becomes the font of the document's default style.
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        document = (ConsoleDocument) text.getDocument();
        setViewportView(text);

        ActionMap actions = new ActionMap() {
            @Override
            public Action get(Object key) {
                Action action = super.get(key);
                return action == null && key instanceof Action ? (Action) key : action;
            }
        };
        actions.setParent(text.getActionMap());
        text.setActionMap(actions);

        idleBindings.setParent(text.getInputMap(JComponent.WHEN_FOCUSED));
        idleBindings.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new AbstractAction("enter") {
            public void actionPerformed(ActionEvent e) {
                enter();
            }
        });
        idleBindings.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new AbstractAction("complete") {
            public void actionPerformed(ActionEvent e) {
                complete();
            }
        });
        executionBindings.setParent(idleBindings.getParent());
        text.setFocusTraversalKeysEnabled(false);
        text.setInputMap(JComponent.WHEN_FOCUSED, idleBindings);
    }

    /**
     * Creates the editor kit of the text view. Called while the console is constructed.
     */
    protected ConsoleKit createEditorKit() {
        return new ConsoleKit();
    }

    public ConsoleDocument getDocument() {
        return document;
    }

    /**
     * The key bindings in force while a command runs.
     */
    public InputMap getCommandExecutionBindings() {
        return executionBindings;
    }

    /**
     * Sets the handler that runs the commands typed, off the event dispatch thread.
     */
    public void setAsyncCommandHandler(IConsoleCommandHandler handler) {
        this.handler = handler;
    }

    /**
     * Shows the logger's records in the console, warnings and errors in the stderr style.
     */
    public void addLoggerToConsole(Logger logger) {
        final SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                final String message = record.getLevel().getLocalizedName() + ": "
                        + formatter.formatMessage(record) + "\n";
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        document.print(message, record.getLevel().intValue() >= Level.WARNING.intValue()
                                ? ConsoleDocument.STDERR_STYLE : ConsoleDocument.STDOUT_STYLE);
                    }
                });
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private void enter() {
        String input = document.getInput();
        try {
            if (handler == null || !handler.isCommandComplete(input)) {
                document.insertString(document.getLength(), "\n", null);
                return;
            }
            final String cmd = document.acceptInput();
            text.setInputMap(JComponent.WHEN_FOCUSED, executionBindings);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        handler.evaluateCommand(cmd);
                    } finally {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                try {
                                    document.showPrompt();
                                } catch (BadLocationException e) {
                                    throw new IllegalStateException(e);
                                }
                                text.setInputMap(JComponent.WHEN_FOCUSED, idleBindings);
                                text.setCaretPosition(document.getLength());
                            }
                        });
                    }
                }
            }, "console command");
            thread.setDaemon(true);
            thread.start();
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        text.setCaretPosition(document.getLength());
    }

    /**
     * Completes the last word from the handler's possibilities, as far as they share a prefix;
     * when that adds nothing they are listed above the prompt.
     */
    private void complete() {
        if (handler == null) {
            return;
        }
        IConsoleCommandHandler.ICompletionInfo info = handler.getCompletions(document.getInput());
        if (info.getBestChoiceIndex() < 0) {
            return;
        }
        List<String> possibilities = info.getPossibilities();
        String shared = possibilities.get(0);
        for (String p : possibilities) {
            while (!p.startsWith(shared)) {
                shared = shared.substring(0, shared.length() - 1);
            }
        }
        try {
            if (shared.length() > info.getCommonPrefix().length()) {
                document.insertString(document.getLength(),
                        shared.substring(info.getCommonPrefix().length()), null);
            } else {
                document.print(String.join("  ", possibilities), ConsoleDocument.STDOUT_STYLE);
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        text.setCaretPosition(document.getLength());
    }
}
