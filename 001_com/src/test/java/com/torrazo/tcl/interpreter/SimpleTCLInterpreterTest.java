/*
 * Tests SimpleTCLInterpreter, a wrapper around a Jacl interpreter: evalScript runs a script, after
 * which isSuccess, getResult and getErrorString report the outcome. The tests cover short and
 * verbose error messages, continuing after errors when stopOnError is false, setting and reading
 * variables with type conversion, redirecting stdout and stderr, and the line numbers errorInfo
 * reports for a loaded file.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tcl.lang.ChannelStream;
import tcl.lang.TclException;

public class SimpleTCLInterpreterTest {

    /**
     * JUnit creates a new test instance for each method, so each test starts with a fresh
     * interpreter.
     */
    private final SimpleTCLInterpreter interp = new SimpleTCLInterpreter();

    @Test
    public void evaluatesAndReportsErrors() {
        interp.evalScript("set x 5\nexpr {$x * 2}");
        assertTrue(interp.isSuccess());
        assertEquals("10", interp.getResult());
        // After a success the error string is null, not empty.
        assertNull(interp.getErrorString());

        interp.evalScript("proc f {} {error deep}\nf");
        assertFalse(interp.isSuccess());
        // By default only the message is reported; setVerboseError(true) adds the errorInfo trace.
        assertEquals("deep", interp.getErrorString());

        interp.setVerboseError(true);
        interp.evalScript("f");
        assertTrue(interp.getErrorString(), interp.getErrorString().startsWith("deep\n    while executing\n\"error deep\""));

        // errorInfo still tells of the last error, which break outside a loop does not replace
        interp.evalScript("break");
        assertEquals("invoked \"break\" outside of a loop", interp.getErrorString());

        // A top-level return counts as success, and its value becomes the result.
        interp.evalScript("return 7");
        assertTrue(interp.isSuccess());
        assertEquals("7", interp.getResult());
    }

    @Test
    public void goesOnAfterAnErrorWhenNotStoppingOnError() {
        // With the default stop-on-error, the script halts at error one, so b is never set.
        interp.evalScript("set a 1; error one\nset b 2");
        assertEquals("one", interp.getErrorString());
        interp.evalScript("info exists b");
        assertEquals("0", interp.getResult());

        interp.setStopOnError(false);
        // With stopOnError false, each failing command's message is appended after a newline and
        // evaluation goes on. The result comes from set c 4 even though isSuccess is false, and
        // the braced {2\n3} shows that newlines inside braces do not split commands.
        interp.evalScript("set a 1; error abc\nset b {2\n3}; error abcdef\nset c 4");
        assertFalse(interp.isSuccess());
        assertEquals("abc\nabcdef", interp.getErrorString());
        assertEquals("4", interp.getResult());
        assertEquals("2\n3", interp.getVar("b", String.class));
    }

    @Test
    public void setsAndReadsVariables() {
        assertTrue(interp.setScalarVariable("n", "42"));
        // Each element is kept as one list element, so "a b" stays whole: llength gives 2 and
        // lindex 0 gives {a b}.
        assertTrue(interp.setListVariable("l", Arrays.asList("a b", "c")));
        interp.evalScript("list [expr {$n + 1}] [llength $l] [lindex $l 0]");
        assertEquals("43 2 {a b}", interp.getResult());
        // getVar converts to the requested type; asking for int.class returns a boxed Integer.
        assertEquals(Integer.valueOf(42), interp.getVar("n", int.class));
        assertEquals(Arrays.asList("a b", "c"), interp.getVar("l", List.class));
        try {
            interp.getVar("missing", String.class);
        } catch (RuntimeException e) {
            assertEquals("No such variable missing", e.getMessage());
            return;
        }
        throw new AssertionError("no error for a missing variable");
    }

    @Test
    public void redirectsOutput() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both setters return the previous channel objects, which are restored later through
        // ChannelStream.replaceChannel2.
        Object oldOut = interp.setStdout(out);
        Object oldErr = interp.setStderr(err);
        interp.evalScript("puts one; puts -nonewline stdout two; puts stderr three");
        assertEquals("one\ntwo", out.toString());
        assertEquals("three\n", err.toString());

        assertTrue(ChannelStream.replaceChannel2(interp.getJaclInterpreter(), oldOut, ChannelStream.STDOUT) instanceof ChannelStream);
        ChannelStream.replaceChannel2(interp.getJaclInterpreter(), oldErr, ChannelStream.STDERR);
        // After the channels are restored, writes no longer reach out, so its contents stay
        // "one\ntwo".
        interp.evalScript("puts -nonewline {}; puts -nonewline stderr {}");
        assertTrue(interp.getErrorString(), interp.isSuccess());
        assertEquals("one\ntwo", out.toString());
    }

    @Test
    public void reportsTheLineOfALoadedFile() throws Exception {
        try {
            interp.getJaclInterpreter().evalLoadedFile("set a 1\nproc p {} {\n  error inner\n}\np\n", "lib.tcl", 10);
        } catch (TclException e) {
            interp.evalScript("set errorInfo");
            assertEquals("inner\n    while executing\n\"error inner\"\n    (procedure \"p\" line 2)\n"
                    + "    invoked from within\n\"p\"\n    (file \"lib.tcl\" line 14)", interp.getResult());
            return;
        }
        throw new AssertionError("no error");
    }
}
