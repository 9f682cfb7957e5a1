/*
 * Checks ReflectiveTclInterpreter, which turns annotated methods of a context object and
 * hand-built TclCommand profiles into Tcl commands. Each test builds a fresh interpreter through
 * create, whose log handler appends to the shared records list, so tests can check deprecation and
 * extra-argument warnings by the order they were logged. Scripts go in through evalScript, and the
 * outcome is read back through isSuccess, getResult and getErrorString. The tests cover argument
 * conversion, optional arguments, error messages, adding and removing command profiles, and the
 * rejection of badly declared profiles.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class ReflectiveTclInterpreterTest {

    /**
     * Enum argument type: the tests expect the lowercase word slow to map to SLOW, and an unknown
     * word to be reported together with the list of these constants.
     */
    public enum Mode { FAST, SLOW }

    /**
     * Its annotated public methods become commands; a comma in name registers one method under
     * several names, so both scale and times call scale.
     */
    public static class Context {
        /**
         * requiredArgs = 1 makes only value required, so factor and mode arrive as null when
         * omitted. "times 3" therefore yields "3 null": the null factor counts as 1 and the null
         * mode prints as null.
         */
        @ReflectiveTclInterpreter.TclCommand(name = "scale,times", argNames = {"value", "factor", "mode"}, requiredArgs = 1)
        public String scale(int value, Integer factor, Mode mode) {
            return value * (factor == null ? 1 : factor) + " " + mode;
        }

        /**
         * The returned List becomes a Tcl list: names {a {b c}} gives a, "b c" and "last one", so
         * llength reports 3. deprecated = true makes each call log a warning.
         */
        @ReflectiveTclInterpreter.TclCommand(name = "names", argNames = {"list"}, requiredArgs = 1, deprecated = true)
        public List<String> names(List<String> names) {
            List<String> result = new ArrayList<String>(names);
            result.add("last one");
            return result;
        }

        /**
         * Throws RuntimeTclError so that reportsBadCalls can check that catch receives its message
         * as an ordinary Tcl error.
         */
        @ReflectiveTclInterpreter.TclCommand(name = "fail")
        public void fail() {
            throw new RuntimeTclError("failed on purpose");
        }
    }

    /**
     * Filled by the handler that create adds, in publish order, so index 0 is the first message
     * logged in a test.
     */
    private final List<LogRecord> records = new ArrayList<LogRecord>();

    private ReflectiveTclInterpreter create() {
        ReflectiveTclInterpreter interp = new ReflectiveTclInterpreter(new Context());
        // Level.ALL lets every record through to the handler, including warnings that a stricter
        // level might drop.
        interp.getLogger().setLevel(Level.ALL);
        interp.addHandler(new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        });
        return interp;
    }

    @Test
    public void callsContextMethodsFromTcl() {
        ReflectiveTclInterpreter interp = create();
        // 0x4 is read as hexadecimal, so the result is 3 * 4 = 12, and slow maps to SLOW.
        interp.evalScript("scale 3 0x4 slow");
        assertTrue(interp.getErrorString(), interp.isSuccess());
        assertEquals("12 SLOW", interp.getResult());
        interp.evalScript("times 3");
        assertEquals("3 null", interp.getResult());

        interp.evalScript("llength [names {a {b c}}]");
        assertEquals("3", interp.getResult());
        // Record 0 is the deprecation warning from names, because it is the first call in this
        // test that logs anything.
        assertEquals("names: This command is deprecated", records.get(0).getMessage());

        // A fourth word beyond the three declared arguments is not an error: the call still
        // succeeds, and the surplus word is logged as a WARNING in record 1.
        interp.evalScript("scale 1 2 fast extra");
        assertTrue(interp.isSuccess());
        assertEquals(Level.WARNING, records.get(1).getLevel());
        assertEquals("scale: Ignoring extra arguments: extra", records.get(1).getMessage());
    }

    @Test
    public void reportsBadCalls() {
        ReflectiveTclInterpreter interp = create();
        // Positions count from 1, so a missing first argument is reported at position 1.
        interp.evalScript("scale");
        assertFalse(interp.isSuccess());
        assertEquals("Missing value for argument value at position 1", interp.getErrorString());

        interp.evalScript("scale x");
        assertEquals("Cannot convert \"x\" to int", interp.getErrorString());

        interp.evalScript("scale 1 2 medium");
        assertEquals("Invalid value \"medium\": expected one of [FAST, SLOW]", interp.getErrorString());

        // catch stores the message thrown by fail in msg, and set msg then makes that message the
        // result.
        interp.evalScript("catch fail msg; set msg");
        assertEquals("failed on purpose", interp.getResult());
        // Passing null as the first argument builds the command objects without an interpreter;
        // toString of fail lists its name, the method it invokes and an empty argument list.
        for (ISimpleTclCommand command : ReflectiveTclInterpreter.createCommandsFromObject(null, new Context())) {
            if (command.getName().equals("fail")) {
                assertEquals("fail\ninvokes: fail\narguments: \n", command.toString());
            }
        }
    }

    /**
     * Command profile built by hand: init declares the arguments, and execute2 receives them
     * converted, in declaration order.
     */
    static class Greet extends TclCommand {
        Greet(String name) {
            super(name, EStatus.ACTIVE, CommandType.OTHER);
        }

        @Override
        public void init() {
            addArgument("who", String.class);
            // false marks times as optional, so args[1] is null when it is omitted and execute2
            // falls back to a single greeting.
            addArgument("times", Integer.class, false);
        }

        @Override
        public Object execute2(Object[] args) {
            int times = args[1] == null ? 1 : (Integer) args[1];
            List<String> words = new ArrayList<String>();
            for (int i = 0; i < times; i++) {
                words.add("hello " + args[0]);
            }
            // Each element is "hello world", which contains a space, so the Tcl result braces it:
            // "world 2" gives {hello world} {hello world}.
            return words;
        }
    }

    @Test
    public void runsCommandProfiles() {
        ReflectiveTclInterpreter interp = create();
        Greet greet = new Greet("ns::greet");
        // A name containing :: is accepted, and the command is called by that qualified name.
        interp.addCommandProfile(greet);
        interp.evalScript("ns::greet world 2");
        assertEquals("{hello world} {hello world}", interp.getResult());
        assertTrue(interp.getCommandProfiles().contains(greet));

        // Removing the profile through the underlying SimpleTclInterpreter also unregisters its
        // name, so the next call fails with invalid command name.
        interp.getSimpleTclInterpreter().removeCommandProfile(greet);
        interp.evalScript("ns::greet world");
        assertEquals("invalid command name \"ns::greet\"", interp.getErrorString());
        assertFalse(interp.getSimpleTclInterpreter().getRegisteredCommands().contains("ns::greet"));
    }

    @Test
    public void rejectsInvalidProfiles() {
        ReflectiveTclInterpreter interp = create();
        // Each of the three profiles breaks one declaration rule. None is registered, and their
        // messages are joined by newlines in the order the profiles were added.
        interp.addCommandProfile(new Greet("optional_first") {
            @Override
            public void init() {
                addArgument("who", String.class, false);
                addArgument("times", Integer.class);
            }
        });
        interp.addCommandProfile(new Greet("optional_int") {
            @Override
            public void init() {
                // A primitive int cannot hold the null that an omitted argument would give, so it
                // must be declared required.
                addArgument("times", int.class, false);
            }
        });
        interp.addCommandProfile(new Greet("odd_type") {
            @Override
            public void init() {
                addArgument("thread", Thread.class);
            }
        });
        assertEquals("Optional arguments must come after all required arguments\n"
                + "Argument of primitive type int must be required\n"
                + "Unsupported argument type Thread", interp.getErrorString());
        // Neither optional_first nor optional_int was registered, so the pattern matches nothing
        // and the result is empty.
        interp.evalScript("info commands optional_*");
        assertEquals("", interp.getResult());
    }
}
