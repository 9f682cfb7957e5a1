/*
 * Checks VersionedPackageProvider: after registration none of the manipulator's commands exist
 * until a script runs package require. The require then registers the methods whose TclPackages
 * range includes the requested version, along with unannotated ones. The package name is acds
 * unless the manipulator implements ITclNamespaceProvider. EPackageVersion.fromString maps version
 * text to constants.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionedPackageProviderTest {

    public static class Manipulator {
        /**
         * maxVersion limits this command to versions up to ACDS_15_1.
         */
        @ReflectiveTclInterpreter.TclCommand(name = "get_old")
        @TclPackages(maxVersion = EPackageVersion.ACDS_15_1)
        public String getOld() {
            return "old";
        }

        @ReflectiveTclInterpreter.TclCommand(name = "get_new,get_newer")
        @TclPackages(minVersion = EPackageVersion.ACDS_16_0)
        public String getNew() {
            return "new";
        }

        @ReflectiveTclInterpreter.TclCommand(name = "get_any")
        public String getAny() {
            return "any";
        }
    }

    /**
     * Returns "tool" as the package name for every version, so package require tool works in place
     * of acds.
     */
    public static class ToolManipulator extends Manipulator implements ITclNamespaceProvider {
        public String getNamespace(EPackageVersion version) {
            return "tool";
        }
    }

    private String commandsAfter(Object manipulator, String require) {
        ReflectiveTclInterpreter interp = new ReflectiveTclInterpreter();
        VersionedPackageProvider.registerVersionedPackageProvider(interp, manipulator);
        interp.evalScript("info commands get_*");
        // Before any require, none of the get_ commands exist.
        assertEquals("", interp.getResult());
        interp.evalScript(require);
        assertTrue(interp.getErrorString(), interp.isSuccess());
        // lsort fixes the order so the string comparison is stable.
        interp.evalScript("lsort [info commands get_*]");
        return interp.getResult();
    }

    @Test
    public void requiringAVersionRegistersItsCommands() {
        assertEquals("get_any get_new get_newer", commandsAfter(new Manipulator(), "package require acds 16.1"));
        // -exact 15.0 lies within get_old's maxVersion and below get_new's minVersion.
        assertEquals("get_any get_old", commandsAfter(new Manipulator(), "package require -exact acds 15.0"));
        assertEquals("get_any get_new get_newer", commandsAfter(new ToolManipulator(), "package require tool 16.1"));
    }

    @Test
    public void readsVersionStrings() {
        assertEquals(EPackageVersion.ACDS_15_1, EPackageVersion.fromString("15.1"));
        // The test expects a version above 16.1 to map to ACDS_16_1, and versions it does not
        // know, or text that is not a version, to give UNSET.
        assertEquals(EPackageVersion.ACDS_16_1, EPackageVersion.fromString("17.0"));
        assertEquals(EPackageVersion.UNSET, EPackageVersion.fromString("8.5"));
        assertEquals(EPackageVersion.UNSET, EPackageVersion.fromString("latest"));
    }
}
