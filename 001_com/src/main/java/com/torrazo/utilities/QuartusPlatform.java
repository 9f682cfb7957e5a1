package com.torrazo.utilities;

import java.io.File;

/**
 * Where the running Java and the install root are.
 */
public class QuartusPlatform
{
    private QuartusPlatform() {}

    /**
     * The java launcher of the running JVM.
     */
    public static String getJavaExe()
    {
        return new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
    }

    /**
     * The install root named by the QUARTUS_ROOTDIR environment variable, or null when unset.
     */
    public static String getQuartusRootDir()
    {
        return AltSystem.getenv("QUARTUS_ROOTDIR");
    }
}
