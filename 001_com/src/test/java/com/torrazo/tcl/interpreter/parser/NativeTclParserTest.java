/*
 * Tests NativeTclParser: splitting a script into ParsedCommands with word counts and nested token
 * types, line numbers counted from a given start line, Tcl list splitting and merging, and finding
 * a command that ends in a newline. An unbalanced brace gives null from parse, splitList and
 * getCommandEndingInNewline.
 */
package com.torrazo.tcl.interpreter.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.torrazo.tcl.interpreter.parser.NativeTclParser.ParsedCommand;
import com.torrazo.tcl.interpreter.parser.NativeTclParser.ParsedToken;

public class NativeTclParserTest {

    private final NativeTclParser parser = new NativeTclParser();

    /**
     * Writes each token's type followed by its sub-tokens' types in parentheses, so set a [expr
     * {1+2}] gives "(SIMPLE_WORD(TEXT) SIMPLE_WORD(TEXT) WORD(COMMAND))".
     */
    private static String types(List<ParsedToken> tokens) {
        StringBuilder sb = new StringBuilder();
        for (ParsedToken t : tokens) {
            sb.append(t.getType()).append(t.getTokenCount() > 0 ? types(t.getTokens()) : "").append(' ');
        }
        return "(" + sb.toString().trim() + ")";
    }

    @Test
    public void parsesCommandsWordsAndTokens() {
        // The comment line is not a command, and each command's text keeps its newline.
        ParsedCommand[] cmds = parser.parse("# note\nset a [expr {1+2}]\nputs \"$a\\n\"\n");
        assertEquals(2, cmds.length);
        assertEquals("set a [expr {1+2}]\n", cmds[0].getText());
        assertEquals(3, cmds[0].getWords());
        assertEquals("(SIMPLE_WORD(TEXT) SIMPLE_WORD(TEXT) WORD(COMMAND))", types(cmds[0].getTokens()));
        assertEquals("[expr {1+2}]", cmds[0].getToken(2).getText());
        // "$a\n" is one WORD made of a VARIABLE, whose name is TEXT, and a BS token for the
        // backslash sequence.
        assertEquals("(SIMPLE_WORD(TEXT) WORD(VARIABLE(TEXT) BS))", types(cmds[1].getTokens()));

        assertNull(parser.parse("set a {b"));
    }

    @Test
    public void givesLinesFromLocation() {
        ParsedCommand[] cmds = parser.parse("a\n\nb {x\ny} c\nd", "f.tcl", 10);
        assertEquals(Arrays.asList(10, 12, 14), Arrays.asList(cmds[0].getLocation().getLine(),
                cmds[1].getLocation().getLine(), cmds[2].getLocation().getLine()));
        assertEquals(13, cmds[1].getToken(2).getLocation().getLine());
        assertEquals("f.tcl:12", cmds[1].getLocation().toString());
    }

    @Test
    public void splitsAndMergesLists() {
        // \{ gives a literal {, {} gives an empty item, and é is kept. Merging the items and
        // splitting again gives the same list.
        List<String> items = parser.splitList("a {b c} \\{ d\u00e9 {}");
        assertEquals(Arrays.asList("a", "b c", "{", "d\u00e9", ""), items);
        assertEquals(items, parser.splitList(parser.mergeList(items)));
        assertNull(parser.splitList("a {b"));
    }

    @Test
    public void findsCommandEndingInNewline() {
        // Returns the text up to the first newline that ends a complete command, or null when the
        // newline is inside braces or there is none.
        assertEquals("set a 1\n", parser.getCommandEndingInNewline("set a 1\nset b"));
        assertNull(parser.getCommandEndingInNewline("set a {1\n"));
        assertNull(parser.getCommandEndingInNewline("set a 1"));
    }
}
