/*
 * Reads a TAF text that describes a module, its packages and their commands, then runs those
 * commands through TafTclInterpreter, which calls methods of each package's helper class.
 * TafReader.read returns a TafDocument and collects lines it cannot handle in getErrors instead of
 * failing. The first test covers aliases, positional and optional arguments, and the generated
 * usage text; the second covers the error messages and shows that readable parts are still kept.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.tcl.interpreter.taf.TafDocument;
import com.torrazo.tcl.interpreter.taf.TafReader;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class TafTclInterpreterTest {

    /**
     * Named by HELPER_CLASS; copyFile is the HELPER_METHOD, and it receives from, to and mode in
     * their declared order.
     */
    public static class Helper {
        public String copyFile(String from, String to, String mode) {
            return "copy " + from + " " + to + " " + mode;
        }
    }

    /**
     * Blocks nest as MODULE, PACKAGE, COMMAND and then POSITIONAL or OPTION. Assignments end with
     * ;, ENUM_VALUE may repeat, and HELP tags enclose free text. CMD_NAME and ALIAS_NAME each
     * register the command under a name.
     */
    static final String TAF = "MODULE = files;\n"
            + "PACKAGE(file_pkg) {\n"
            + "  HELPER_CLASS = " + Helper.class.getName() + ";\n"
            + "  COMMAND(copy) {\n"
            + "    CMD_NAME = copy_file;\n"
            + "    HELPER_METHOD = copyFile;\n"
            + "    ALIAS_NAME = cp;\n"
            + "    POSITIONAL(from) {\n"
            + "      VALUE_NAME = source;\n"
            + "      ARG_TYPE = ONE_ARG;\n"
            + "      DESCRIPTION = The file to copy;\n"
            + "    }\n"
            + "    POSITIONAL(to) {\n"
            + "      VALUE_NAME = target;\n"
            + "      ARG_TYPE = ONE_ARG;\n"
            + "      DESCRIPTION = Where the copy goes;\n"
            + "    }\n"
            + "    OPTION(mode) {\n"
            + "      OPTION_NAME = mode;\n"
            + "      VALUE_NAME = fast;\n"
            + "      ARG_TYPE = ONE_ARG;\n"
            + "      IS_OPTIONAL = true;\n"
            + "      ENUM_VALUE = fast;\n"
            + "      ENUM_VALUE = safe;\n"
            + "      DESCRIPTION = How to copy;\n"
            + "    }\n"
            + "    <HELP>\n"
            + "      Copies a file.\n"
            + "    </HELP>\n"
            + "  }\n"
            + "}\n";

    @Test
    public void runsTheDocumentsCommands() {
        TafReader reader = new TafReader();
        TafDocument doc = reader.read(new StringReader(TAF));
        assertEquals(Arrays.asList(), reader.getErrors());
        // getOptions also holds the positionals, so mode is at index 2 after from and to; repeated
        // ENUM_VALUE lines are kept in order.
        assertEquals(Arrays.asList("fast", "safe"),
                doc.getPackage("file_pkg").getCommand("copy").getOptions().get(2).getEnumValues());

        TafTclInterpreter interp = new TafTclInterpreter(doc);
        // Without mode, the helper gets null. The test expects slow to be passed through as is,
        // even though it is not one of the ENUM_VALUE entries.
        interp.evalScript("list [copy_file a.txt b.txt] [cp c.txt d.txt slow]");
        assertTrue(interp.getErrorString(), interp.isSuccess());
        assertEquals("{copy a.txt b.txt null} {copy c.txt d.txt slow}", interp.getResult());

        interp.evalScript("cp a.txt");
        // The error names the argument by its declared name, to, not by its VALUE_NAME, target.
        assertEquals("Missing value for argument to at position 2", interp.getErrorString());

        // Usage shows each VALUE_NAME in angle brackets and the option as --mode, and starts every
        // description in the same column.
        assertEquals("Command: copy_file\n\n"
                + "Usage: copy_file <source> <target> [<options>]\n\n"
                + "Description: Copies a file.\n\n"
                + "Positional Arguments:\n\n"
                + "<source>                The file to copy\n\n"
                + "<target>                Where the copy goes\n\n"
                + "Optional Arguments:\n\n"
                + "--mode <fast>           How to copy\n\n", interp.getCommandUsage("copy_file"));
    }

    @Test
    public void reportsLinesItCannotRead() {
        TafReader reader = new TafReader();
        // Each error is prefixed with the name of the enclosing block (module files, package p,
        // command c). Unknown keys are reported as unsupported assignments and other unreadable
        // lines as lines that cannot be parsed.
        TafDocument doc = reader.read(new StringReader("MODULE = files;\nthis is not taf\n"
                + "PACKAGE(p) {\n  COLOUR = red;\n  COMMAND(c) {\n    CMD_NAME = c;\n    stray words\n  }\n}\n"));
        assertEquals(Arrays.asList("In files, cannot parse line: this is not taf",
                "In p, unsupported assignment COLOUR = red",
                "In c, cannot parse line: stray words"), reader.getErrors());
        // The package is still read in spite of the errors inside it.
        assertEquals(1, doc.getPackages().size());
    }
}
