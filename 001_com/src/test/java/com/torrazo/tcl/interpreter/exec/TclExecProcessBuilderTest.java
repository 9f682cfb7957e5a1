/*
 * Tests TclExecProcessBuilder, which runs an external program from a working directory and a list
 * of exec-style words, then keeps its output, error text and result code. Each run builds a new
 * builder, so the getters read the latest run. The tests cover trimming of the final newline,
 * 2>@1, feeding input with <<, > and >> redirection, stderr text counting as an error unless
 * -ignorestderr is given, and the messages for a pipe, an unknown switch and a trailing <<. They
 * need echo, sh, cat and pwd on the path.
 */
package com.torrazo.tcl.interpreter.exec;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class TclExecProcessBuilderTest {

    private TclExecProcessBuilder exec;

    private int run(String... args) {
        exec = new TclExecProcessBuilder();
        // The working directory is java.io.tmpdir, so pwd prints it and relative file names
        // resolve there.
        return exec.evalTclExec(System.getProperty("java.io.tmpdir"), Arrays.asList(args));
    }

    /**
     * A program left waiting for input would block, so the limit turns a hang into a failure.
     */
    @Test(timeout = 30000)
    public void collectsOutput() {
        assertEquals(0, run("echo", "hello"));
        assertEquals("hello", exec.getStdoutOutput());
        // The newline echo writes is dropped by default and kept with -keepnewline.
        run("-keepnewline", "echo", "hello");
        assertEquals("hello\n", exec.getStdoutOutput());
        // 2>@1 joins stderr into stdout, so both lines are collected and the run succeeds.
        assertEquals(0, run("sh", "-c", "echo out; echo err >&2", "2>@1"));
        assertEquals("out\nerr", exec.getStdoutOutput());
        run("cat", "<<", "fed in");
        assertEquals("fed in", exec.getStdoutOutput());
        // With nothing fed in, the program reads end of input.
        assertEquals(0, run("cat"));
        assertEquals("", exec.getStdoutOutput());
        run("pwd");
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsolutePath(), exec.getStdoutOutput());
    }

    @Test
    public void redirectsIntoFiles() throws Exception {
        File file = File.createTempFile("exec", ".txt");
        run("echo", "one", ">", file.getPath());
        run("echo", "two", ">>", file.getPath());
        // Redirected output is not collected.
        assertEquals("", exec.getStdoutOutput());
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // > truncates, so the earlier lines are gone.
        run("echo", "three", ">", file.getPath());
        assertEquals("three\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A relative name is in the working directory.
        run("echo", "four", ">", file.getName());
        assertEquals("four\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void treatsStderrAsAnError() {
        // Text on stderr makes the result TCL_ERROR even though sh exits with 0, and stdout is
        // still kept.
        assertEquals(TclExecProcessBuilder.TCL_ERROR, run("sh", "-c", "echo out; echo err >&2"));
        assertEquals("out", exec.getStdoutOutput());
        assertEquals("err", exec.getStderrOutput());
        assertEquals(TclExecProcessBuilder.TCL_OK, run("-ignorestderr", "sh", "-c", "echo err >&2"));
    }

    @Test
    public void rejectsWhatItCannotRun() {
        assertEquals(TclExecProcessBuilder.TCL_ERROR, run("echo", "a", "|", "cat"));
        assertEquals("| operator not supported", exec.getTclErrorInfo());
        assertEquals(TclExecProcessBuilder.TCL_ERROR, run("-nosuch", "echo"));
        assertEquals("Invalid switch -nosuch", exec.getTclErrorInfo());
        assertEquals(TclExecProcessBuilder.TCL_ERROR, run("cat", "<<"));
        assertEquals("<< can not be the last argument", exec.getTclErrorInfo());
    }
}
