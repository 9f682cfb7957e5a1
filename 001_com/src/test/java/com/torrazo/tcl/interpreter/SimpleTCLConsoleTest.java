/*
 * Runs SimpleTCLConsole in a separate JVM with the same class path, feeds commands to its standard
 * input, and checks what it prints and its exit code. The first test expects each result to be
 * followed by a "% " prompt, errors to go to standard error with their trace, argv0 and argv to
 * come from the command-line words, and the exit code to equal the last result. The second test
 * expects the process to end when its input cannot be read.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SimpleTCLConsoleTest {

    @Test
    public void runsFedCommandsAndExitsWithTheLastResult() throws Exception {
        File out = File.createTempFile("console", ".out");
        File err = File.createTempFile("console", ".err");
        // "prog" becomes argv0 and "x" the only element of argv, which is why puts prints "prog 1
        // x".
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SimpleTCLConsole.class.getName(), "prog", "x")
                .redirectOutput(out).redirectError(err).start();
        // Closing the stream ends the console's input, so the console stops after the last
        // command, sq 3.
        try (OutputStream in = p.getOutputStream()) {
            // The proc body spans three lines, so the console must gather lines until a command is
            // complete before it evaluates it; error boom checks that an error does not stop the
            // loop.
            in.write(("set a 5\nproc sq {n} {\n  expr {$n * $n}\n}\nsq 4\nerror boom\n"
                    + "puts \"$argv0 $argc $argv\"\nsq 3\n").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        String stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        String stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        // the input lines are echoed as they are read, so they may come before a prompt
        assertTrue(stdout, stdout.contains("% 5\n") || stdout.contains("\n5\n% "));
        assertTrue(stdout, stdout.contains("\n16\n% "));
        assertTrue(stdout, stdout.contains("\nprog 1 x\n% "));
        assertTrue(stdout, stdout.endsWith("\n9\n% "));
        assertTrue(stderr, stderr.startsWith("boom\n    while executing\n\"error boom\""));
        // sq 3 gives 9, the last result, and that becomes the exit value.
        assertEquals(9, p.exitValue());
    }

    @Test
    public void endsWhenItsInputCannotBeRead() throws Exception {
        // Reading a directory fails at once.
        Process p = new ProcessBuilder("sh", "-c", "exec \"$0\" -cp \"$1\" $2 < /",
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                System.getProperty("java.class.path"), SimpleTCLConsole.class.getName())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Runs in finally so the child process does not outlive the test even if the wait
            // assertion fails.
            p.destroyForcibly();
        }
    }
}
