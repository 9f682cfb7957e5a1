/*
 * Checks argument parsing for commands whose descriptors mix dash options and positional arguments
 * with a trailing varargs list. It also checks that descriptor lists are validated when a profile
 * is added. Arg is a fixed descriptor; FindItems returns four of them and echoes its converted
 * arguments as a list, so each slot can be seen. eval folds success and failure into one string so
 * each case fits in a single assertion.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SimpleTclCommandHelperTest {

    /**
     * Each Arg is required and reports dash index 0. A non-null dashName makes it an option named
     * -dashName, a null one makes it positional, and index is its slot in the array passed to
     * execute2.
     */
    static class Arg implements ISimpleTclCommand.IArgumentDescriptor {
        final String name, dashName;
        final Class<?> type;
        final int index;

        Arg(String name, String dashName, Class<?> type, int index) {
            this.name = name;
            this.dashName = dashName;
            this.type = type;
            this.index = index;
        }

        public String getName() { return name; }
        public Class<?> getType() { return type; }
        public boolean isTypePropertyAware() { return false; }
        public boolean isRequired() { return true; }
        public String getDashName() { return dashName; }
        public int getDashIndex() { return 0; }
        public int getExecuteIndex() { return index; }
    }

    /** find_items ?-exact? ?-limit n? pattern item ?item ...? */
    static class FindItems extends TclCommand {
        FindItems() {
            super("find_items", EStatus.ACTIVE, CommandType.LIST);
        }

        @Override
        public void init() { }

        @Override
        public List<IArgumentDescriptor> getArgumentDescriptors() {
            // exact is a boolean flag with no value, limit is an option that takes a value,
            // pattern is positional, and items gathers the remaining words because isVarargs is
            // true.
            return Arrays.<IArgumentDescriptor>asList(new Arg("exact", "exact", boolean.class, 0),
                    new Arg("limit", "limit", Integer.class, 1), new Arg("pattern", null, String.class, 2),
                    new Arg("items", null, List.class, 3));
        }

        @Override
        public boolean isVarargs() {
            return true;
        }

        @Override
        public Object execute2(Object[] args) {
            // Returns the slots in execute-index order, so the result shows exactly what parsing
            // produced.
            return Arrays.asList(args);
        }
    }

    private final ReflectiveTclInterpreter interp = new ReflectiveTclInterpreter();

    private String eval(String script) {
        interp.evalScript(script);
        return interp.isSuccess() ? interp.getResult() : "error: " + interp.getErrorString();
    }

    @Test
    public void readsDashOptionsAndVarargs() {
        interp.addCommandProfile(new FindItems());
        // Options may come in any order before --; after --, a word starting with a dash, here
        // -pat, is taken as the pattern, and a, {b c} and d fill items.
        assertEquals("true 2 -pat {a {b c} d}", eval("find_items -limit 2 -exact -- -pat a {b c} d"));
        // When options are absent the flag is false and limit is null, which prints as the empty
        // element {}.
        assertEquals("false {} pat {a b}", eval("find_items pat {a b}"));
        // -limit is word 1, so its missing value is reported at position 2.
        assertEquals("error: Missing value for argument -limit at position 2", eval("find_items -limit"));
        assertEquals("error: Unexpected argument -bogus", eval("find_items -bogus pat a"));
        // items must hold at least one word, so a lone pattern leaves it missing at position 2.
        assertEquals("error: Missing value for argument items at position 2", eval("find_items pat"));
    }

    @Test
    public void rejectsVarargsWithoutAList() {
        // The first profile drops items, leaving a String last while still varargs; the second
        // gives both arguments index 1, leaving slot 0 unused. Both are rejected, and their
        // messages are joined by a newline.
        interp.addCommandProfile(new FindItems() {
            @Override
            public List<IArgumentDescriptor> getArgumentDescriptors() {
                return super.getArgumentDescriptors().subList(0, 3);
            }
        });
        interp.addCommandProfile(new FindItems() {
            @Override
            public List<IArgumentDescriptor> getArgumentDescriptors() {
                return Arrays.<IArgumentDescriptor>asList(new Arg("a", null, String.class, 1), new Arg("b", null, String.class, 1));
            }
        });
        assertEquals("The last argument of a varargs command must be a list\n"
                + "Argument execute indices are not contiguous; missing: [0]", interp.getErrorString());
    }
}
