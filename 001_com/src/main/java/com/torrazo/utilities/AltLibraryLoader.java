package com.torrazo.utilities;

import java.io.File;

/**
 * Loads native libraries from the bin folder of the install root.
 */
public class AltLibraryLoader
{
    /**
     * The bin folder under QUARTUS_ROOTDIR (under the current folder when that is unset).
     */
    public static File getQuartusBinDir()
    {
        String root = QuartusPlatform.getQuartusRootDir();
        return new File(root != null ? root : ".", "bin");
    }

    /**
     * Loads each library in turn. "a|b" names alternatives, of which the first found in the bin
     * folder is taken; a name without a dot is mapped with System.mapLibraryName.
     *
     * @throws UnsatisfiedLinkError when none of a library's alternatives is in the bin folder
     */
    public void loadLibraries(String[] libraries)
    {
        File binDir = getQuartusBinDir();
        for (String library : libraries) {
            File found = null;
            for (String name : library.split("\\|")) {
                File file = new File(binDir, name.contains(".") ? name : System.mapLibraryName(name));
                if (file.isFile()) {
                    found = file;
                    break;
                }
            }
            if (found == null) {
                throw new UnsatisfiedLinkError("No " + library + " in " + binDir.getAbsolutePath());
            }
            load(found.getAbsolutePath());
        }
    }

    protected void load(String filename)
    {
        System.load(filename);
    }
}
