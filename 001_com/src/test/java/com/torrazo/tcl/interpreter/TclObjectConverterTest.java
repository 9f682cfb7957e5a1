/*
 * Checks TclObjectConverter in both directions. convertTclStringToObject parses a Tcl string into
 * the requested Java type and throws TclConvertException with a descriptive message on bad input.
 * convertObjectToTclString and makeITclObject turn Java values back into Tcl text, bracing list
 * elements where needed, and isTypeSupported tells which target types are accepted.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrazo.utilities.TclUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TclObjectConverterTest {

    private final TclObjectConverter toc = new TclObjectConverter();

    @Test
    public void convertsTclStrings() throws Exception {
        // Tcl boolean words such as yes and off are accepted, and primitive targets come back
        // boxed.
        assertEquals(Boolean.TRUE, toc.convertTclStringToObject("yes", boolean.class));
        assertEquals(Boolean.FALSE, toc.convertTclStringToObject("off", Boolean.class));
        // Surrounding spaces are trimmed and 0x is read as hexadecimal: 0x1a = 26.
        assertEquals(Integer.valueOf(26), toc.convertTclStringToObject(" 0x1a ", int.class));
        assertEquals(Long.valueOf(-5), toc.convertTclStringToObject("-5", Long.class));
        assertEquals(Double.valueOf(2.5), toc.convertTclStringToObject("2.5", double.class));
        assertEquals(Character.valueOf('x'), toc.convertTclStringToObject("x", char.class));
        // Enum constants are matched without regard to case.
        assertEquals(ISimpleTclCommand.EStatus.DEPRECATED, toc.convertTclStringToObject("deprecated", ISimpleTclCommand.EStatus.class));
        // Elements come back without their braces, and {} gives an empty-string element.
        assertEquals(Arrays.asList("a", "b c", ""), toc.convertTclStringToObject("a {b c} {}", List.class));
        assertEquals("x {y z}", toc.convertTclStringToObject("x {y z}", TclUtilities.ITclObject.class).toString());
        // A null input gives null even for a primitive target.
        assertNull(toc.convertTclStringToObject(null, int.class));
    }

    @Test
    public void rejectsBadValues() {
        expectFailure("maybe", boolean.class, "Cannot convert \"maybe\" to boolean");
        expectFailure("12x", int.class, "Cannot convert \"12x\" to int");
        expectFailure("xy", char.class, "Cannot convert \"xy\" to char");
        expectFailure("gone", ISimpleTclCommand.EStatus.class, "Invalid value \"gone\": expected one of [PREVIEW, ACTIVE, DEPRECATED]");
        // The message names the input first and then adds the Tcl list parser's own reason.
        expectFailure("a {b", List.class, "Badly formed list \"a {b\": unmatched open brace in list");
    }

    private void expectFailure(String value, Class<?> type, String message) {
        try {
            toc.convertTclStringToObject(value, type);
            fail("converted " + value);
        } catch (TclObjectConverter.TclConvertException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void makesTclStrings() {
        assertEquals("", toc.convertObjectToTclString(null));
        // Elements with spaces, empty elements and elements containing braces are braced, so "{x}"
        // becomes {{x}}.
        assertEquals("a {b c} {} {{x}}", toc.convertObjectToTclString(Arrays.asList("a", "b c", "", "{x}")));
        // Any collection is accepted and written in its iteration order; the TreeSet sorts its
        // contents, giving "1 2".
        assertEquals("1 2", toc.convertObjectToTclString(new java.util.TreeSet<Integer>(Arrays.asList(2, 1))));
        assertEquals("{a b}", toc.makeITclObject(Collections.singletonList("a b")).toString());
        assertEquals("42", toc.convertObjectToTclString(42));
    }

    @Test
    public void knowsSupportedTypes() {
        assertTrue(toc.isTypeSupported(long.class));
        assertTrue(toc.isTypeSupported(ISimpleTclCommand.EStatus.class));
        assertTrue(toc.isTypeSupported(TclUtilities.ITclObject.class));
        assertFalse(toc.isTypeSupported(void.class));
        // The test expects ArrayList to be rejected, while List.class is accepted as a conversion
        // target elsewhere in this class.
        assertFalse(toc.isTypeSupported(java.util.ArrayList.class));
    }
}
