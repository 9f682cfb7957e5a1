/*
 * Maps package version strings to enum constants, each of which holds a major/minor
 * Utilities.Version. Constants are declared in ascending version order, so the last one is the
 * newest. fromString clamps versions above the newest known one to the newest and falls back to
 * UNSET for anything it cannot match.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.Utilities;

/**
 * Known scripting package versions.
 *
 */
public enum EPackageVersion
{
    /**
     * UNSET carries 9.0, the same version as ACDS_9_0, so getVersion alone cannot tell the two
     * apart.
     */
    UNSET(9, 0),
    ACDS_9_0(9, 0),
    ACDS_9_1(9, 1),
    ACDS_10_0(10, 0),
    ACDS_10_1(10, 1),
    ACDS_11_0(11, 0),
    ACDS_11_1(11, 1),
    ACDS_12_0(12, 0),
    ACDS_12_1(12, 1),
    ACDS_13_0(13, 0),
    ACDS_13_1(13, 1),
    ACDS_14_0(14, 0),
    ACDS_14_1(14, 1),
    ACDS_15_0(15, 0),
    ACDS_15_1(15, 1),
    ACDS_16_0(16, 0),
    ACDS_16_1(16, 1);
    
    private final Utilities.Version ver;
    
    private EPackageVersion(int    major, int    minor)
    {
        this.ver = Utilities.makeVersion(major, minor);
    }

    public static EPackageVersion newest()
    {
        // Relies on declaration order: with the constants above, this returns ACDS_16_1.
        EPackageVersion[] vals = values();
        return vals[vals.length - 1];
    }

    @Override
    public String toString()
    {
        // For example, ACDS_12_1 prints as "12.1", while UNSET keeps its name "UNSET".
        return name().replaceAll("ACDS_", "").replace('_', '.');
    }

    public Utilities.Version getVersion()
    {
        return ver;
    }

    public static EPackageVersion fromString(String versionString)
    {
        String[] split = versionString.split("\\.");
        // Only two-part strings are range-checked: "17.0" parses to 17.0, which is above 16.1, so
        // ACDS_16_1 is returned.
        if (split.length == 2) {
            // Non-numeric parts throw NumberFormatException, which is ignored, so the string falls
            // through to the name lookup below.
            try {
                int major = Integer.parseInt(split[0]);
                int minor = Integer.parseInt(split[1]);
                Utilities.Version version = Utilities.makeVersion(major, minor);
                Utilities.Version newestVersion = EPackageVersion.newest().getVersion();
                // versions newer than any known one map to the newest
                if (version.compareTo(newestVersion) > 0) {
                    return EPackageVersion.newest();
                }
            } catch (NumberFormatException e) {
            }
        }
        // "12.1" becomes "ACDS_12_1" and matches a constant; "8.0" or "12.1.0" match nothing and
        // end as UNSET.
        String ver = "ACDS_" + versionString.replace('.', '_');
        EPackageVersion version = Utilities.valueOf(EPackageVersion.class, ver);
        if (version == null) {
            version = EPackageVersion.UNSET;
        }
        return version;
    }
}
