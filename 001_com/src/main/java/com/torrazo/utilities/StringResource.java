package com.torrazo.utilities;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts, looked up in StringResource.properties by the key
 * "&lt;enum class name without package&gt;.&lt;constant&gt;", for example
 * "TclCommand$Strings.IS".
 */
public class StringResource
{
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(StringResource.class.getName());

    private StringResource() {}

    /**
     * The constant's text, or its name when no text is defined.
     */
    public static String getResourceString(Enum<?> key)
    {
        String className = key.getDeclaringClass().getName();
        String name = className.substring(className.lastIndexOf('.') + 1) + "." + key.name();
        try {
            return BUNDLE.getString(name);
        } catch (MissingResourceException e) {
            return key.name();
        }
    }

    public static String getString(Enum<?> key)
    {
        return getResourceString(key);
    }
}
