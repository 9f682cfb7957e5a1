/*
 * Reads Tcl command text from the console and hands each piece to the interpreter's event queue,
 * so that reading happens on this thread and evaluation happens on the interpreter's thread. Input
 * comes either from a JLine ConsoleReader, with history and completion of command names, or byte
 * by byte from the interpreter's stdin channel. Each line is added to sbuf. The queued Runnable
 * evaluates sbuf only once it forms a complete command, then prints the result or error and a
 * prompt. The console thread waits on a latch until that Runnable finishes, so sbuf is never used
 * by both threads at once. End of input ends the JVM.
 */
package tcl.lang;

import com.torrazo.tcl.interpreter.ITclInterpreter;
import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;
import com.torrazo.utilities.AltString;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jline.console.ConsoleReader;
import jline.console.completer.StringsCompleter;

public class AlteraConsoleThread extends Thread
{
    final ITclInterpreter interp;
    final ITclScriptMonitor monitor;
    SimpleTCLInterpreter simpleInterpreter;
    /**
     * Holds the text of the command being typed, which may span several lines; only the queued
     * evaluation clears it, and only after a complete command.
     */
    StringBuffer sbuf;
    private Channel out;
    private Channel err;
    private Channel in;
    /**
     * Stays null when useConsole is false or when creating the console fails; run then reads
     * through getLine instead.
     */
    private ConsoleReader reader;
    private StringsCompleter completor;
    
    private static final boolean debug = false;
    private static boolean sysInAvailableWorks = false;
    /**
     * getLine polls available() only when this is true, which means the call did not throw and the
     * platform is not Windows; otherwise it reads with blocking calls.
     */
    static
    {
        try {
            System.in.available();
            sysInAvailableWorks = true;
        }
        catch (Exception ex) {
            sysInAvailableWorks = false;
        }
        if (Util.isWindows()) {
            sysInAvailableWorks = false;
        }
    }

    /**
     * Both methods run on the interpreter's thread, just before and just after each complete
     * command is evaluated, and only when a monitor was given.
     */
    public static interface ITclScriptMonitor
    {
        /**
         * Called before the script runs in Jacl
         */
        void startScript();
        /**
         * Called after the script has ended in Jacl
         */
        void endScript();

    }

    /**
     * Set by the line readers on end of input or a read error; run checks it right after each
     * read.
     */
    private boolean done = false;

    /**
     * Constructor without a script monitor
     * 
     * @param i
     */
    public AlteraConsoleThread(ITclInterpreter i, boolean useConsole)
    {
        this(i, useConsole, null);
    }

    public AlteraConsoleThread(ITclInterpreter i, boolean useConsole, ITclScriptMonitor m)
    {
        interp = i;
        monitor = m;
        setName("ConsoleThread");
        sbuf = new StringBuffer(100);
        // The standard channels are looked up once and kept in fields, so all output goes to the
        // channels that were registered when this thread was built.
        out = TclIO.getChannel(interp.getJaclInterpreter(), ChannelStream.STDOUT);
        err = TclIO.getChannel(interp.getJaclInterpreter(), ChannelStream.STDERR);
        in = TclIO.getChannel(interp.getJaclInterpreter(), ChannelStream.STDIN);
        if (useConsole) {
            try {
                reader = new ConsoleReader();
                List<String> registeredCommands = i.getRegisteredCommands();
                // The completer gets the command names registered at this moment, so commands
                // added later are not offered for completion.
                completor = new StringsCompleter(registeredCommands);
                reader.addCompleter(completor);
                reader.setHistoryEnabled(true);
            } catch (IOException ex) {
                
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads commands and evaluates them until the input ends.
     */

    @Override
    public synchronized void run()
    {
        // The first prompt is printed through Tcl puts on the interpreter's thread, like every
        // later prompt.
        interp.queueEvent(new Runnable() {

            @Override
            public void run()
            {
                interp.evalScript("puts -nonewline {% }");
            }
        });
        
        while (true) {
            if (reader != null) {
                jLineGetLine();
            } else {
                getLine();
            }
            // The result is read before the done check, so the exit code is the last command's
            // result as an integer; for example, after "expr 3" the result "3" gives exit status
            // 3.
            int returnVal = AltString.stringToInt(interp.getResult().toString());
            if (done) {
                System.exit(returnVal);
            }

            // A snapshot of the buffer is taken here; the queued Runnable tests and evaluates only
            // this snapshot.
            final String command = sbuf.toString();
            // The console thread waits until the queued evaluation has run, so sbuf is never
            // appended to while the event thread reads or clears it.
            final CountDownLatch evaluated = new CountDownLatch(1);
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    try {
                        // Unbalanced input such as "proc f {} {" is not complete, so the buffer is
                        // kept, the secondary prompt is shown, and the next line is added to the
                        // same buffer.
                        if (Interp.commandComplete(command)) {
                            boolean eval_exception = true;
                            if (monitor != null) {
                                monitor.startScript();
                            }
                            interp.evalScript(command);
                            if (monitor != null) {
                                monitor.endScript();
                            }
                            // Success is judged after endScript has run, from the state the
                            // interpreter reports.
                            eval_exception = !interp.isSuccess();
                            if (!eval_exception) {
                                String evalResult = interp.getResult().toString();
                                // An empty result prints nothing, so "set x {}" shows only the
                                // next prompt.
                                if (evalResult.length() > 0) {
                                    putLine(out, evalResult);
                                }
                            } else {
                                putLine(err, interp.getErrorString());
                            }
                            // The buffer is cleared after every complete command, whether it
                            // succeeded or failed.
                            sbuf.setLength(0);
                            TclObject prompt;
                            // If a global tcl_prompt1 is set, it is run as a script to draw the
                            // prompt; if it is missing or its script fails, "% " is printed
                            // instead.
                            try {
                                prompt = interp.getJaclInterpreter().getVar("tcl_prompt1", TCL.GLOBAL_ONLY);
                            } catch (TclException ex) {
                                prompt = null;
                            }
                            if (prompt != null) {
                                try {
                                    interp.getJaclInterpreter().eval(prompt.toString(), TCL.EVAL_GLOBAL);
                                } catch (TclException e) {
                                    put(out, "% ");
                                }
                            } else {
                                put(out, "% ");
                            }
                        } else {
                            TclObject prompt;
                            try {
                                prompt = interp.getJaclInterpreter().getVar("tcl_prompt2", TCL.GLOBAL_ONLY);
                            } catch (TclException ex) {
                                prompt = null;
                            }
                            if (prompt != null) {
                                try {
                                    interp.getJaclInterpreter().eval(prompt.toString(), TCL.EVAL_GLOBAL);
                                } catch (TclException e) {
                                    put(out, "");
                                }
                            } else {
                                // With no tcl_prompt2, continuation lines get no visible prompt,
                                // only a flush.
                                put(out, "");
                            }
                        }
                    } finally {
                        // The latch is released in finally, so the console thread is freed even if
                        // evaluation throws a runtime exception; otherwise await would block
                        // forever.
                        evaluated.countDown();
                    }
                
                }
            };
            interp.queueEvent(r);
            try {
                evaluated.await();
            } catch (InterruptedException ex) {
                // The interrupt flag is restored, and the loop goes on to read the next line.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void jLineGetLine()
    {
        try {
            // null means end of input; so does a read error.
            String line = reader.readLine();
            if (line != null) {
                // keep lines of a multi-line command separated
                sbuf.append(line).append('\n');
            } else {
                done = true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            done = true;
        }
    }

    /**
     * Reads one line from the stdin channel into sbuf, keeping the newline. On end of input it
     * returns if sbuf already holds text; otherwise it exits with status 0.
     */
    private void getLine()
    {
        int availableBytes = -1;

        InputStream input = null;
        try {
            input = in.getInputStream();
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }
        // Polls every 100 ms until some bytes are ready; the count found limits how many bytes the
        // loop below reads.
        if (sysInAvailableWorks) {
            try {
                availableBytes = 0;
                while (availableBytes == 0) {
                    availableBytes = input.available();
                    Thread.sleep(100);
                }
            } catch (InterruptedException ex) {
                System.exit(0);
            } catch (EOFException ex) {
                System.exit(0);
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }

        // Now read the line
        char c2 = ' ';
        char c = ' ';
        // When no polling was done, the count starts at -1 and only goes down, so it never reaches
        // 0; only a newline or end of input ends the loop.
        for (int i; availableBytes != 0;) {
            try {
                i = input.read();
                if (i == -1) {
                    if (sbuf.length() != 0) {
                        return;
                    }
                    System.exit(0);
                }
                // Each byte becomes one char as is, with no charset decoding.
                c = (char) i;
                availableBytes--;
                // A "\r\n" pair becomes a single '\n', so "a\r\n" adds "a\n". A '\r' followed by
                // any other byte is kept, and that byte is added after it.
                if (c == '\r') {
                    i = input.read();
                    if (i == -1) {
                        if (sbuf.length() != 0) {
                            return;
                        }
                        System.exit(0);
                    }
                    c2 = (char) i;
                    if (c2 == '\n') {
                        c = c2;
                    } else {
                        sbuf.append(c);
                        c = c2;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
            sbuf.append(c);
            if (c == '\n') {
                break;
            }
        }
    }

    /**
     * Write a line to the specified channel.
     */

    private void putLine(Channel channel, String s)
    {
        // Write failures are reported on System.err and not thrown, so one failed write does not
        // stop the console loop.
        try {
            channel.write(interp.getJaclInterpreter(), s);
            channel.write(interp.getJaclInterpreter(), "\n");
            channel.flush(interp.getJaclInterpreter()); // flush because
                                                        // a line is a
                                                        // complete
                                                        // chunk
        } catch (IOException ex) {
            System.err.println("IOException in Shell.putLine()");
            ex.printStackTrace(System.err);
        } catch (TclException ex) {
            System.err.println("TclException in Shell.putLine()");
            ex.printStackTrace(System.err);
        }
    }

    /*
     * ----------------------------------------------------------------------
     * 
     * put --
     * 
     * Write a string to the specified channel.
     */

    private void put(Channel channel, String s)
    {
        // Same as putLine but with no newline; an empty string just flushes the channel.
        try {
            channel.write(interp.getJaclInterpreter(), s);
            channel.flush(interp.getJaclInterpreter()); // flush because
                                                        // we don't know
                                                        // if a line is
                                                        // a complete
                                                        // chunk
        } catch (IOException ex) {
            System.err.println("IOException in Shell.put()");
            ex.printStackTrace(System.err);
        } catch (TclException ex) {
            System.err.println("TclException in Shell.put()");
            ex.printStackTrace(System.err);
        }
    }

}
