package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * File and path helpers.
 */
public class AltFile
{
    private AltFile() {}

    /**
     * The text of a resource next to the given class, or null when it is missing.
     */
    public static String readResource(Class<?> owner, String name)
    {
        try (InputStream in = owner.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Backslashes become forward slashes; null stays null.
     */
    public static String goodSlash(String path)
    {
        return path == null ? null : path.replace('\\', '/');
    }

    /**
     * Both kinds of slash become this platform's separator; null stays null.
     */
    public static String localSlash(String path)
    {
        return path == null ? null : path.replace('\\', '/').replace('/', File.separatorChar);
    }

    /**
     * The full paths of the folder's entries, sorted; empty when the folder does not exist.
     */
    public static String[] readDirectory(String dir)
    {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return new String[0];
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        Arrays.sort(paths);
        return paths;
    }

    public static boolean isExistingFile(String path)
    {
        return path != null && new File(path).isFile();
    }

    /**
     * The last part of the path.
     */
    public static String getName(String path)
    {
        return new File(path).getName();
    }

    public static String ensureTrailingSlash(String path)
    {
        return path.endsWith("/") || path.endsWith(File.separator) ? path : path + "/";
    }

    /**
     * The canonical form of the path, or its absolute form when that cannot be worked out.
     */
    public static String getCanonicalPath(String path)
    {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static String getCwd()
    {
        return System.getProperty("user.dir");
    }
}
