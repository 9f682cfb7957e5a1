/*
 * Runs each check against ReflectiveTclInterpreter in both native styles, with and without Jacl
 * backing. The checks cover script results, error reporting, Java commands, puts redirection,
 * exec, extension setup and command tracing. The last test drives NativeTCLInterpreter directly,
 * with an event queued from another thread.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.TclInterpImplStyle;
import com.torrazo.version.AlteraVersion;

public class NativeTclInterpreterTest {

    private static final TclInterpImplStyle[] STYLES = {
        TclInterpImplStyle.NATIVE_WITH_JACL_BACKING, TclInterpImplStyle.NATIVE_WITHOUT_JACL_BACKING };

    public static class Commands {
        @ReflectiveTclInterpreter.TclCommand(name = "greet", argNames = {"who"}, requiredArgs = 1)
        public String greet(String who) {
            return "hello " + who;
        }

        @ReflectiveTclInterpreter.TclCommand(name = "refuse")
        public String refuse() {
            // The tests expect this exception to surface as an ordinary Tcl error whose message is
            // "refused".
            throw new RuntimeTclError("refused");
        }
    }

    /** Runs the job on a new interpreter of each native style. */
    private static void inEachStyle(boolean extensions, Consumer<ReflectiveTclInterpreter> job) {
        for (TclInterpImplStyle style : STYLES) {
            // Each style gets a fresh interpreter. An assertion failure is rethrown with the
            // style's name so the report shows which style failed, and dispose runs even then.
            ReflectiveTclInterpreter r = new ReflectiveTclInterpreter(new Commands(), style, extensions);
            try {
                job.accept(r);
            } catch (AssertionError e) {
                throw new AssertionError(style + ": " + e.getMessage(), e);
            } finally {
                r.dispose();
            }
        }
    }

    @Test
    public void evaluatesScript() {
        inEachStyle(false, r -> {
            r.evalScript("set x [expr {6*7}]");
            assertTrue(r.isSuccess());
            assertEquals("42", r.getResult());
        });
    }

    @Test
    public void reportsErrorInfoOnlyWhenVerbose() {
        inEachStyle(false, r -> {
            r.evalScript("proc f {} {error boom}\nf");
            assertFalse(r.isSuccess());
            assertEquals("boom", r.getResult());
            // Before verbose errors are turned off, the error string carries the errorInfo trace
            // after the message, while the result stays the bare message.
            assertTrue(r.getErrorString(), r.getErrorString().startsWith("boom\n    while executing\n\"error boom\""));

            r.setVerboseError(false);
            r.evalScript("f");
            assertEquals("boom", r.getErrorString());
            r.evalScript("break");
            // Only the break error is expected, so the error from the previous script is not kept.
            assertEquals("invoked \"break\" outside of a loop", r.getErrorString());
        });
    }

    @Test
    public void callsJavaCommandsFromTcl() {
        inEachStyle(false, r -> {
            r.evalScript("proc p {} {return [greet [string toupper world]]}\np");
            assertTrue(r.getErrorString(), r.isSuccess());
            assertEquals("hello WORLD", r.getResult());

            // Arguments arrive as they are, an unbalanced brace and a backslash-newline too.
            r.evalScript("greet \"\\{ a\\\\\\nb\"");
            // Tcl turns \{ into {, \\ into a backslash and \n into a newline, and greet gets
            // exactly that text.
            assertEquals(r.getErrorString(), "hello { a\\\nb", r.getResult());

            r.evalScript("list [catch refuse m] $m");
            // catch returns 1 and stores the message in m, so the Java exception can be caught
            // like any Tcl error.
            assertEquals("1 refused", r.getResult());
            r.evalScript("refuse");
            assertFalse(r.isSuccess());
            assertEquals("refused", r.getResult());
        });
    }

    @Test
    public void redirectsPuts() {
        inEachStyle(false, r -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            r.getSimpleTclInterpreter().setStdout(out);
            r.getSimpleTclInterpreter().setStderr(err);
            r.evalScript("puts one; puts -nonewline \u00e9\u4e2d; puts stderr two");
            assertEquals("one\n\u00e9\u4e2d", new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            assertEquals("two\n", err.toString());
            // Tcl writes long text in chunks, which may cut a character in two.
            out.reset();
            // This is 5000 repeats of three characters taking 1, 2 and 3 bytes in UTF-8, so 30000
            // bytes plus the newline, enough to span several chunks.
            r.evalScript("puts [string repeat a\u00e9\u4e2d 5000]");
            String printed = new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue("garbled", printed.equals("a\u00e9\u4e2d".repeat(5000) + "\n"));
        });
    }

    @Test
    public void execRunsThroughJavaSide() {
        inEachStyle(false, r -> {
            // exec pwd reports the folder set by cd. The echo output "a b c" contains spaces, so
            // list braces it.
            r.evalScript("set old [pwd]; cd /; set out [exec pwd]; cd $old; list $out [exec echo a {b c}]");
            assertEquals("/ {a b c}", r.getResult());
            // A program that cannot start is reported by TclExecProcessBuilder
            r.evalScript("catch {exec no_such_program_here} m; set m");
            assertTrue(r.getResult(), r.getResult().startsWith("Error starting the process"));
        });
    }

    @Test
    public void loadsExtensions() throws Exception {
        // Builds the expected bin path, canonical with a trailing slash, from the same environment
        // variable, so QUARTUS_ROOTDIR must be set.
        String bin = new File(System.getenv("QUARTUS_ROOTDIR"), "bin").getCanonicalPath() + "/";
        inEachStyle(true, r -> {
            r.evalScript("list $quartus(binpath) $quartus(version) $::iptcl_init_scripts");
            assertEquals(Arrays.asList(bin, AlteraVersion.getAlteraVersion(), "stand_in_init.tcl"),
                    Arrays.asList(r.getResult().split(" ")));
        });
        inEachStyle(false, r -> {
            // The install root's path has a space in it; it is set up as one word.
            assertEquals("", r.getErrorString());
            // lsearch gives -1 when the path is absent, so tcllib must be on auto_path even
            // without extensions.
            r.evalScript("lsearch -exact $::auto_path $env(QUARTUS_ROOTDIR)/common/tcl/packages/tcllib-1.11");
            assertNotEquals("-1", r.getResult());
            r.evalScript("info exists quartus");
            // Without extensions, the quartus array is not defined.
            assertEquals("0", r.getResult());
        });
    }

    @Test
    public void tracesCommandsToLogger() {
        inEachStyle(false, r -> {
            List<String> traced = new ArrayList<String>();
            NativeTCLInterpreter n = (NativeTCLInterpreter) r.getSimpleTclInterpreter();
            // The test records the level, the command's text and its words after substitution, so
            // the set shows 3, not the bracketed expr.
            n.setLogger((level, orig, args) -> traced.add(level + ":" + orig + ":" + Arrays.asList(args)), 0);
            r.evalScript("set a [expr {1+2}]");
            n.setLogger(null, 0);
            r.evalScript("set b 1");
            // The nested expr is traced first and at level 2, before the enclosing set at level 1.
            // "set b 1" is absent because the logger was cleared.
            assertEquals(Arrays.asList("2:expr {1+2}:[expr, 1+2]", "1:set a [expr {1+2}]:[set, a, 3]"), traced);
        });
    }

    @Test
    public void runsEventQueuedFromAnotherThread() throws Exception {
        List<String> seen = new ArrayList<String>();
        NativeTCLInterpreter[] interp = new NativeTCLInterpreter[1];
        CountDownLatch ready = new CountDownLatch(1);
        Thread owner = new Thread(() -> {
            // Created on the owner thread, so that thread is the interpreter's thread.
            interp[0] = new NativeTCLInterpreter(true, false);
            interp[0].evalScript("set v 1");
            ready.countDown();
            // Blocks until the event queued from the test thread arrives, then runs it here.
            interp[0].waitAndDoOneEvent();
            interp[0].evalScript("set v");
            seen.add(interp[0].getResult());
            interp[0].dispose();
        }, "owner");
        owner.start();
        // The latch makes sure interp[0] is assigned before the test thread reads it.
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        // Called off the interpreter's thread, so this is queued, not run at once.
        interp[0].queueEvent(() -> {
            seen.add(Thread.currentThread().getName());
            interp[0].evalScript("set v 2");
        });
        owner.join(10000);
        // Both entries are added on the owner thread: first its name from the event, then the
        // value the event set.
        assertEquals(Arrays.asList("owner", "2"), seen);
    }
}
