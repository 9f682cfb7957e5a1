package com.torrazo.utilities;

/**
 * Access to the process environment.
 */
public class AltSystem
{
    private AltSystem() {}

    /**
     * The value of an environment variable, or null when it is not set.
     */
    public static String getenv(String name)
    {
        return System.getenv(name);
    }
}
