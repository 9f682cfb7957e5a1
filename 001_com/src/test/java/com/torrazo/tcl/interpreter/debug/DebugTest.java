/*
 * Tests the Tcl debug command and DebugInterface: HTML logging, trace text held until a writer
 * registers, breakpoints driven through an IDebugContext with a recording controller, DebugLink's
 * line protocol over pipes, and the command's error messages. Every test but the last starts from
 * a fresh DebugInterface by calling createForTest, and all tests reach the debugger through the
 * shared interpreter by way of debugged. A script that stops at a breakpoint runs on its own
 * thread from start. The test thread meanwhile waits for states, contexts or lines, with 10-second
 * limits on the queue polls and thread joins.
 */
package com.torrazo.tcl.interpreter.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.script.debug.IDebugContext;
import com.torrazo.script.debug.IDebugContext.DebugAction;
import com.torrazo.script.debug.IDebugController;
import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcl.lang.AlteraInterp;

public class DebugTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SimpleTCLInterpreter interp = new SimpleTCLInterpreter();

    /**
     * Adds the debug command to the shared Jacl interpreter and names its context; the debugger
     * sees this name, as in getName or the "n 1 linked" line. The interpreter is returned so a
     * test can set more, such as the log directory.
     */
    private AlteraInterp debugged(String contextName) {
        AlteraInterp ai = interp.getJaclInterpreter();
        ai.addDebugCommand();
        ai.setContextName(contextName);
        return ai;
    }

    /** Runs the script on its own thread, as a breakpoint blocks the thread it stops. */
    private Thread start(String script) {
        Thread thread = new Thread(() -> interp.evalScript(script));
        thread.start();
        return thread;
    }

    @Test
    public void logAndTraceWriteIndentedCommandsAndResults() throws Exception {
        DebugInterface.createForTest();
        // Given with a trailing separator; the log named in the script is then read back below as
        // run.html directly in the folder.
        debugged("logged").setLogDirectory(folder.getRoot().getPath() + File.separator);
        interp.evalScript("debug log run.html\nproc sq {x} {expr {$x * $x}}\nset a [sq 3]\nset b {x < y}");
        assertTrue(interp.isSuccess());
        String log = new String(Files.readAllBytes(new File(folder.getRoot(), "run.html").toPath()));
        assertTrue(log, log.startsWith(TclDebugMsgs.LOGFILE_HEADER.toString() + "<hr><b>Log started "));
        // Each command and its result, written "= value", ends in <br>. Commands run inside the
        // proc are indented by two &nbsp;, so sq 3 logs expr and its "= 9" one level deeper.
        // Braced words are shown quoted, and < becomes &lt;.
        assertTrue(log, log.endsWith("sq 3<br>\n&nbsp;&nbsp;expr \"$x * $x\"<br>\n&nbsp;&nbsp;= 9<br>\n= 9<br>\n"
                + "set a 9<br>\n= 9<br>\n" + "set b \"x &lt; y\"<br>\n= \"x &lt; y\"<br>\n"));

        // An existing file gets another start line but no second header.
        interp.evalScript("debug log run.html\nset d 4");
        log = new String(Files.readAllBytes(new File(folder.getRoot(), "run.html").toPath()));
        // A single <html> shows the header was written only once.
        assertEquals(log.indexOf("<html>"), log.lastIndexOf("<html>"));
        assertTrue(log, log.endsWith("</b><br>\nset d 4<br>\n= 4<br>\n"));
        // The action is appended in italics after the last result.
        interp.getJaclInterpreter().logAction("build & done");
        log = new String(Files.readAllBytes(new File(folder.getRoot(), "run.html").toPath()));
        assertTrue(log, log.endsWith("= 4<br>\n<i>build & done</i><br>\n"));

        // Trace text waits for a writer while there is none.
        debugged("traced");
        // No writer is registered for "traced" yet, so the trace text is held and handed over in
        // full when registerLogWriter is called below.
        interp.evalScript("debug trace\nset c 1");
        StringWriter writer = new StringWriter();
        DebugInterface.create().findContext("traced", false).registerLogWriter(writer);
        assertEquals("set c 1<br>\n= 1<br>\n", writer.toString());
    }

    /** Records the contexts and states a debugger is told of. */
    private static class Controller implements IDebugController {
        /**
         * Filled by addDebugContext, which also registers the log writer, so the actions taken on
         * a context appear in log.
         */
        final BlockingQueue<IDebugContext> contexts = new LinkedBlockingQueue<IDebugContext>();
        final BlockingQueue<DebugState> states = new LinkedBlockingQueue<DebugState>();
        final StringWriter log = new StringWriter();

        @Override
        public void close() {
        }

        @Override
        public void addDebugContext(IDebugContext context) {
            contexts.add(context);
            context.registerLogWriter(log);
        }

        @Override
        public void stateChanged(IDebugContext context, DebugState state) {
            states.add(state);
        }

        /**
         * Waits up to 10 seconds and returns null on timeout, so a missing state fails the
         * assertion instead of hanging the test.
         */
        DebugState next() throws InterruptedException {
            return states.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void breakStopsForEvalReadVarStepAndRun() throws Exception {
        Controller controller = new Controller();
        // The controller must be enabled before the script runs so the break is reported to it.
        DebugInterface.createForTest().enableDebug(controller);
        debugged("stopped");
        Thread thread = start("set x 1\ndebug break\nset y 2\nset z 3");

        assertEquals(IDebugController.DebugState.STOPPED, controller.next());
        IDebugContext context = controller.contexts.poll(10, TimeUnit.SECONDS);
        assertEquals("stopped", context.getName());
        assertEquals("1", context.readVar("x"));
        // Runs in the stopped interpreter, so x becomes 1 + 4 = 5 before the script goes on.
        context.eval("set x [expr {$x + 4}]");
        assertEquals("5", context.readVar("x"));

        // STEP stops again before the next command runs.
        context.executeAction(DebugAction.STEP);
        assertEquals(IDebugController.DebugState.RUNNING, controller.next());
        assertEquals(IDebugController.DebugState.STOPPED, controller.next());
        // After STEP the script stops before set y 2, so y does not exist yet.
        assertNull(context.readVar("y"));

        context.executeAction(DebugAction.RUN);
        assertEquals(IDebugController.DebugState.RUNNING, controller.next());
        thread.join(10000);
        assertFalse(thread.isAlive());
        // Once the script has ended the context reads nothing, yet the interpreter still holds x,
        // y and z.
        assertNull(context.readVar("x"));
        interp.evalScript("list $x $y $z");
        assertEquals("5 2 3", interp.getResult());
        assertEquals("<span style=\"color:blue\">step</span><br>\n<span style=\"color:blue\">run</span><br>\n",
                controller.log.toString());
    }

    @Test
    public void linkSendsLinesAndObeysActionsAndEvals() throws Exception {
        DebugInterface di = DebugInterface.createForTest();
        PipedOutputStream toLink = new PipedOutputStream();
        PipedInputStream linkIn = new PipedInputStream(toLink);
        // Link output goes to this pipe with a 64 KiB buffer, so the link can write many lines
        // before the test reads them.
        PipedInputStream fromLink = new PipedInputStream(1 << 16);
        DebugLink link = new DebugLink(di, new PipedOutputStream(fromLink), linkIn);
        PrintWriter window = new PrintWriter(toLink, true);
        // The window's first line, ok, is what lets waitForReader return true.
        window.println("ok");
        assertTrue(link.waitForReader());

        debugged("linked");
        Thread thread = start("debug trace\nset a 1\ndebug break\nset b [expr {$a + 1}]");
        BufferedReader lines = new BufferedReader(new InputStreamReader(fromLink, "UTF8"));
        // Each line is a letter, the context number and text: n names a new context, l carries a
        // log line and s a state.
        assertEquals("n 1 linked", lines.readLine());
        assertEquals("l 1 set a 1<br>", lines.readLine());
        assertEquals("l 1 = 1<br>", lines.readLine());
        assertEquals("l 1 debug break<br>", lines.readLine());
        assertEquals("s 1 stopped", lines.readLine());

        // Lines for unknown contexts or actions are skipped.
        window.println("a 9 RUN");
        window.println("a 1 JUMP");
        window.println("e 1 set a 7");
        assertEquals("l 1 &nbsp;&nbsp;<span style=\"color:blue\">set a 7</span><br>", lines.readLine());
        assertEquals("l 1 &nbsp;&nbsp;<span style=\"color:blue\">= 7</span><br>", lines.readLine());
        window.println("a 1 RUN");
        assertEquals("l 1 &nbsp;&nbsp;<span style=\"color:blue\">run</span><br>", lines.readLine());
        assertEquals("s 1 running", lines.readLine());
        thread.join(10000);
        // The eval set a to 7 at the break, so b is 7 + 1 = 8.
        assertEquals("8", interp.getResult());

        // When the window goes away, debugging is turned off.
        window.close();
        // Closing the window ends the link's input; this polls up to 100 times 50 ms for the
        // controller to be cleared.
        for (int i = 0; i < 100 && di.getController() != null; i++) {
            Thread.sleep(50);
        }
        assertNull(di.getController());
    }

    @Test
    public void debugGivesErrorsForWrongOptionOrArgumentCount() {
        debugged("errors");
        // Each case pairs a script with the error string it must leave.
        String[][] cases = {
            {"debug", "wrong # args: should be \"debug option ?arg arg ...?\""},
            {"debug jump", "unknown debug option jump"},
            {"debug log", "wrong # args: should be \"debug log filename\""},
            {"debug break now", "wrong # args: should be \"debug break\""},
        };
        for (String[] c : cases) {
            interp.evalScript(c[0]);
            assertEquals(c[1], interp.getErrorString());
        }
    }
}
