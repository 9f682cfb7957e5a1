/*
 * Tests the Tcl graphical console. TclCommandHandler writes results and errors to a message stream
 * and completes the last word. GraphicalConsole builds a highlighting pattern from command names
 * taken literally. A real console on the event dispatch thread runs typed key events and shows
 * output and log records above the prompt. One interpreter is shared by the tests and runs its
 * event loop on a daemon thread, so after scripts fire. UI checks poll the document text on the
 * event dispatch thread until it matches.
 */
package com.torrazo.tcl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;
import com.torrazo.tcl.interpreter.TclCommand;
import com.torrazo.ui.components.console.ConsoleDocument;
import com.torrazo.ui.components.console.IConsoleCommandHandler;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicalConsoleTest {
    private static SimpleTCLInterpreter interp;

    /**
     * The interpreter lives on a thread that runs its events, as the program's main thread does.
     */
    @BeforeClass
    public static void startInterpreter() {
        // The interpreter is created on the loop thread and handed back through the future; join
        // waits until it exists.
        CompletableFuture<SimpleTCLInterpreter> created = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            SimpleTCLInterpreter i = new SimpleTCLInterpreter();
            created.complete(i);
            while (true) {
                i.waitAndDoOneEvent();
            }
        });
        // The loop never ends, so the thread is a daemon that does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        interp = created.join();
    }

    @Test
    public void evaluatesThroughTheWrapper() {
        ByteArrayOutputStream msgs = new ByteArrayOutputStream();
        TclCommandHandler handler = new TclCommandHandler(new InterpreterWrapper(interp), msgs);
        handler.evaluateCommand("set a 5");
        assertEquals("5", msgs.toString());
        msgs.reset();
        // Errors are written with an "error: " prefix instead of the result.
        handler.evaluateCommand("nosuch 1");
        assertEquals("error: invalid command name \"nosuch\"", msgs.toString());
    }

    @Test
    public void completesTheLastWord() {
        TclCommandHandler handler = new TclCommandHandler(new InterpreterWrapper(interp), null);
        IConsoleCommandHandler.ICompletionInfo info = handler.getCompletions("pu");
        assertEquals(Arrays.asList("puts"), info.getPossibilities());
        assertEquals(0, info.getBestChoiceIndex());
        info = handler.getCompletions("puts se");
        assertEquals("se", info.getCommonPrefix());
        assertTrue(info.getPossibilities().containsAll(Arrays.asList("seek", "set")));
        info = handler.getCompletions("zz");
        assertEquals(-1, info.getBestChoiceIndex());
        // With no match the index is -1 and the only possibility is empty, so JConsole's Tab does
        // nothing.
        assertEquals(Arrays.asList(""), info.getPossibilities());
    }

    @Test
    public void highlightsCommandNamesAsWritten() {
        SimpleTCLInterpreter named = new SimpleTCLInterpreter();
        // The + and ( in these names must be taken literally: an unquoted "(c" would not compile
        // as a pattern, and "aab" not matching shows + is no quantifier.
        for (String name : new String[] {"a+b", "(c"}) {
            named.addCommandProfile(new TclCommand(name, ISimpleTclCommand.EStatus.ACTIVE, ISimpleTclCommand.CommandType.OTHER) {
                @Override
                public void init() { }

                @Override
                public Object execute2(Object[] args) { return null; }
            });
        }
        Pattern pattern = GraphicalConsole.createSyntaxHighlightingPattern(new InterpreterWrapper(named));
        assertTrue(pattern.matcher("a+b").matches());
        assertFalse(pattern.matcher("aab").matches());
    }

    @Test
    public void typedCommandsRunAndPrint() throws Exception {
        // An array lets the lambda store the console, which is built on the event dispatch thread.
        GraphicalConsole[] console = new GraphicalConsole[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                console[0] = new GraphicalConsole(new InterpreterWrapper(interp));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JTextPane pane = (JTextPane) console[0].getViewport().getView();
        ConsoleDocument doc = console[0].getDocument();

        type(pane, "set b 5\n");
        awaitText(doc, "% set b 5\n5\n% ");
        // The open brace makes the command incomplete, so Enter only adds a newline until the next
        // line closes it.
        type(pane, "proc p {} {\n");
        type(pane, "puts hello }\n");
        String text = "% set b 5\n5\n% proc p {} {\nputs hello }\n% ";
        awaitText(doc, text);
        type(pane, "p\n");
        awaitText(doc, text += "p\nhello\n% ");
        // Output after the command returned goes above the prompt with Tcl's own line breaks.
        type(pane, "after 200 {puts -nonewline a; puts b}; list ok\n");
        awaitText(doc, text += "after 200 {puts -nonewline a; puts b}; list ok\nok\nab\n% ");

        // Tab completes pu to puts, as that is the only possibility, and then " $b" is typed after
        // it.
        type(pane, "pu\t $b");
        awaitText(doc, text + "puts $b");
        int puts = doc.getLength() - "puts $b".length();
        assertEquals(Color.BLUE, StyleConstants.getForeground(attributes(doc, puts)));
        // Offset puts is the p of puts and puts + 5 the $ of $b, checked against the group styles
        // GraphicalConsole sets.
        assertEquals(Color.decode("0x00d500"), StyleConstants.getForeground(attributes(doc, puts + 5)));

        // Log records go above the prompt line, leaving the typed input in place.
        console[0].addLoggerToConsole(interp.getLogger());
        interp.getLogger().warning("careful");
        // The record goes in place of the last prompt line, with "% puts $b" still after it.
        awaitText(doc, text.substring(0, text.length() - 2) + "WARNING: careful\n% puts $b");
    }

    private static AttributeSet attributes(ConsoleDocument doc, int offset) {
        return doc.getCharacterElement(offset).getAttributes();
    }

    /**
     * Types the text as key events: Enter for a newline, Tab for a tab.
     */
    private static void type(JTextPane pane, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (char c : text.toCharArray()) {
                // Enter and Tab are sent as KEY_PRESSED with their key codes so the console's
                // bindings catch them; other characters go as KEY_TYPED and are inserted.
                int code = c == '\n' ? KeyEvent.VK_ENTER : c == '\t' ? KeyEvent.VK_TAB : KeyEvent.VK_UNDEFINED;
                int id = code == KeyEvent.VK_UNDEFINED ? KeyEvent.KEY_TYPED : KeyEvent.KEY_PRESSED;
                SwingUtilities.processKeyBindings(new KeyEvent(pane, id, 0, 0, code, c));
            }
        });
    }

    private static void awaitText(ConsoleDocument doc, String expected) throws Exception {
        String[] text = new String[1];
        // Reads the text up to 100 times, 50 ms apart, and the final assertion shows the
        // difference on timeout.
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> text[0] = getText(doc));
            if (text[0].equals(expected)) {
                return;
            }
            Thread.sleep(50);
        }
        assertEquals(expected, text[0]);
    }

    private static String getText(ConsoleDocument doc) {
        try {
            return doc.getText(0, doc.getLength());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
