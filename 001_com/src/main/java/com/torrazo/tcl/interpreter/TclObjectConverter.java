package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.TclUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import tcl.lang.TclBoolean;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Converts between Tcl strings and the Java types that Java commands take and return. Tcl list
 * parsing and quoting are Jacl's.
 */
public class TclObjectConverter
{
    /**
     * A Tcl string that cannot be converted to the asked type; the message says why.
     */
    public static class TclConvertException extends Exception
    {
        TclConvertException(SimpleTclInterpreterMsgs fmt, Object... args)
        {
            super(String.format(fmt.toString(), args));
        }
    }

    private static final List<Class<?>> WRAPPERS = Arrays.<Class<?>>asList(Boolean.class, Byte.class,
            Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

    /**
     * String, primitives and their wrappers, enums, List (of strings) and ITclObject.
     */
    public boolean isTypeSupported(Class<?> type)
    {
        return type == String.class || type.isPrimitive() && type != Void.TYPE || WRAPPERS.contains(type)
                || type.isEnum() || type == List.class || type == TclUtilities.ITclObject.class;
    }

    /**
     * A null string gives null. Numbers take Java's decimal, 0x hexadecimal and 0 octal forms;
     * booleans take Tcl's forms (1, 0, true, false, yes, no, on, off); enum constants match their
     * name in any letter case.
     */
    @SuppressWarnings("unchecked")
    public <T> T convertTclStringToObject(String tclString, Class<T> type) throws TclConvertException
    {
        if (tclString == null) {
            return null;
        }
        Object value;
        try {
            if (type == String.class || type == Object.class) {
                value = tclString;
            } else if (type == Boolean.TYPE || type == Boolean.class) {
                value = TclBoolean.get(null, TclString.newInstance(tclString));
            } else if (type == Character.TYPE || type == Character.class) {
                if (tclString.length() != 1) {
                    throw new NumberFormatException();
                }
                value = tclString.charAt(0);
            } else if (type == Byte.TYPE || type == Byte.class) {
                value = Byte.decode(tclString.trim());
            } else if (type == Short.TYPE || type == Short.class) {
                value = Short.decode(tclString.trim());
            } else if (type == Integer.TYPE || type == Integer.class) {
                value = Integer.decode(tclString.trim());
            } else if (type == Long.TYPE || type == Long.class) {
                value = Long.decode(tclString.trim());
            } else if (type == Float.TYPE || type == Float.class) {
                value = Float.parseFloat(tclString);
            } else if (type == Double.TYPE || type == Double.class) {
                value = Double.parseDouble(tclString);
            } else if (type.isEnum()) {
                value = toEnum(tclString, type);
            } else if (type == List.class) {
                value = splitList(tclString);
            } else if (type == TclUtilities.ITclObject.class) {
                value = makeITclObject(splitList(tclString));
            } else {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException | TclException e) {
            throw new TclConvertException(SimpleTclInterpreterMsgs.CANT_CONVERT_ARG, tclString, type.getSimpleName());
        }
        return (T) value;
    }

    private Object toEnum(String tclString, Class<?> type) throws TclConvertException
    {
        List<String> names = new ArrayList<String>();
        for (Object constant : type.getEnumConstants()) {
            String name = ((Enum<?>) constant).name();
            if (name.equalsIgnoreCase(tclString)) {
                return constant;
            }
            names.add(name);
        }
        throw new TclConvertException(SimpleTclInterpreterMsgs.CANT_CONVERT_ENUM, tclString, names);
    }

    private List<String> splitList(String tclString) throws TclConvertException
    {
        try {
            List<String> elements = new ArrayList<String>();
            for (TclObject element : TclList.getElements(null, TclString.newInstance(tclString))) {
                elements.add(element.toString());
            }
            return elements;
        } catch (TclException e) {
            throw new TclConvertException(SimpleTclInterpreterMsgs.LIST_FORMAT_ERROR, tclString, e.getMessage());
        }
    }

    /**
     * null gives ""; lists and other collections give a Tcl list of their elements' strings; anything
     * else gives its toString.
     */
    public String convertObjectToTclString(Object object)
    {
        if (object == null) {
            return "";
        }
        if (object instanceof Collection) {
            return makeList((Collection<?>) object).toString();
        }
        return object.toString();
    }

    private TclObject makeList(Collection<?> items)
    {
        TclObject list = TclList.newInstance();
        for (Object item : items) {
            try {
                TclList.append(null, list, TclString.newInstance(convertObjectToTclString(item)));
            } catch (TclException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /**
     * A Tcl value holding the strings as a list.
     */
    public TclUtilities.ITclObject makeITclObject(final List<String> elements)
    {
        final String text = makeList(elements).toString();
        return new TclUtilities.ITclObject()
        {
            @Override
            public String toString()
            {
                return text;
            }
        };
    }
}
