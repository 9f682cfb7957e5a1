package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import tcl.lang.AlteraInterp;
import tcl.lang.TclObject;

/**
 * Provides a wrapper around SimpleTCLInterpreter class so that Tcl commands can be made into reflected methods with
 * annotations.
 */
public class ReflectiveTclInterpreter {
	/**
	 * The supported Tcl implementation style.
	 */
	public enum TclInterpImplStyle {
		/**
		 * A JACL Tcl interpreter is used.
		 */
		JACL,
		/**
		 * A native Tcl interpreter is used which has a JACL Tcl interpreter  as its backing implementation.
		 */
		NATIVE_WITH_JACL_BACKING,
		/**
		 * A native Tcl interpreter is used which bypasses the JACL Tcl interpreter backing.
		 */
		NATIVE_WITHOUT_JACL_BACKING;
	}

	/**
	 * The Tcl interpreter implementation style.
	 */
	private TclInterpImplStyle tclInterpImplStyle = TclInterpImplStyle.JACL;


	/**
	 * Assigned once in the constructor; left null only when a null style is passed. Of the methods
	 * here, only dispose checks for null.
	 */
	protected final SimpleTCLInterpreter sti;

	/**
	 * Constructor.
	 * Uses a new Tcl interpreter only.
	 */
	public ReflectiveTclInterpreter() {
		// Chains through the (Object, boolean) constructor, so this means JACL, no context and no
		// Tcl extensions.
		this(null, true);
	}

	/**
	 * Constructor.
	 *
	 * @param useJaclTclInterpreter true if using JACL TCL Interpreter, otherwise false.

	 */
	public ReflectiveTclInterpreter(final boolean useJaclTclInterpreter) {
		this(null, useJaclTclInterpreter, false);
	}

	/**
	 * Constructor.
	 *
	 * @param useJaclTclInterpreter true if using JACL TCL Interpreter, otherwise false.
	 * @param loadTclExtensions true if Tcl extensions are to be loaded.
	 */
	public ReflectiveTclInterpreter(final boolean useJaclTclInterpreter, final boolean loadTclExtensions) {
		this(null, useJaclTclInterpreter, loadTclExtensions);
	}

	/**
	 * Constructor.
	 *
	 * @param context the context to handle the tcl commands where reflections are used.
	 */
	public ReflectiveTclInterpreter(final Object context) {
		this(context, true, false);
	}

	/**
	 * Constructor.
	 *
	 * @param context the context to handle the tcl commands where reflections are used.
	 * @param useJaclTclInterpreter true if using JACL TCL Interpreter, otherwise false.
	 */
	public ReflectiveTclInterpreter(final Object context, final boolean useJaclTclInterpreter) {
		this(context, useJaclTclInterpreter, false);
	}

	/**
	 * Constructor.
	 *
	 * @param context the context to handle the tcl commands where reflections are used.
	 * @param useJaclTclInterpreter true if using JACL TCL Interpreter, otherwise false.
	 * @param loadTclExtensions true if Tcl extensions are to be loaded.
	 */
	public ReflectiveTclInterpreter(final Object context, final boolean useJaclTclInterpreter, final boolean loadTclExtensions) {
		// True maps to JACL and false to NATIVE_WITH_JACL_BACKING. NATIVE_WITHOUT_JACL_BACKING can
		// only be chosen through the style-taking constructors.
		this(context, useJaclTclInterpreter? TclInterpImplStyle.JACL :
					TclInterpImplStyle.NATIVE_WITH_JACL_BACKING, loadTclExtensions);
	}

	/**
	 * Constructor.
	 *
	 * @param tclInterpImplStyle the implementation to be used if a Tcl interpreter is to be created,
	 */
	public ReflectiveTclInterpreter(final TclInterpImplStyle tclInterpImplStyle) {
		this(null, tclInterpImplStyle, false);
	}

	/**
	 * Constructor.
	 *
	 * @param context the context to handle the tcl commands where reflections are used.
	 * @param tclInterpImplStyle the implementation to be used if a Tcl interpreter is to be created,
	 */
	public ReflectiveTclInterpreter(final Object context, final TclInterpImplStyle tclInterpImplStyle) {
		this(context, tclInterpImplStyle, false);
	}

	/**
	 * Constructor.
	 *
	 * @param context the context to handle the tcl commands where reflections are used.
	 * @param tclInterpImplStyle the implementation to be used if a Tcl interpreter is to be created,
	 * @param loadTclExtensions true if Tcl extensions are to be loaded.
	 */
	public ReflectiveTclInterpreter(final Object context, final TclInterpImplStyle tclInterpImplStyle, final boolean loadTclExtensions) {
		// The style is stored before sti is created because the setup below and
		// isUsingJaclInterpreter both read it.
		this.tclInterpImplStyle = tclInterpImplStyle;
		if (this.tclInterpImplStyle == TclInterpImplStyle.JACL) {
			sti = new SimpleTCLInterpreter();
		} else if (this.tclInterpImplStyle == TclInterpImplStyle.NATIVE_WITH_JACL_BACKING ||
				this.tclInterpImplStyle == TclInterpImplStyle.NATIVE_WITHOUT_JACL_BACKING) {
			final boolean bypassJacl = this.tclInterpImplStyle == TclInterpImplStyle.NATIVE_WITHOUT_JACL_BACKING;
			// Both native styles get an IsolatedTCLInterpreter; getLatestCallbackException relies
			// on this for its cast.
			sti = new IsolatedTCLInterpreter(loadTclExtensions, bypassJacl);
			// Environment setup and verbose errors apply only to the native styles, and they must
			// run after sti is assigned.
			initializeEnvironmentVariables();
			setVerboseError(true);
		} else {
			// A null style leaves no interpreter, so any delegating call, including the
			// registration below, throws NullPointerException.
			sti = null;
		}
		// Commands are registered last, once the interpreter exists.
		if (context != null) {
			registerCommandsFromObject(context);
		}
	}

	public void dispose() {
		if (sti != null) {
			sti.dispose();
		}
	}

	public SimpleTCLInterpreter getSimpleTclInterpreter() {
		return sti;
	}

	/**
	 * Scans only public methods (getMethods, inherited ones included). Each comma-separated name
	 * becomes its own command bound to the same method. Names are not trimmed, so "a, b" yields "
	 * b".
	 */
	static List<ISimpleTclCommand> createCommandsFromObject(Logger logger, Object o) {
		final List<ISimpleTclCommand> cmds = new ArrayList<ISimpleTclCommand>();
		final Class<?> clazz = o.getClass();

		for (final Method method : clazz.getMethods()) {
			final TclCommand command = method.getAnnotation(TclCommand.class);

			if (command != null) {
				final String[] tclNames = command.name().split(",");

				for (final String tclName : tclNames) {
					cmds.add(createReflectiveTclCmd(logger, command, tclName, o, method));
				}
			}
		}
		return cmds;
	}

	protected SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand createReflectiveTclCmd(TclCommand command, String tclName, Object o, Method method) {
		// Uses this interpreter's logger, which the static overload must be given explicitly.
		return createReflectiveTclCmd(sti.getLogger(), command, tclName, o, method);
	}

	private static SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand createReflectiveTclCmd(Logger logger, TclCommand command, String tclName, Object o, Method method) {
		// The DEPRECATED status makes executeCommand emit a debug message on every call.
		final ISimpleTclCommand.EStatus status = command.deprecated() ? ISimpleTclCommand.EStatus.DEPRECATED : ISimpleTclCommand.EStatus.ACTIVE;
		final int requiredArgs = command.requiredArgs();
		final String[] argumentNames = command.argNames();
		final String tclObject = command.object();
		final ISimpleTclCommand.CommandType tclCommandType = command.commandType();
		final SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand istc = SimpleTclReflectiveHelper.createISimpleTclCommand(logger, tclName, o, method, requiredArgs, argumentNames);

		// The helper may return null. Attributes are set only on a created command, and the null
		// is still returned.
		if (istc != null) {
			istc.setStatus(status);
			istc.setTclObject(tclObject);
			istc.setTclCommandType(tclCommandType);
		}
		return istc;
	}

	/**
	 * Responds whether the implementation being used (NATIVE_WITH_JACL_BACKING, NATIVE_WITHOUT_JACL_BACKING or JACL)
	 * just happens to be using the JACL implementation.
	 *
	 * @return true if the Tcl interpreter implementation style is JACL, otherwise false.
	 */
	public boolean isUsingJaclInterpreter() {
		return TclInterpImplStyle.JACL == tclInterpImplStyle;
	}

	/**
	 * Retrieves the Tcl interpreter implementation style being used.
	 *
	 * @return the Tcl interpreter implementation style enum.
	 */
	public TclInterpImplStyle getImplementationStyle() {
		return tclInterpImplStyle;
	}

	/**
	 * Retrieves the JACL Tcl AlteraInterp interpreter used by the implementation if JACL only is being used.
	 *
	 * @return the JACL Tcl interpreter, otherwise null if not creating the implementation.
	 */
	public AlteraInterp getJaclInterpreter() {
		// Null for both native styles, even for NATIVE_WITH_JACL_BACKING.
		if (isUsingJaclInterpreter()) {
			return sti.getJaclInterpreter();
		}
		return null;
	}

	/**
	 * Evaluates the provided Tcl script using the internally created Tcl JACL or native interpreter.
	 *
	 * @param scriptContents the script to be evaluated.
	 */
	public void evalScript(final String scriptContents) {
		sti.evalScript(scriptContents);
	}

	/**
	 * Returns the result of the previous Tcl command.
	 *
	 * @return the result string.
	 */
	public String getResult() {
		return sti.getResult();
	}

	/**
	 * Returns the error string of the previous Tcl command.
	 *
	 * @return the error string.
	 */
	public String getErrorString() {
		// JACL reports sti's own error string. Native styles report the failed command's result,
		// replaced by errorInfo when verbose errors are on and errorInfo is not blank. Success
		// gives "".
		String errorString = "";
		if (isUsingJaclInterpreter()) {
			errorString = sti.getErrorString();
		} else if (!isSuccess()) {
			errorString = sti.getResult();
			if (isVerboseError()) {
				final String tclErrorInfo = getTclErrorInfo();
				if (AltString.isNotBlank(tclErrorInfo)) {
					errorString = tclErrorInfo;
				}
			}
		}
		return errorString;
	}

	/**
	 * Gets the errorInfo Tcl variable from the Tcl interpreter, which provides a description of where the error occurred.
	 *
	 * @return the Tcl errorInfo string, which may be empty if there's no error information.
	 */
	public String getTclErrorInfo() {
		String tclError = "";
		if (isUsingJaclInterpreter()) {
			try {
				// Any failure reading errorInfo leaves the empty string rather than throwing.
				final TclObject ei = sti.getJaclInterpreter().getVar("errorInfo", 0);
				if (ei != null) {
					tclError = ei.toString();
				}
			} catch (final Exception e) {
				// ignore this possible null pointer or tcl exception upon not being able to get error info
			}
		} else {
			// Native styles take errorInfo from sti's error string.
			tclError = sti.getErrorString();
		}
		return tclError;
	}

	/**
	 * Returns whether the previous Tcl evaluation succeeded.
	 *
	 * @return true if the Tcl script was executed successfully, otherwise false.
	 */
	public boolean isSuccess() {
		// Indicates, after invoking evalScript(), whether the tcl script was executed successfully or not.
		return sti.isSuccess();
	}

	/**
	 * Adds the command profile to the Tcl interpreter.
	 *
	 * @param commandProfile the new command profile to be added.
	 */
	public void addCommandProfile(ISimpleTclCommand commandProfile) {
		sti.addCommandProfile(commandProfile);
	}

	/**
	 * Returns the command profile list associated with the Tcl interpreter.
	 *
	 * @return the list of associated command profiles.
	 */
	public List<ISimpleTclCommand> getCommandProfiles() {
		// Retrieves the entire SimpleTclCommand list for purposes of getting specific command information.
		//
		// return type: List  of ISimpleTclCommand   -  ordered list of available tcl commands.
		//
		return sti.getCommandProfiles();
	}

	/**
	 * Adds a handler for logging.
	 *
	 * @param handler the handler to be logged.
	 */
	public void addHandler(final Handler handler) {
		// Adds a handler to the internal logger.
		sti.addHandler(handler);
	}

	/**
	 * Returns the internal logger of a SimpleTCLInterpreter.
	 *
	 * @return the internal log of the interpreter.
	 */
	public Logger getLogger() {
		return sti.getLogger();
	}

	/**
	 * Sets whether verbose errors is enable (true) or not (false).
	 *
	 * @param verboseError true or false depending on verboseErrors is enabled or not.
	 */
	public void setVerboseError(final boolean verboseError) {
		sti.setVerboseError(verboseError);
	}

	protected Exception getLatestCallbackException() {
		Exception result = null;

		// The cast holds because every non-JACL style with a non-null interpreter was built as
		// IsolatedTCLInterpreter. JACL always returns null.
		if (!isUsingJaclInterpreter()) {
			result = ((IsolatedTCLInterpreter)sti).getLatestCallbackException();
		}
		return result;
	}

	/**
	 * Responds whether verbose errors is enable (true) or not (false).
	 *
	 * @return true if verboseErrors is enabled, otherwise false.
	 */
	public boolean isVerboseError() {
		return sti.isVerboseError();
	}

	/**
	 * Sets a Tcl list variable with the provided set of values.
	 *
	 * @param varName the variable name.
	 * @param varValues the list of values.
	 * @return true if the Tcl variable has been created, otherwise false for any error.
	 */
	public boolean setListVariable(final String varName, final List<String> varValues) {
		return sti.setListVariable(varName, varValues);
	}

	/**
	 * Sets a Tcl variable with the provided value.
	 *
	 * @param varName the variable name.
	 * @param varValue the scalar value.
	 * @return true if the Tcl variable has been created, otherwise false for any error.
	 */
	public boolean setScalarVariable(final String varName, final String varValue) {
		return sti.setScalarVariable(varName, varValue);
	}

	/**
	 * Returns the list of available tcl commands in the interpreter.
	 *
	 * @return the list of available tcl commands.
	 */
	public List<String> getRegisteredCommands() {
		final List<String> commands = new ArrayList<String>();

		// Overwrites the interpreter's last result, so read getResult before calling this if that
		// result is still needed.
		evalScript("info commands");
		final String result = getResult();
		// Splitting on single spaces assumes no command name contains a space.
		final String[] commandsArray = result.split(" ");
		Collections.addAll(commands, commandsArray);
		return commands;
	}

	private List<String> registerInterpreterCommandsFromObject(final SimpleTCLInterpreter interp, final Object o) {
		// The logger is always sti's, even when a different interpreter is passed in.
		final List<ISimpleTclCommand> cmds = createCommandsFromObject(sti.getLogger(), o);
		final List<String> names = new ArrayList<String>();

		for (final ISimpleTclCommand cmd : cmds) {
			interp.addCommandProfile(cmd);
			names.add(cmd.getName());
		}
		return names;
	}

	protected List<String> registerCommandsFromObject(Object o) {
		return registerInterpreterCommandsFromObject(sti, o);
	}

	/**
	 * Sets whether the evaluation stops on an error.
	 *
	 * @param stopOnError true if the evaluation should stop on an error, otherwise false.
	 */
	public synchronized void setStopOnError(final boolean stopOnError) {
		sti.setStopOnError(stopOnError);
	}

	/**
	 * Marks a public method to be registered as a Tcl command; the name may list several comma-separated command names.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface TclCommand {
		/**
		 * May list several command names separated by commas, without spaces.
		 */
		String name();

		int requiredArgs() default 0;

		String[] argNames() default {};

		boolean deprecated() default false;

		ISimpleTclCommand.CommandType commandType() default ISimpleTclCommand.CommandType.OTHER;

		String object() default "";

		String element() default "";

		XmlFlag[] xmlFlags() default {};
	}

	public enum XmlFlag {
		NONE,
		PROPERTY,
		ATTRIB_ON_PARENT,
		LAST_ARG_DATA
	}

	/**
	 * Interface to an enum representing a property.
	 *
	 * @param <T> the actual enum type.
	 */
	public interface IPropertyEnum<T extends Enum<T>> {
		Class<?> getType();
		T resolveAlias();
		boolean isPersist();
	}

	public interface IPropertyPresentOnXml {
		boolean isPresentOnXml();
	}

	/**
	 * Sets up some of the operating system environment variables to the Tcl interpreter.
	 */
	private void initializeEnvironmentVariables() {
		// Copies selected OS variables into the Tcl env array, native styles only. Unset variables
		// are skipped. Each value goes through goodSlash and is set as it is, with no substitution.
		final String tmpVar = AltSystem.getenv("TMP");
		if (tmpVar != null) {
			final String tmpDir = AltFile.goodSlash(tmpVar);
			sti.setScalarVariable("env(TMP)", tmpDir);
		}

		String tmpVar2 = AltSystem.getenv("TEMP");
		if (tmpVar2 != null) {
			final String tmpDir2 = AltFile.goodSlash(tmpVar2);
			sti.setScalarVariable("env(TEMP)", tmpDir2);
		}

		final String qrdVar = AltSystem.getenv("QUARTUS_ROOTDIR");
		if (qrdVar != null) {
			final String qrdDir = AltFile.goodSlash(qrdVar);
			sti.setScalarVariable("env(QUARTUS_ROOTDIR)", qrdDir);
		}

		final String openCLSDKRootVar = AltSystem.getenv("ALTERAOCLSDKROOT");
		if (openCLSDKRootVar != null) {
			final String goodOpenCLSDKRootVar = AltFile.goodSlash(openCLSDKRootVar);
			sti.setScalarVariable("env(ALTERAOCLSDKROOT)", goodOpenCLSDKRootVar);
		}
	}
}
