/*
 * Builds a Swing Tcl console window and routes a Tcl engine's input and output through it. The
 * createFrame overloads set the system look and feel and put a GraphicalConsole in a frame's
 * center, all on the event dispatch thread. The constructor sets the prompt and highlighting and
 * binds Ctrl-C to exit while a command runs. It then sends interpreter stdout, stderr and handler
 * messages into the console document in separate styles, and hands typed commands to a
 * TclCommandHandler. createEditorKit must run before updateSyntaxHighlighting, because it sets the
 * regexp context that method reads.
 */
package com.torrazo.tcl.ui;

import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;
import com.torrazo.ui.components.console.ConsoleDocument;
import com.torrazo.ui.components.console.ConsoleKit;
import com.torrazo.ui.components.console.JConsole;
import com.torrazo.ui.components.console.RegexpContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;

public class GraphicalConsole extends JConsole {
    /**
     * Style name shared by createEditorKit, which defines the style, and setInterpreter, which
     * tags the messages stream with it.
     */
    static String MESSAGES_STYLE = "messages";

    /**
     * Opens the console window over a new Jacl interpreter, then runs the interpreter's events on
     * this thread, which created it: each command typed is queued there.
     */
    public static void main(String[] args) {
        SimpleTCLInterpreter interp = new SimpleTCLInterpreter();
        createFrame(new InterpreterWrapper(interp), interp.getLogger());
        // The loop has no exit condition; the process ends through System.exit, which is called
        // when the window closes or Ctrl-C is pressed during a command.
        while (true) {
            interp.waitAndDoOneEvent();
        }
    }

    /**
     * Creates a frame of GraphicalConsole type on the event dispatch thread
     * through invokeAndWait, and attaches the given logger to the console.
     *
     * @param engine
     * @param logger
     */
    public static void createFrame(final ITclScriptEngine engine, final Logger logger) {
        try {
            // invokeAndWait blocks the caller until the frame exists; called from the event
            // dispatch thread itself it throws an Error, which the outer catch logs.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Let's first set the proper Look and Feel for the Tcl Console
                    try {
                        // Any failure to switch look and feel only prints a stack trace; the frame
                        // is still built with whatever look and feel is current.
                        UIManager.setLookAndFeel(UIManager
                                .getSystemLookAndFeelClassName());
                    } catch (ClassNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (InstantiationException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    } catch (UnsupportedLookAndFeelException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        JFrame frame = new JFrame();

                        // Fixed 655 by 700 pixel window; the console fills the center of the
                        // border layout.
                        frame.setSize(655, 700);
                        frame.getContentPane().setLayout(new BorderLayout());
                        frame.setTitle("System Console");
                        Image icon = createIcon();
                        if (icon != null) {
                            frame.setIconImage(icon);
                        }

                        GraphicalConsole c = new GraphicalConsole(engine);
                        // This overload titles the window System Console and attaches the logger;
                        // the title overload does neither.
                        c.addLoggerToConsole(logger);
                        frame.getContentPane().add("Center", c);
                        frame.setVisible(true);
                        frame.addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                System.exit(0);
                            }
                        });
                    } catch (Throwable t) {
                        // Frame-building errors are reported only through the logger, so with a
                        // null logger they leave no trace.
                        if (logger != null) {
                            logger.log(Level.WARNING, "Unable to create frame", t);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            if (logger != null) {
                logger.log(Level.WARNING, "Unable to create frame", t);
            }
        }
    }

    /**
     * Creates a frame of GraphicalConsole type for the given interpreter,
     * wrapping it in an InterpreterWrapper.
     *
     * @param interpreter
     * @param title
     */
    @Deprecated
    public static void createFrame(final SimpleTCLInterpreter interpreter, final String title) {
        // Wraps the raw interpreter so it meets ITclScriptEngine, then uses the title overload.
        createFrame(new InterpreterWrapper(interpreter), title);
    }

    /**
     * Same steps as the logger overload, but with a caller-given title, no logger attached, and
     * errors printed to standard error.
     */
    public static void createFrame(final ITclScriptEngine engine, final String title) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Let's first set the proper Look and Feel for the Tcl Console
                    try {
                        UIManager.setLookAndFeel(UIManager
                                .getSystemLookAndFeelClassName());
                    } catch (ClassNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (InstantiationException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    } catch (UnsupportedLookAndFeelException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        JFrame frame = new JFrame();

                        frame.setSize(655, 700);
                        frame.getContentPane().setLayout(new java.awt.BorderLayout());
                        frame.setTitle(title);
                        Image icon = createIcon();
                        if (icon != null) {
                            frame.setIconImage(icon);
                        }

                        GraphicalConsole c = new GraphicalConsole(engine);
                        frame.getContentPane().add("Center", c);
                        frame.setVisible(true);
                        frame.addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                System.exit(0);
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Creates a new Tcl graphical console.
     *
     * @param engine
     * @throws Exception
     */
    public GraphicalConsole(final ITclScriptEngine engine) throws Exception {
        ConsoleDocument doc = getDocument();

        // Set up the syntax highlighting and the prompt prefix
        //
        this.engine = engine;
        // The engine field must be set first, because the highlighting pattern is built from its
        // registered command names.
        updateSyntaxHighlighting();

        doc.setPrompt("% ");

        // Ctrl-C while a command is executing exits the application
        //
        InputMap executing = getCommandExecutionBindings();

        TextAction abortAction = new TextAction("abort") {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        };

        // System.exit ends the whole process, including the interpreter loop in main, not just the
        // running command.
        executing.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), abortAction);

        setInterpreter(engine);
    }

    /**
     * Creates three output streams on the console document, each tagged with a style name, so
     * interpreter stdout, stderr and handler messages are drawn in different styles.
     */
    void setInterpreter(final ITclScriptEngine engine) throws Exception {
        ConsoleDocument doc = getDocument();

        OutputStream out = doc.createOutputStream(ConsoleDocument.STDOUT_STYLE);
        OutputStream err = doc.createOutputStream(ConsoleDocument.STDERR_STYLE);
        OutputStream interpreterMsgs = doc.createOutputStream(MESSAGES_STYLE);

        engine.getInterpreter().setStderr(err);
        engine.getInterpreter().setStdout(out);

        // The handler prints each command's result, or 'error: ' plus the message, to the messages
        // stream, which uses the gray bold style.
        setAsyncCommandHandler(new TclCommandHandler(engine, interpreterMsgs));
    }

    /**
     * Regexp context of the editor kit, set in createEditorKit and used to define styles and
     * highlighting patterns.
     */
    private RegexpContext context;
    private Pattern highlightPattern;
    private final ITclScriptEngine engine;

    @Override
    protected ConsoleKit createEditorKit() {
        ConsoleKit kit = super.createEditorKit();

        this.context = kit.getRegexpContext();

        // The messages style inherits the default style and overrides only color and weight.
        Style messagesStyle = context.addStyle(MESSAGES_STYLE, context.getDefaultStyle());
        StyleConstants.setForeground(messagesStyle, Color.GRAY);
        StyleConstants.setBold(messagesStyle, true);

        return kit;
    }

    public static Image createIcon() {
        // Looked up next to this class in its package; when the image is absent the result is null
        // and callers keep the default frame icon.
        URL u = GraphicalConsole.class.getResource("gnome-terminal.png");
        if (u != null) {
            return Toolkit.getDefaultToolkit().getImage(u);
        }
        return null;
    }

    /**
     * Rebuilds the highlighting pattern from the engine's current command list and defines the
     * three token styles.
     */
    public void updateSyntaxHighlighting() {
        String COMMANDS = "commands";
        String VARIABLES = "variables";
        String QUOTED = "quoted";
        // Create styles for the different token sets we're going to work on.
        //
        highlightPattern = createSyntaxHighlightingPattern(engine);

        Style stdinStyle = context.getStyle(ConsoleDocument.STDIN_STYLE);

        // Five names line up in order with the whole match and the pattern's four groups:
        // commands, variables, closed quotes and unclosed quotes. Both kinds of quote therefore
        // share one style.
        List<String> styleNames = new LinkedList<>();
        styleNames.add(ConsoleDocument.STDIN_STYLE);
        styleNames.add(COMMANDS);
        styleNames.add(VARIABLES);
        styleNames.add(QUOTED);
        styleNames.add(QUOTED);
        context.addPattern(highlightPattern, styleNames);

        // Ties the pattern to the stdin style, the style of typed input.
        context.setPattern(stdinStyle, highlightPattern);

        // Commands
        //
        Style commandStyle = context.addStyle(COMMANDS, context.getDefaultStyle());
        StyleConstants.setBold(commandStyle, true);
        StyleConstants.setForeground(commandStyle, Color.BLUE);
        StyleConstants.setFontFamily(commandStyle, "Monospaced");
        StyleConstants.setFontSize(commandStyle, 12);

        // Variables
        //
        Style variableStyle = context.addStyle(VARIABLES, context.getDefaultStyle());
        StyleConstants.setBold(variableStyle, true);
        StyleConstants.setForeground(variableStyle, Color.decode("0x00d500"));
        StyleConstants.setFontFamily(variableStyle, "Monospaced");
        StyleConstants.setFontSize(variableStyle, 12);

        // Quoted strings
        //
        Style quotedStyle = context.addStyle(QUOTED, context.getDefaultStyle());
        StyleConstants.setForeground(quotedStyle, Color.RED);
        StyleConstants.setFontFamily(quotedStyle, "Monospaced");
        StyleConstants.setFontSize(quotedStyle, 12);
    }

    /**
     * Builds one alternation. Group 1 holds every registered command as a literal whole word,
     * followed by groups for variables, closed quotes and unclosed quotes. For the commands set
     * and puts the result is (\b\Qset\E\b|\b\Qputs\E\b)|(\$[\w]*)|("[^"\r\n]*")|("[^"\r\n]*).
     * Closed quotes come before unclosed ones, so a full string matches group 3 first.
     */
    static Pattern createSyntaxHighlightingPattern(ITclScriptEngine engine) {
        StringBuffer expression = new StringBuffer();

        expression.append("(");

        for (String command : engine.getInterpreter().getRegisteredCommands()) {
            // Match commands only as whole words, taking each name literally
            //
            expression.append("\\b");
            expression.append(Pattern.quote(command));
            expression.append("\\b");
            expression.append("|");
        }
        // Remove the trailing alternation separator
        //
        if (expression.charAt(expression.length() - 1) == '|') {
            // Trimmed only when at least one command was added; with none, group 1 stays the empty
            // group (), which matches the empty string.
            expression.deleteCharAt(expression.length() - 1);
        }
        expression.append(")");

        // A $ followed by any run of word characters, including none, counts as a variable. A
        // quote without its closing quote on the same line is still highlighted up to the line
        // break or end of text.
        expression.append("|(\\$[\\w]*)|(\"[^\"\r\n]*\")|(\"[^\"\r\n]*)");

        // Compiled fresh on each call, so commands registered later appear only after
        // updateSyntaxHighlighting runs again.
        return Pattern.compile(expression.toString());
    }


}
