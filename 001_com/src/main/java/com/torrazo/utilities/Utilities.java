/*
 * Provides a major.minor version value whose ordering, equality and hash agree, and an enum lookup
 * that gives null instead of throwing.
 */
package com.torrazo.utilities;

/**
 * General helpers: comparable versions and lenient enum lookup.
 */
public class Utilities
{
    private Utilities() {}

    /**
     * A major.minor version, ordered by major then minor.
     */
    public static final class Version implements Comparable<Version>
    {
        private final int major;
        private final int minor;

        private Version(int major, int minor)
        {
            this.major = major;
            this.minor = minor;
        }

        @Override
        public int compareTo(Version other)
        {
            int c = Integer.compare(major, other.major);
            // Minor only breaks ties: for 2.10 against 2.9 the majors are equal, so 10 against 9
            // decides and the result is positive.
            return c != 0 ? c : Integer.compare(minor, other.minor);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Version && compareTo((Version) o) == 0;
        }

        @Override
        public int hashCode()
        {
            // Equal versions have equal fields, so this agrees with equals; 1.2 hashes to 33.
            return major * 31 + minor;
        }

        @Override
        public String toString()
        {
            return major + "." + minor;
        }
    }

    public static Version makeVersion(int major, int minor)
    {
        return new Version(major, minor);
    }

    /**
     * Like Enum.valueOf, but gives null for a null or unknown name.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> enumClass, String name)
    {
        if (name == null) {
            return null;
        }
        try {
            // Enum.valueOf wants the exact constant name, so a name that differs only in letter
            // case also gives null.
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
