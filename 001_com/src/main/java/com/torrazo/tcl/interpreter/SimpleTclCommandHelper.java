/*
 * Checks and runs Tcl commands that are described by argument descriptors. validate rejects
 * signatures that executeCommand could not fill. executeCommand turns the Tcl words into the
 * Object array given to execute2, converting each word through one shared TclObjectConverter and
 * converting the result back to a Tcl string. The split of descriptors into dash options,
 * positionals and the vararg is built by makeInfo and kept in a small, synchronized,
 * least-recently-used cache keyed by the command object. Dash options must come before positional
 * words, and args[0] is never read.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltString;
import com.torrazo.utilities.TclUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleTclCommandHelper {


	private SimpleTclCommandHelper() {};

	/**
	 * Throws on the first rule that fails. The execute indices must be exactly 0..n-1: for
	 * example, indices 0, 2, 2 leave {1} unused and give GAPPY_INDICES.
	 */
	static void validate(ISimpleTclCommand cmnd) throws TclCommandException {
		Set<Integer> argumentNumbers = new HashSet<Integer>();
		final List<ISimpleTclCommand.IArgumentDescriptor> argumentDescriptors = cmnd.getArgumentDescriptors();
		for (int i = 0; i < argumentDescriptors.size(); i++) {
			argumentNumbers.add(i);
		}

		for (final ISimpleTclCommand.IArgumentDescriptor iad : argumentDescriptors) {
			final int xIndex = iad.getExecuteIndex();
			argumentNumbers.remove(xIndex);
		}

		if (argumentNumbers.size() > 0) {
			throw new TclCommandException(SimpleTclInterpreterMsgs.GAPPY_INDICES, AltString.join(", ", new Object[]{argumentNumbers}));
		}

		// This flag is overwritten on every pass, so only the last descriptor's type decides the
		// varargs check; Object or Collection types also pass, because isAssignableFrom is asked
		// from the declared type's side.
		boolean lastIsList = false;
		for (final ISimpleTclCommand.IArgumentDescriptor iad : argumentDescriptors) {
			final Class<?> type = iad.getType();
			final String typeName = type.getSimpleName();
			final boolean propAware = iad.isTypePropertyAware();
			final boolean supportedType = propAware || toc.isTypeSupported(type);

			if (!supportedType) {
				throw new TclCommandException(SimpleTclInterpreterMsgs.UNOK_TYPE, typeName);
			}
			// An omitted optional positional leaves null in its slot, which a primitive parameter
			// cannot take.
			if (type.isPrimitive() && !iad.isRequired()) {
				throw new TclCommandException(SimpleTclInterpreterMsgs.NONOPTIONAL_TYPE, typeName);
			}

			// which is true for List or ITclObject
			lastIsList = type.isAssignableFrom(List.class) || type.isAssignableFrom(TclUtilities.ITclObject.class);
		}

		if (cmnd.isVarargs() && !lastIsList) {
			throw new TclCommandException(SimpleTclInterpreterMsgs.VARARGS_MUST_BE_LIST);
		}

		// Optionals may only trail: required, optional, required fails on its second pair.
		for (int i = 0; i < argumentDescriptors.size() - 1; i++) {
			final ISimpleTclCommand.IArgumentDescriptor iad = argumentDescriptors.get(i);
			final ISimpleTclCommand.IArgumentDescriptor iadNext = argumentDescriptors.get(i + 1);

			if (!iad.isRequired() && iadNext.isRequired()) {
				throw new TclCommandException(SimpleTclInterpreterMsgs.ONLY_TAIL_OPTIONALS);
			}
		}
	}

	/**
	 * Parse errors throw TclCommandException, and a missing positional is also reported through
	 * interp when one is given. Anything thrown by execute2 or by the result conversion is
	 * rethrown as a plain Exception with the same message and stack trace, losing its type.
	 */
	static String executeCommand(ISimpleTclCommand cmnd, String[] args, SimpleTCLInterpreter interp)
			throws Exception {
		final TclCommandInfo info = makeInfo(cmnd);
		// The array is indexed by execute index, not by word position; slots that nothing fills
		// stay null.
		Object[] execute2Args = new Object[info.argCount];

		// Start all the dash-args off with the default value of their type.
		//
		for (final ISimpleTclCommand.IArgumentDescriptor iad : info.dashArgs.values()) {
			// Options left out keep their type's default: false or zero for primitives, null
			// otherwise.
			execute2Args[iad.getExecuteIndex()] = makeDefault(iad.getType());
		}

		// Read all dash prefixed arguments
		//
		int argIndex = 1;
		// Option parsing stops at a null, empty or non-dash word. A positional such as "-5" would
		// be read as an unknown option unless "--" comes before it.
		while (argIndex < args.length) {
			String tclArg = args[argIndex];

			if (tclArg == null || tclArg.length() == 0 || tclArg.charAt(0) != '-') {
				break;
			}

			argIndex++;
			if (tclArg.equals("--")) {
				break;
			}

			final ISimpleTclCommand.IArgumentDescriptor iad = info.dashArgs.get(tclArg);
			if (iad == null) {
				throw new TclCommandException(SimpleTclInterpreterMsgs.SURPRISING_ARG, tclArg);
			}
			final Class<?> type = iad.getType();
			final Object value;

			// A boolean option takes no value, so its presence means true. Any other option
			// consumes the next word: with {"cmd","-n","5","x"}, -n gets "5" and "x" becomes the
			// first positional.
			if (type == Boolean.class || type == Boolean.TYPE) {
				value = Boolean.TRUE;
			} else {
				if (argIndex >= args.length) {
					throw new TclCommandException(SimpleTclInterpreterMsgs.MISSING_ARGUMENT, tclArg, argIndex);
				}
				tclArg = args[argIndex++];
				value = toc.convertTclStringToObject(tclArg, type);
			}
			execute2Args[iad.getExecuteIndex()] = value;
		}

		// Read all positional arguments
		//
		final String cmdName = cmnd.getName();
		// Positionals are filled in descriptor order. A missing optional still advances argIndex
		// and leaves its slot null.
		for (final ISimpleTclCommand.IArgumentDescriptor iad : info.positional) {
			final String argName = iad.getName();
			String tclArg = null;

			if (args.length > argIndex) {
				tclArg = args[argIndex];
			} else if (iad.isRequired()) {
				if (interp != null) {
					interp.errorF(cmdName, SimpleTclInterpreterMsgs.MISSING_ARGUMENT, argName, argIndex);
				}
				throw new TclCommandException(SimpleTclInterpreterMsgs.MISSING_ARGUMENT, argName, argIndex);
			}

			argIndex++;
			if (tclArg == null) {
				continue;
			}
			final int xIndex = iad.getExecuteIndex();
			Class<?> type = iad.getType();
			final boolean propertyAware = iad.isTypePropertyAware();
			// The property-aware type comes from the IPropertyEnum already stored one execute slot
			// earlier, so that argument must sit at xIndex-1 and be parsed first; if it is missing
			// or has no type, String is used.
			if (propertyAware) {
				final ReflectiveTclInterpreter.IPropertyEnum<?> property = (ReflectiveTclInterpreter.IPropertyEnum<?>) execute2Args[xIndex - 1];
				type = property != null ? property.getType() : null;
				if (type == null) {
					type = String.class;
				}
			}

			// Words are gathered only when more remain after this one; the rewind includes the
			// current word. With {"cmd","x","y","z"} and a single vararg, all three are collected.
			// A lone final word takes the else branch and is converted directly.
			if (iad == info.vararg && argIndex < args.length) {
				// This argument is followed by varargs that also must be accumulated.
				//
				final List<String> l = new ArrayList<String>();
				argIndex--;
				while (argIndex < args.length) {
					tclArg = args[argIndex++];
					final String value = toc.convertTclStringToObject(tclArg, String.class);
					l.add(value);
				}
				// A List parameter gets the raw strings; any other type gets them wrapped as an
				// ITclObject.
				if (type == List.class) {
					execute2Args[xIndex] = l;
				} else {
					execute2Args[xIndex] = toc.makeITclObject(l);
				}
			}

			else {
				// Normal argument that isn't varargs or isn't developing into varargs
				//
				final Object value = toc.convertTclStringToObject(tclArg, type);
				execute2Args[xIndex] = value;
			}
		}

		// Warn on trailing arguments
		//
		if (argIndex < args.length && interp != null) {
			String theUnused = "";

			for (int i = argIndex; i < args.length; i++) {
				if (theUnused.length() > 0) {
					theUnused += " ";
				}
				theUnused += args[i];
			}
			interp.warningF(cmdName, SimpleTclInterpreterMsgs.UNUSED_ARGS, theUnused);
		}

		// Warn on use of a deprecated command
		//
		if (cmnd.getStatus() == ISimpleTclCommand.EStatus.DEPRECATED && interp != null) {
			interp.debugF(cmdName, SimpleTclInterpreterMsgs.DEPRECATED_COMMAND);
		}

		try {
			Object result = cmnd.execute2(execute2Args);
			return toc.convertObjectToTclString(result);

		} catch (Throwable t) {
			Exception e = new Exception(t.getMessage());
			e.setStackTrace(t.getStackTrace());
			throw e;
		}
	}

	/**
	 * Gives the value an unset dash option starts with: int gives 0, while Integer or any object
	 * type gives null.
	 */
	public static Object makeDefault(Class<?> type) {
		if (!type.isPrimitive()) {
			return null;
		}
		if (type == Boolean.TYPE) {
			return Boolean.FALSE;
		}
		if (type == Byte.TYPE) {
			return (byte) 0;
		} else if (type == Character.TYPE) {
			return (char) 0;
		} else if (type == Short.TYPE) {
			return (short) 0;
		} else if (type == Integer.TYPE) {
			return 0;
		} else if (type == Long.TYPE) {
			return (long) 0;
		} else if (type == Float.TYPE) {
			return 0.0f;
		} else if (type == Double.TYPE) {
			return 0.0;
		}
		return null;
	}


	public static String convertObjectToTclString(Object object) {
		return toc.convertObjectToTclString(object);
	}

	public static <T> T convertTclStringToObject(final String tclArg, final Class<T> type)
			throws TclObjectConverter.TclConvertException {
		return toc.convertTclStringToObject(tclArg, type);
	}


	/**
	 * The dashArgs keys include the leading "-". argCount counts every descriptor, so it sizes the
	 * execute2 array.
	 */
	static class TclCommandInfo {
		final Map<String, ISimpleTclCommand.IArgumentDescriptor> dashArgs;
		final List<ISimpleTclCommand.IArgumentDescriptor> positional;
		final ISimpleTclCommand.IArgumentDescriptor vararg;
		final int argCount;

		TclCommandInfo(Map<String, ISimpleTclCommand.IArgumentDescriptor> dashArgs,
		               List<ISimpleTclCommand.IArgumentDescriptor> positional, ISimpleTclCommand.IArgumentDescriptor vararg, int argCount) {
			this.dashArgs = dashArgs;
			this.positional = positional;
			this.vararg = vararg;
			this.argCount = argCount;
		}
	}

	/**
	 * The message is formatted at once from the enum's resource text; fmt and args are kept so
	 * callers can inspect them.
	 */
	static class TclCommandException extends Exception {
		private final Enum<?> fmt;
		private final Object[] args;

		TclCommandException(Enum<?> fmt, Object... args) {
			super(String.format(fmt.toString(), args));
			this.fmt = fmt;
			this.args = args;
		}

		public Enum<?> getFmt() {
			return fmt;
		}

		public Object[] getArgs() {
			return args;
		}
	}

	/**
	 * A single converter instance serves every command and every thread.
	 */
	private static TclObjectConverter toc = new TclObjectConverter();

	private static final int INFO_CACHE_MAX = 32;

	/**
	 * Insertion order makes the first key the least recently used, because makeInfo re-inserts on
	 * a hit. A capacity of 64 holds 48 entries before resizing, more than the 33 that can exist
	 * briefly.
	 */
	private static Map<ISimpleTclCommand, TclCommandInfo> infoCache = new LinkedHashMap<ISimpleTclCommand, TclCommandInfo>(INFO_CACHE_MAX * 2);

	/**
	 * This is synchronized because the cache is shared by all callers; the key relies on the
	 * command's equals and hashCode.
	 */
	private static synchronized TclCommandInfo makeInfo(ISimpleTclCommand cmnd) {
		TclCommandInfo info = infoCache.remove(cmnd);

		if (info != null) {
			// cmnd was in the cache, so this value gets moved to the end (its most recent use)
			//
			infoCache.put(cmnd, info);
			return info;
		}

		// The info wasn't in the cache, so generate it.
		// Then, if the cache is too big (in case this was a new command address),
		// flush the oldest command (ie the first command) out.
		//
		info = makeInfoInternal(cmnd);
		infoCache.put(cmnd, info);

		// A miss can push the size to 33, so one eviction brings it back to 32.
		if (infoCache.size() > INFO_CACHE_MAX) {
			infoCache.remove(infoCache.keySet().iterator().next());
		}
		return info;
	}

	/**
	 * Null descriptors are treated as none. Positionals keep descriptor-list order, not
	 * execute-index order.
	 */
	private static TclCommandInfo makeInfoInternal(ISimpleTclCommand cmnd) {
		List<ISimpleTclCommand.IArgumentDescriptor> ads = cmnd.getArgumentDescriptors();
		if (ads == null) {
			ads = Collections.emptyList();
		}

		final Map<String, ISimpleTclCommand.IArgumentDescriptor> dashArgs = new HashMap<String, ISimpleTclCommand.IArgumentDescriptor>();
		final List<ISimpleTclCommand.IArgumentDescriptor> positional = new ArrayList<ISimpleTclCommand.IArgumentDescriptor>(ads.size());

		for (final ISimpleTclCommand.IArgumentDescriptor ad : ads) {
			final String dashName = ad.getDashName();

			if (dashName != null) {
				dashArgs.put("-" + dashName, ad);
			} else {
				positional.add(ad);
			}
		}

		// The vararg is always the last positional descriptor.
		final ISimpleTclCommand.IArgumentDescriptor vararg = cmnd.isVarargs() ? positional.get(positional.size() - 1) : null;

		return new TclCommandInfo(dashArgs, positional, vararg, ads.size());
	}

}
