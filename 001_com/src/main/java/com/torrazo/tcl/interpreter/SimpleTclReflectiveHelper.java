/*
 * Wraps a Java method and its target object as an interpreter command that calls the method
 * reflectively. createISimpleTclCommand reads the method's parameter and return types and adds one
 * argument descriptor per parameter, holding its name, type, required flag and position. When the
 * last two parameters are an IPropertyEnum subtype followed by Object, the final descriptor is
 * flagged property aware. At run time execute2 may log the command line and then invokes the
 * method. On failure it either throws a RuntimeTclError or, when a logger is set, logs the error
 * and returns null.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds ISimpleTclCommand instances that invoke a Java method reflectively.
 * The last argument of the method is marked property aware when the method ends
 * with a (IPropertyEnum, Object) pair of parameters.
 */
public class SimpleTclReflectiveHelper
{
    public static final class ReflectiveSimpleTclCommand implements ISimpleTclCommand
    {
        /**
         * Created lazily by ensureArgumentDescriptors, so getArgumentDescriptors returns an empty
         * list rather than null for a method with no parameters.
         */
        private List<IArgumentDescriptor> argumentDescriptors;
        private Class<?> returnType;
        /**
         * Left null until first read; getStatus then stores and returns ACTIVE.
         */
        private EStatus status;
        private int group;

        private String name;
        /**
         * Chooses how execute2 reports failures: with no logger it throws RuntimeTclError, and
         * with a logger it logs at SEVERE and returns null.
         */
        private Logger logger;
        private Object object;
        private Method method;
        String tclObject;
        CommandType tclCommandType;

        @Override
        public String getTclObject()
        {
            return this.tclObject;
        }

        public void setTclObject(String object)
        {
            this.tclObject = object;
        }

        @Override
        public CommandType getTclCommandType()
        {
            return this.tclCommandType;
        }

        public void setTclCommandType(CommandType type)
        {
            this.tclCommandType = type;
        }

        /**
         * When true, execute2 writes the command name and its space-joined arguments to the logger
         * at info level before invoking, so a logger must already be set.
         */
        private boolean logCommand = false;

        public void setMethod(Method method)
        {
            this.method = method;
        }

        public Method getMethod()
        {
            return this.method;
        }

        public void setObject(Object object)
        {
            this.object = object;
        }

        public Object getObject()
        {
            return this.object;
        }

        public void setLogCommand(boolean value)
        {
            this.logCommand = value;
        }

        @Override
        public Object execute2(Object[] arguments)
        {
            Object result = null;
            try
            {
                if (logCommand)
                {
                    String commandString = this.name + " " + AltString.join(" ", arguments);
                    this.logger.info(commandString);
                }

                // The arguments must match the method's parameter count and types in order. A
                // mismatch raises IllegalArgumentException, which is handled by the general catch
                // below.
                result = method.invoke(object, arguments);
            } catch(InvocationTargetException e)
            {
                // A RuntimeTclError thrown by the target method propagates unchanged, whether or
                // not a logger is set.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeTclError)
                {
                    throw (RuntimeTclError) cause;
                }

                String message;
                // Prefers the target exception's own message and falls back to the wrapper's
                // message when the cause is missing or has no message.
                message = cause != null ? cause.getLocalizedMessage() : null;
                if (message == null)
                {
                    message = e.getLocalizedMessage();
                }

                // With a logger, the error is only logged, and result stays null.
                if (this.logger == null)
                {
                    throw new RuntimeTclError(message);
                } else
                {
                    String argsAsString = AltString.join(" ", arguments);
                    this.logger.log(Level.SEVERE, this.name + " " + argsAsString + ": " + message);
                }
            } catch (Exception e)
            {
                // Covers reflection failures other than a throwing target, such as illegal access
                // or an argument mismatch.
                if (this.logger == null)
                {
                    throw new RuntimeTclError(e.getLocalizedMessage());
                } else
                {
                    this.logger.log(Level.SEVERE, this.name + ": " + e.getLocalizedMessage());
                }
            }

            return result;
        }

        public int getArgumentCount()
        {
            return -1;
        }

        public Object execute(String[] args)
        {
            // A String[] is passed as the Object[] of execute2, so each string becomes one
            // positional argument of the method.
            return execute2(args);
        }

        @Override
        public List<ISimpleTclCommand.IArgumentDescriptor> getArgumentDescriptors()
        {
            this.ensureArgumentDescriptors();
            return this.argumentDescriptors;
        }

        public void setArgumentDescriptors(List<IArgumentDescriptor> argumentDescriptors)
        {
            // The given list is stored as it is and later appended to by addArgumentDescriptor, so
            // it must be mutable.
            this.argumentDescriptors = argumentDescriptors;
        }

        public void addArgumentDescriptor(IArgumentDescriptor argumentDescriptor)
        {
            this.ensureArgumentDescriptors();
            this.argumentDescriptors.add(argumentDescriptor);
        }

        private void ensureArgumentDescriptors()
        {
            if (this.argumentDescriptors == null)
            {
                this.argumentDescriptors = new ArrayList<ISimpleTclCommand.IArgumentDescriptor>();
            }
        }

        @Override
        public boolean isVarargs()
        {
            return false;
        }

        @Override
        public String getName()
        {
            return this.name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        @Override
        public Class<?> getReturnType()
        {
            return this.returnType;
        }

        public void setReturnType(Class<?> returnType)
        {
            this.returnType = returnType;
        }

        @Override
        public String toString()
        {
            // Lists the command name, the invoked Java method and one line per descriptor with its
            // name and simple type name; the method must be set.
            String s = this.getName() + "\n";
            s += "invokes: " + this.method.getName() + "\n";
            s += "arguments: \n";
            for (IArgumentDescriptor iad : this.getArgumentDescriptors())
            {
                s += "  " + iad.getName() + " " + iad.getType().getSimpleName() + "\n";
            }
            return s;
        }

        public void setLogger(Logger logger)
        {
            this.logger = logger;
        }

        @Override
        public EStatus getStatus()
        {
            if (this.status == null)
            {
                this.status = EStatus.ACTIVE;
            }
            return this.status;
        }

        public void setStatus(EStatus status)
        {
            this.status = status;
        }

        public void setGroup(int group)
        {
            this.group = group;
        }

        @Override
        public int getGroup()
        {
            return this.group;
        }
    }

    private static class ArgumentDescriptor implements ISimpleTclCommand.IArgumentDescriptor
    {
        private String name;
        private Class<?> type;
        private boolean typePropertyAware;
        private boolean required;

        /**
         * Neither dash field is set by createISimpleTclCommand, so descriptors it builds keep null
         * and 0 here.
         */
        private String dashName;
        private int dashIndex;
        private int executeIndex;

        @Override
        public int getDashIndex()
        {
            return dashIndex;
        }

        public void setDashIndex(int dashIndex)
        {
            this.dashIndex = dashIndex;
        }

        @Override
        public String getDashName()
        {
            return dashName;
        }

        public void setDashName(String dashName)
        {
            this.dashName = dashName;
        }

        @Override
        public int getExecuteIndex()
        {
            return executeIndex;
        }

        public void setExecuteIndex(int executeIndex)
        {
            this.executeIndex = executeIndex;
        }

        @Override
        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        @Override
        public boolean isRequired()
        {
            return required;
        }

        public void setRequired(boolean required)
        {
            this.required = required;
        }

        @Override
        public Class<?> getType()
        {
            return type;
        }

        public void setType(Class<?> type)
        {
            this.type = type;
        }

        @Override
        public boolean isTypePropertyAware()
        {
            return this.typePropertyAware;
        }

        public void setTypePropertyAware(boolean propertyAware)
        {
            this.typePropertyAware = propertyAware;
        }
    }

    public static ReflectiveSimpleTclCommand createISimpleTclCommand(Logger logger, String tclName, Object object,
                                                                     Method method, int requiredArgs, String... argumentNames)
    {

        ReflectiveSimpleTclCommand stc = new ReflectiveSimpleTclCommand();

        stc.setName(tclName);
        stc.setLogger(logger);
        stc.setObject(object);
        stc.setMethod(method);

        Class<?>[] argumentTypes = method.getParameterTypes();
        Class<?> returnType = method.getReturnType();
        // Requires at least two parameters: the next-to-last must be assignable to IPropertyEnum
        // and the last must be exactly Object, not a subtype.
        boolean propertyAware = argumentTypes.length >= 2 && ReflectiveTclInterpreter.IPropertyEnum.class.isAssignableFrom(argumentTypes[argumentTypes.length - 2]) &&
                Object.class.equals(argumentTypes[argumentTypes.length - 1]);

        stc.setReturnType(returnType);
        for (int i = 0; i < argumentTypes.length; i++)
        {
            boolean isRequired = i < requiredArgs;

            ArgumentDescriptor ad = new ArgumentDescriptor();
            ad.setName(argumentNames[i]);
            ad.setType(argumentTypes[i]);
            ad.setTypePropertyAware(propertyAware && i == argumentTypes.length - 1);

            ad.setRequired(isRequired);
            // The execute index equals the parameter position, so arguments must be passed in
            // declaration order.
            ad.setExecuteIndex(i);

            stc.addArgumentDescriptor(ad);
        }

        return stc;
    }

    public static void doNothing() { }
}
