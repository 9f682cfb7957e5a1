/*
 * Builds a command interpreter from a TAF document. For each package, a helper class is loaded by
 * name and instantiated once, and every command and alias of that package is registered as a
 * TafCommandProfile bound to that helper. Each profile finds a helper method by the command's
 * method name, taking one String per option. When run, it logs the command line, invokes the
 * method, turns failures into RuntimeExceptions and then calls runAfterCommand. After
 * registration, per-command help text (a usage line, a wrapped description and sorted option
 * sections) is built into commandUsageMap for getCommandUsage.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.tcl.interpreter.taf.TafCommand;
import com.torrazo.tcl.interpreter.taf.TafDocument;
import com.torrazo.tcl.interpreter.taf.TafMessage;
import com.torrazo.tcl.interpreter.taf.TafOption;
import com.torrazo.tcl.interpreter.taf.TafPackage;
import com.torrazo.utilities.AltString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/***
 * Command interpreter driven by a Tool Assistant Framework (TAF) document.
 * The document describes the options, types and order for each command; each
 * command is dispatched to a method of the helper class of its package.
 */

public class TafTclInterpreter extends SimpleTCLInterpreter
{
	private final TafDocument doc;
  	/**
  	 * Keyed by primary command name only. Aliases and commands whose help text is null get no
  	 * entry, so getCommandUsage returns null for them.
  	 */
  	private Map<String, String> commandUsageMap; 
	
	public TafTclInterpreter(TafDocument doc)
	{
		this.doc = doc;
		for (TafPackage pack : this.doc.getPackages())
		{
		  // The helper is null when the package names no helper class. Profiles then have no
		  // method, and running them raises the NO_METHOD_FOR_COMMAND error.
		  Object helper = this.createHelper(pack);
		  for (TafCommand command : pack.getCommands())
		  {
		    ISimpleTclCommand profile = new TafCommandProfile(command.getTclCommandName(), command, helper);
		    this.addCommandProfile(profile);
		    // Each alias gets its own profile sharing the command and helper; only getName
		    // differs.
		    for (String alias : command.getAliases())
		    {
		      profile = new TafCommandProfile(alias, command, helper);
		      this.addCommandProfile(profile);
		    }
		  }
		}
		// Runs after all profiles are registered, so a failure creating a helper stops
		// construction before any help text is built.
		initCommandHelp();
	}
	
	/**
	 * Generate detailed usage information for each command. Called after constructing the interpreter.
	 */
	private void initCommandHelp()
	{
		this.commandUsageMap = new LinkedHashMap<String, String>();

		for (TafPackage pack : this.doc.getPackages())
		{
			for (TafCommand tafCommand : pack.getCommands())
			{
				StringBuffer sBuffer = new StringBuffer();
				String commandName = tafCommand.getTclCommandName();
				String usageText = getCommandUsage(tafCommand);
				String tafHelp = tafCommand.getHelpText();
				// Commands without help text are skipped entirely, including their usage line.
				if (tafHelp == null) continue;
				String helpText = "Description: " + tafHelp;
				int kMaxWidth = 70;
				sBuffer.append("Command: ");
				sBuffer.append(commandName);
				sBuffer.append("\n");
				sBuffer.append("\n");
				addWrappedLines(sBuffer, usageText, kMaxWidth); sBuffer.append("\n"); 
				addWrappedLines(sBuffer, helpText, kMaxWidth); sBuffer.append("\n");
				// Named options are split into required and optional maps sorted by option name.
				// Positional options keep declaration order, keyed by id. An option whose key
				// repeats replaces the earlier one.
				Map<String, TafOption> optionalMap = new TreeMap<String, TafOption>();
				Map<String, TafOption> requiredMap = new TreeMap<String, TafOption>();
				Map<String, TafOption> positionalMap = new LinkedHashMap<String, TafOption>();
				for (TafOption tafOption : tafCommand.getOptions())
				{
					if (tafOption.isNamed())
					{

						String optionName = tafOption.getOptionName();
						if (! tafOption.isOptional())
						{
							requiredMap.put(optionName, tafOption);
						}
						else
						{
							optionalMap.put(optionName, tafOption);
						}
					}
					else
					{
						String optionName = tafOption.getId();
						positionalMap.put(optionName, tafOption);
					}
				}

				// Sections always appear in the order positional, required, optional, and an empty
				// section is omitted.
				if (positionalMap.size() > 0)
				{
                    sBuffer.append("Positional Arguments:\n");
                    sBuffer.append("\n");				
                    addTafOptionHelp(sBuffer, positionalMap);
				}

				if (requiredMap.size() > 0)
				{
                    sBuffer.append("Required Arguments:\n");
                    sBuffer.append("\n");				
                    addTafOptionHelp(sBuffer, requiredMap);
				}

				if (optionalMap.size() > 0)
				{
                    sBuffer.append("Optional Arguments:\n");
                    sBuffer.append("\n");				
                    addTafOptionHelp(sBuffer, optionalMap);
				}

				this.commandUsageMap.put(commandName, sBuffer.toString());
			}
		}
	}

	private void addTafOptionHelp(StringBuffer sBuffer, Map<String, TafOption> map)
	{
		for (TafOption tafOption : map.values())
		{
			String optionName = "";
			// Named options are shown as "--name " followed by their default placeholders;
			// positional options show only the placeholders.
			if (tafOption.isNamed())
			{
				optionName = tafOption.getOptionName();
				if (tafOption.isNamed())
				{
					optionName = "--" + optionName;
				}
				optionName = optionName + " ";
			}
			optionName = optionName + getDefaultValueString(tafOption);
			String description =  tafOption.getDescription();
			addOptionDescriptionLines(sBuffer,optionName, description);
			sBuffer.append("\n");
		}
	}
	
	/**
	 * A simple and not very robust form of usage for commands
	 * @param tafCommand
	 * @return command usage as a string
	 */
	private  String getCommandUsage(TafCommand tafCommand)
	{
		// Required options keep declaration order; named ones appear as " --name", positional ones
		// only as their placeholder. Example: command load with a required named ONE_ARG option
		// file whose default is path, plus any optional option, gives "Usage: load " + " --file
		// <path>" + " [<options>]".
		String usageStr  = "Usage: " + tafCommand.getTclCommandName() + " ";
		Map<String, TafOption> requiredMap = new LinkedHashMap<String, TafOption>();
		Map<String, TafOption> optionalMap = new LinkedHashMap<String, TafOption>();
		for (TafOption tafOption : tafCommand.getOptions())
		{
			String optionName;
			if (tafOption.isNamed())
			{
				optionName = tafOption.getOptionName();
			}
			else
			{
				optionName = tafOption.getId();
			}
			if (! tafOption.isOptional())
			{
				requiredMap.put(optionName, tafOption);
			}
			else
			{
				optionalMap.put(optionName, tafOption);
			}
		}
		
		for (TafOption tafOption : requiredMap.values())
		{
			String optionName = "";
			if (tafOption.isNamed())
			{
				optionName = tafOption.getOptionName();
				optionName = " --" + optionName;
			}
			optionName = optionName + " " +  getDefaultValueString(tafOption);
			usageStr = usageStr + optionName;
		}

		if (optionalMap.size() > 0)
			{
				usageStr = usageStr + " [<options>]";
			}
		return usageStr;
	}
	
	private String getDefaultValueString(TafOption tafOption)
	{
		// A missing default or a NO_ARG option adds no placeholder text.
		String defaultValue = tafOption.getDefaultValue();
		if (defaultValue == null)
		{
			return "";
		}
		if (tafOption.getArgType() == TafOption.TafOptionArgumentType.NO_ARG)
		{
			return "";
		}
		else if (tafOption.getArgType() == TafOption.TafOptionArgumentType.INT_ARG || tafOption.getArgType() == TafOption.TafOptionArgumentType.UINT_ARG || tafOption.getArgType() ==TafOption.TafOptionArgumentType.ONE_ARG)
		{
			// For single-value types, a default of "none" in any letter case means no placeholder;
			// otherwise the default is shown in angle brackets.
			if (defaultValue.equalsIgnoreCase("none"))
			{
				return "";
			}
			return "<" + defaultValue + ">";
		}
		else if (tafOption.getArgType() == TafOption.TafOptionArgumentType.MULT_ARG)
		{
			if (defaultValue.equalsIgnoreCase("none"))
				{
				 return "";
				}
			// Splits the default on whitespace and brackets each word, so "host port" becomes
			// "<host> <port> " with a trailing space.
			StringTokenizer st = new StringTokenizer(defaultValue);

			String optionValues = "";
			while (st.hasMoreTokens())
			{
				String word  = st.nextToken();
				optionValues = optionValues + "<" + word + "> ";	
			}

			return optionValues;
		}
		else // argument type not handled above
		{
			// Only the listed argument types produce a string; any other type yields null.
			return null;
		}
	}

	/**
	 * Descriptions start at column 24 and wrap within 46 characters (70 minus 24). A name of 24 or
	 * more characters is followed by one space, so a 30-character name shifts the first line by 7,
	 * leaving 39 characters for it.
	 */
	private void addOptionDescriptionLines(StringBuffer sBuffer,
			String optionName, String description)
	{
		int kMaxWidth = 70;
		int kTabWidth = 24;
		int optionNameLength = optionName.length();
		int firstLineOverlap = 0;
		if (optionName.length() >= kTabWidth)
		{
			firstLineOverlap = optionNameLength - kTabWidth + 1;
		}
		List<String> descLines = convertLineSingleToMulti(firstLineOverlap, description, kMaxWidth - kTabWidth);
		// A description with no words adds nothing, not even the option name.
		if (descLines.size() > 0)
		{
			int firstLineTabWidth = kTabWidth;
			if (firstLineOverlap > 0)
			{
				firstLineTabWidth = optionName.length() + 1; // the plus 1 is for creating whitespace
			}
			// Left-justifies the name in a field of firstLineTabWidth characters so the first
			// description line starts right after it.
			String format = "%1$-" + firstLineTabWidth + "s%2$-1s\n"; 
			String optionEntry = String.format(format,optionName, descLines.get(0));
			sBuffer.append(optionEntry);

			// Continuation lines are padded with 24 spaces so they align under the first
			// description line.
			format = "%1$-" + kTabWidth + "s%2$-1s\n";
			for (int i = 1; i < descLines.size(); i++)
			{
				 optionEntry = String.format(format,"",descLines.get(i));
				sBuffer.append(optionEntry);
			}
		}
	}
	
	private void addWrappedLines(StringBuffer sBuffer, String helpStr, int width)
	{
		// A null help string adds nothing; each wrapped line ends with a newline.
		if (helpStr != null)
			{
				List<String> descLines = convertLineSingleToMulti(0, helpStr, width);
                for (int i = 0; i< descLines.size(); i++)
                {
                	sBuffer.append(descLines.get(i));
                	sBuffer.append("\n");
                }
            }
	}
	/**
	 * Converts a single String into wrapped lines formatted into a list of Strings
	 * The first line may need special care since it may already have a non-zero start index.
	 * @param firstLineOverlap   The character shift yet non-existent in the first line.
	 * @param description  	     The multi word description
	 * @param maxLineWidth       The maximum number of desired characters per line
	 * @return Description as a list of sentences
	 */
	List<String> convertLineSingleToMulti(int firstLineOverlap, String description, int maxLineWidth)
	{
		// Greedy wrap that counts word lengths and the joining spaces toward the width. With width
		// 10, "abcd efgh ij" gives "abcd efgh" and "ij". Words longer than the width are never
		// split.
		List<String> descLines = new LinkedList<String>();
		
		StringTokenizer st = new StringTokenizer(description);
		int currentLength = firstLineOverlap;
		String line = null;
		while (st.hasMoreTokens())
		{
			
			String word = st.nextToken();
			// The 1 counts the joining space, added only when the line already holds a word.
			currentLength += (line == null ? 0 : 1) + word.length();
			if (currentLength <= maxLineWidth)
			{
				if (line == null) { line = word; }
				else { line = line + " " + word; }
			}
			else
			{
				// When the first word does not fit beside the overlap, an empty line is emitted so
				// the word starts the next line. Example: with overlap 7 and width 46, a
				// 40-character word gives 47 > 46, so "" is added first.
				if (line  == null)
				{
					descLines.add("");
				}
				else
				{
					descLines.add(line);
				}
				line = word;
				// Later lines start fresh at the word's length, with no overlap.
				currentLength = word.length();	
			}
		}
		// Add the last pending line
		if (line != null && line.length() > 0 )
		  {
			descLines.add(line);
		  }
		return descLines;
	}
	
	public String getCommandUsage(String commandName)
	{
		return this.commandUsageMap.get(commandName);
	}

	/**
	 * Loads the helper with this class's loader, creates it through its no-argument constructor
	 * and passes it to initHelper. Load or instantiation failures become a RuntimeException
	 * through error, which aborts the constructor. A package without a helper class name gets
	 * null.
	 */
	private Object createHelper(TafPackage pack)
	{
		Object helper = null;
		String className = pack.getHelperClassName();
		if (className == null)
		{ return null; }
		Class<?> helperClass = null;
		try
		{
			helperClass = this.getClass().getClassLoader().loadClass(className);
			helper = helperClass.newInstance();
			initHelper(helper, pack);
		}
		catch (ClassNotFoundException e)
		{
		  String format = TafTclInterpreterStrings.ERROR_CREATING_HELPER_CLASS.toString();
		  String message = MessageFormat.format(format, className, e);
		  this.error(message);
		}
		catch (InstantiationException e)
		{
		  String format = TafTclInterpreterStrings.ERROR_CREATING_HELPER_CLASS.toString();
		  String message = MessageFormat.format(format, className, e);
		  this.error(message);
		}
		catch (IllegalAccessException e)
		{
		  String format = TafTclInterpreterStrings.ERROR_CREATING_HELPER_CLASS.toString();
		  String message = MessageFormat.format(format, className, e);
		  this.error(message);
		}
		return helper;
	}

	void error(String message)
	{
		// Always throws, so no code after a call to error runs.
		throw new RuntimeException(message);
	}

	void helperMethodError(Exception e, String commandName, String methodName)
	{
 	  String format = TafTclInterpreterStrings.ERROR_WITH_HELPER_METHOD.toString();
      String message = MessageFormat.format(format, commandName, methodName, e.getLocalizedMessage());		
	  error(message);
	}

	/**
	 * Called once per created helper, before any command of that package is bound to it.
	 */
	protected void initHelper(Object helper, TafPackage pack)
	{}

	/**
	 * Returns null here.
	 */
	protected TafMessage getMessage(String id)
	{
		return null;
	}


	private class TafCommandProfile implements ISimpleTclCommand
	{
	
		private final String name;
		private final List<IArgumentDescriptor> args;
		private final TafCommand command;
	
		private final Method method;
		private final Object helper;

		/**
		 * Builds the argument descriptors and resolves the helper method once, when the profile is
		 * created, rather than on each call.
		 */
		public TafCommandProfile(String name, TafCommand command, Object helper)
		{
			this.command = command;
			this.helper = helper;
			this.name = name;
			String methodName = command.getMethodName();
			// The helper method must declare exactly one String parameter per option, in option
			// order.
			Class<?>[] argClasses = new Class[this.command.getOptions().size()];
			for (int i = 0; i < argClasses.length; i++ ) argClasses[i] = String.class;
			// A missing method makes helperMethodError throw, so the method is null only when the
			// method name is empty or there is no helper.
			this.method = this.getHelperClassMethod(methodName, argClasses);
			List<IArgumentDescriptor> descriptors = new ArrayList<ISimpleTclCommand.IArgumentDescriptor>();
			for (int i = 0; i < command.getOptions().size(); i++)
			{
				final TafOption option = command.getOptions().get(i);
				// Captured per iteration so each anonymous descriptor reports its own position.
				int executeIndex = i;
				IArgumentDescriptor descriptor = new ISimpleTclCommand.IArgumentDescriptor() 
				{	
					@Override
					public boolean isTypePropertyAware()
					{
						return false;
					}
					
					@Override
					public boolean isRequired()
					{
						return ! option.isOptional();
					}
					
					@Override
					public Class<?> getType()
					{
						return String.class;
					}
					
					@Override
					public String getName()
					{
						// Named options are described by option name and positional ones by id.
						return option.isNamed() ? option.getOptionName() : option.getId();
					}
					
					@Override
					public int getExecuteIndex()
					{
						return executeIndex;
					}
					
					@Override
					public String getDashName()
					{
						return null;
					}
					
					@Override
					public int getDashIndex()
					{
						return 0;
					}
				};
				descriptors.add(descriptor);
			}
			// Wrapped as unmodifiable, so callers of getArgumentDescriptors cannot change the
			// list.
			this.args = Collections.unmodifiableList(descriptors);
		}
	
		@Override 
		public String getName()
		{
			return this.name;
		}
	
		@Override 
		public List<ISimpleTclCommand.IArgumentDescriptor> getArgumentDescriptors()
		{
			return this.args;
		}
	
		@Override 
		public boolean isVarargs()
		{
			return false;
		}
	
		@Override 
		public Class<?> getReturnType()
		{
			return Object.class;
		}

		@Override 
		public Object execute2(Object[] argObjs)
		{
			String[] args = new String[argObjs.length];
			// Every argument must be a String; any other object raises ClassCastException.
			for (int i = 0; i < argObjs.length; i++ ) args[i] = (String) argObjs[i];
			Object result = null;
			if (this.method != null)
			{
				try
				{
					// Logs the document's command name even when the profile was invoked by an
					// alias.
					String commandString = this.command.getTclCommandName() + " " + AltString.join(args,
					        " ");
					getLogger().info(commandString);
					result = method.invoke(this.helper, (Object[]) args);
				} catch (IllegalArgumentException e)
				{
					helperMethodError(e, getName(), this.method.getName());
				} catch (IllegalAccessException e)
				{
					helperMethodError(e, getName(), this.method.getName());
				} catch (InvocationTargetException e)
				{
					// Runtime exceptions from the helper method propagate unchanged; checked ones
					// are wrapped in a RuntimeException with the original as cause.
					if (e.getTargetException() instanceof RuntimeException)
					{
						throw (RuntimeException) e.getTargetException();
					}

					Throwable cause = e.getCause();
					if (cause != null)
					{
						throw new RuntimeException(cause);
					}


					// Reached only when the invocation exception carries no cause.
					helperMethodError(e, getName(), this.method.getName());
				}
			} else
			{
			  String format = TafTclInterpreterStrings.NO_METHOD_FOR_COMMAND.toString();
		      String message = MessageFormat.format(format, getName());		
			  error(message);
			}
            try
            {
                // Reached only after a successful invocation, because every failure path above
                // throws; exceptions from the hook are swallowed so the command's result is still
                // returned.
                runAfterCommand();
            } catch(Exception e)
            {
                // errors from the post-command hook are ignored
            }
			return result;
		}
		
		private Method getHelperClassMethod(String methodName, Class<?>[] parameterTypes)
		{
			Method m = null;
			if (methodName == null || methodName.length() == 0 )
			 {
				return null;
			 }
			if (this.helper == null)
			{ 
				  return null;
			}
			try
			{
				// getDeclaredMethod only finds methods declared by the helper's own class, not
				// inherited ones.
				m = this.helper.getClass().getDeclaredMethod(methodName, parameterTypes);
			}
			catch (SecurityException e)
			{
				helperMethodError(e, this.command.getTclCommandName(), methodName);
			}
			catch (NoSuchMethodException e)
			{
				helperMethodError(e, this.command.getTclCommandName(), methodName);
			}
			return m;
		}
	
		public String toString()
		{
			return "Taf Command: " + this.command.getTclCommandName() + ": " + this.command.getMethodName() + "()";
		}
	
		@Override
		public int getGroup()
		{
			return 0;
		}
	
		@Override
		public String getTclObject()
		{
			return null;
		}
	
		@Override
		public CommandType getTclCommandType()
		{
			return null;
		}
	
		@Override
		public EStatus getStatus()
		{
			return null;
		}
    }

    public TafDocument getTafDocument()
    {
        return doc;
    }

    /**
     * Runs after each successful command; empty here.
     */
    protected void runAfterCommand()
    {
    }
}
