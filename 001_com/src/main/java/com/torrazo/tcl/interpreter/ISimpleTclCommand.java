package com.torrazo.tcl.interpreter;

import java.util.List;

/**
 * Tcl command description
 *
 */
public interface ISimpleTclCommand
{

    /**
     * States of custom Tcl command.
     *
     */
    public enum EStatus {
        /**
         * Reported by getStatus for each command.
         */
        PREVIEW,
        ACTIVE,
        DEPRECATED;
    }

    /**
     * Reported by getTclCommandType; OTHER covers commands that are none of the listed kinds.
     */
    enum CommandType {
        SET, GET, ADD, REMOVE, LIST, OTHER;
    }

    /**
     * Argument descriptor for Tcl command
     *
     */
    interface IArgumentDescriptor {

        /**
         * Return the name of the argument
         * @return String
         */
        String getName();

        /**
         * Return the type of the argument.
         */
        Class<?> getType();

        /**
         * Whether the argument is type property aware
         */
        boolean isTypePropertyAware();

        /**
         * True if this argument is required
         */
        boolean isRequired();

        /**
         * Return the dash name of the argument.
         */
        String getDashName();

        /**
         * Return the index of the argument in the command line,
         * relative to where its dash-name is located.
         */
        int getDashIndex();

        /**
         * Return the index of the argument when the command is executed.
         */
        int getExecuteIndex();
    }

    /**
     * Tcl command name
     * @return String
     */
    String getName();

    /**
     * Descriptors for the command argument list
     * @return {@code List<IArgumentDescriptor>}
     */
    List<IArgumentDescriptor> getArgumentDescriptors();

    /**
     * Whether the argument list is varargs
     * @return boolean
     */
    boolean isVarargs();

    /**
     * Method return type
     * <p>
     * @return Class<?>
     */
    Class<?> getReturnType();

    /**
     * Return the Tcl object of this command.
     * @return String
     */
    String getTclObject();

    /**
     * Identify group for this command.
     */
    int getGroup();

    /**
     * Return the kind of this command.
     */
    CommandType getTclCommandType();

    /**
     * Return status for this command.
     * @return EStatus
     */
    EStatus getStatus();

    /**
     * Run this command, using the specified arguments
     * @return Object
     */
    Object execute2(Object[] arguments);

}
