package com.torrazo.version;

/**
 * The version of this scripting release, which scripts see as quartus(version).
 */
public class AlteraVersion
{
    private static final String VERSION = "16.1";

    private AlteraVersion() {}

    public static String getAlteraVersion()
    {
        return VERSION;
    }
}
