/*
 * Base class for commands whose arguments are declared in order. The constructor stores the name,
 * status and type, then calls init, where subclasses call addArgument once per argument. Each
 * addArgument call records a descriptor with the next execute index, starting from 0. The
 * remaining interface methods return fixed answers: not varargs, group 0, Object return type, no
 * Tcl object.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.StringResource;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic base class implementing ISimpleTclCommand; subclasses declare
 * their arguments in {@link #init()} via addArgument.
 */
abstract public class TclCommand implements ISimpleTclCommand {
	private String name;
	private EStatus status;
	private CommandType type;
	/**
	 * Descriptors in the order addArgument was called, so a descriptor's list position equals its
	 * execute index.
	 */
	private ArrayList<IArgumentDescriptor> descriptors;
	/**
	 * Next execute index to hand out; it equals the number of addArgument calls so far.
	 */
	private int index;

	/**
	 * toString passes the constant itself to StringResource.getString instead of returning the
	 * constant's name.
	 */
	enum Strings {
		FORMAT, IS, ARE, ARGUMENT, ARGUMENTS;

		@Override
		public String toString() {
			return StringResource.getString(this);
		}
	};

	public TclCommand(String name, EStatus status, CommandType type) {
		this.name = name;
		this.status = status;
		this.type = type;
		descriptors = new ArrayList<IArgumentDescriptor>();
		index = 0;
		// init runs inside this constructor, before any subclass constructor body or subclass
		// field initializer, so subclass fields are still at their defaults while init runs.
		init();
	}

	abstract public Object execute2(Object[] args);

	@Override
	public List<IArgumentDescriptor> getArgumentDescriptors() {
		// Returns a new list, so adding to or removing from the result does not change the
		// registered descriptors.
		return new ArrayList<IArgumentDescriptor>(descriptors);
	}

	@Override
	public boolean isVarargs() {
		return false;
	}

	@Override
	public int getGroup() {
		return 0;
	}

	@Override
	public Class<?> getReturnType() {
		return Object.class;
	}

	@Override
	public EStatus getStatus() {
		return status;
	}

	@Override
	public CommandType getTclCommandType() {
		return type;
	}

	@Override
	public String getTclObject() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	public abstract void init();

	protected void addArgument(String argName, Class<?> argType) {
		// The two-argument form always registers a required argument.
		addArgument(argName, argType, true);
	}

	protected void addArgument(String argName, Class<?> argType,
			boolean required) {
		// Uses the counter before incrementing it, so the first argument gets index 0 and the
		// second gets 1.
		descriptors.add(new ArgumentDescriptor(argName, argType, index,
				required));
		index++;
	}

	// helper interface implementation
	private static class ArgumentDescriptor implements IArgumentDescriptor {
		private int index;
		private String argName;
		private Class<?> argType;
		private boolean required;

		ArgumentDescriptor(String argName, Class<?> argType, int index,
				boolean required) {
			this.argName = argName;
			this.argType = argType;
			this.index = index;
			this.required = required;
		}

		@Override
		public int getDashIndex() {
			return 0;
		}

		@Override
		public String getDashName() {
			return null;
		}

		@Override
		public int getExecuteIndex() {
			return index;
		}

		@Override
		public String getName() {
			return argName;
		}

		@Override
		public Class<?> getType() {
			return argType;
		}

		@Override
		public boolean isRequired() {
			return required;
		}

		@Override
		public boolean isTypePropertyAware() {
			return false;
		}

	}

}
