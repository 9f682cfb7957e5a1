package com.torrazo.tcl.interpreter;

import com.torrazo.tcl.interpreter.ISimpleTclCommand.CommandType;
import com.torrazo.tcl.interpreter.SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a class which sets up the various Tcl commands into a package, based
 * on annotations provided on the manipulator class.
 * 
 * To set this up, simply do
 * {@link VersionedPackageProvider#registerVersionedPackageProvider(ReflectiveTclInterpreter, Object)
 * VersionedPackageProvider.registerVersionedPackageProvider(yourInterp, yourManipulator)}
 * or
 * {@link VersionedPackageProvider#registerVersionedPackageProvider(ReflectiveTclInterpreter, Object, boolean)
 * VersionedPackageProvider.registerVersionedPackageProvider(yourInterp, yourManipulator, true)},
 * or simply create a new {@link VersionedPackageProvider} instance and
 * ignore the return value. Both options do the same thing..
 * 
 * If you have an existing {@link ReflectiveTclInterpreter} setup that contains commands that are
 * going to be a part of a package, consider converting the tcl commands to pure java and placing
 * the commands on a manipulator object. Then setup the VersionPackageProvider on that class, and
 * use it as an extension to the existing instance.
 */
public class VersionedPackageProvider {

	private ReflectiveTclInterpreter interp;
	private Object manipulator;
	private Map<EPackageVersion, List<ReflectiveSimpleTclCommand>> versionToCommands;
	private boolean registerBasedOnSuperClassAnnotations;

	/**
	 * Create a new package provider, utilizing the provided interpreter and the
	 * manipulator to create and register and create the packages...
	 * <p>
	 * Note that if the provided manipluator is also an instance of
	 * {@link ITclNamespaceProvider}, then the namespace is queried from it.
	 * Otherwise the "acds" namespace is used.
	 * 
	 * @param interp
	 *            the interperter to use
	 * @param manipulator
	 *            the provider of object methods to set the interperter up with.
	 */
	public static VersionedPackageProvider registerVersionedPackageProvider(ReflectiveTclInterpreter interp,
			Object manipulator) {
		return new VersionedPackageProvider(interp, manipulator);
	}

	/**
	 * Create a new package provider, utilizing the provided interpreter and the
	 * manipulator to create and register and create the packages
	 * 
	 * @param interp
	 *            the interperter to use
	 * @param manipulator
	 *            the provider of object methods to set the interperter up with.
	 * @param checkSuperClasses
	 *            if true, then attempt to look at the super classes for
	 *            annotations
	 */

	public static VersionedPackageProvider registerVersionedPackageProvider(ReflectiveTclInterpreter interp,
			Object manipulator, boolean checkSuperClasses) {
		return new VersionedPackageProvider(interp, manipulator, checkSuperClasses);
	}

	/**
	 * @see #registerVersionedPackageProvider(ReflectiveTclInterpreter, Object)
	 */
	public VersionedPackageProvider(ReflectiveTclInterpreter interp, Object manipulator) {
		this(interp, manipulator, false);
	}

	/**
	 * @see #registerVersionedPackageProvider(ReflectiveTclInterpreter, Object, boolean)
	 */
	public VersionedPackageProvider(ReflectiveTclInterpreter interp, Object manipulator, boolean checkSuperClasses) {

		this.interp = interp;
		this.manipulator = manipulator;
		this.registerBasedOnSuperClassAnnotations = checkSuperClasses;

		// The map must be built first, because registration iterates its keys and the registered
		// acds::register_package_version command reads it later.
		createMapOfCommandsByPackageVersion();
		registerTclPackageVersions();
	}

	private ITclNamespaceProvider getNamespaceProvider() {
		ITclNamespaceProvider namespaceProvider = null;
		if (manipulator instanceof ITclNamespaceProvider) {
			namespaceProvider = (ITclNamespaceProvider) manipulator;
		}
		return namespaceProvider;
	}

	private void createMapOfCommandsByPackageVersion() {
		versionToCommands = new HashMap<EPackageVersion, List<ReflectiveSimpleTclCommand>>();
		// Only public methods are scanned. An overriding method does not carry its superclass's
		// method annotations, which is why the optional superclass walk below exists.
		Method[] methods = manipulator.getClass().getMethods();

		for (Method method : methods) {
			ReflectiveTclInterpreter.TclCommand tclCommand = getAnnotation(method,
					ReflectiveTclInterpreter.TclCommand.class);
			TclPackages tclPackage = getAnnotation(method, TclPackages.class);
			// The superclass walk runs only when enabled and the method itself has no TclCommand.
			// It stops at Object, at the first superclass without a matching public method, or at
			// the first annotated one. TclPackages is taken from that same level.
			if (registerBasedOnSuperClassAnnotations && tclCommand == null) {
				Class<?> currentClass = manipulator.getClass();
				do {
					currentClass = currentClass.getSuperclass();
					if (currentClass == Object.class) {
						break;
					}
					Method superMethod = null;
					try {
						superMethod = currentClass.getMethod(method.getName(), method.getParameterTypes());
					} catch (NoSuchMethodException e) {
						break;
					}
					tclCommand = getAnnotation(superMethod, ReflectiveTclInterpreter.TclCommand.class);
					tclPackage = getAnnotation(superMethod, TclPackages.class);
				} while (currentClass != Object.class && tclCommand == null);

			}

			if (tclCommand != null) {
				List<EPackageVersion> versions = getVersions(tclPackage);

				// A comma-separated name registers each alias separately for every version. For
				// example, "a,b" with three versions yields six commands.
				String[] commandNames = tclCommand.name().split(",");
				for (EPackageVersion version : versions) {
					for (String tclName : commandNames) {
						ReflectiveSimpleTclCommand command = interp.createReflectiveTclCmd(tclCommand, tclName,
								manipulator, method);
						addToMap(version, command);

					}
				}
			}
		}
	}

	private void addToMap(EPackageVersion version, ReflectiveSimpleTclCommand command) {
		List<ReflectiveSimpleTclCommand> commands = versionToCommands.get(version);
		if (commands == null) {
			commands = new ArrayList<ReflectiveSimpleTclCommand>();
			versionToCommands.put(version, commands);
		}
		commands.add(command);
	}

	private void registerTclPackageVersions() {
		ITclNamespaceProvider provider = getNamespaceProvider();
		// The map is a HashMap, so the package ifneeded scripts are evaluated in no fixed version
		// order.
		for (EPackageVersion version : versionToCommands.keySet()) {

			// In MessageFormat, '{' and '}' are quoted to emit literal braces. {0} is the
			// namespace and {1} is the version's string form. The generated script calls
			// acds::register_package_version when the package is required.
			String format = "package ifneeded {0} {1} '{'\n\tacds::register_package_version {1}\n\tpackage provide {0} {1}\n'}'\n";
			// Without a namespace provider every version is offered under "acds".
			String namespace = provider == null ? "acds" : provider.getNamespace(version);
			String tcl = MessageFormat.format(format, namespace, version);
			interp.evalScript(tcl);

		}

		// Registers this object's annotated providePackageCommands as
		// acds::register_package_version. It must exist before any package require triggers the
		// ifneeded scripts.
		interp.registerCommandsFromObject(this);
	}

	private void addPackageCommands(EPackageVersion version) {

		// Only versions collected while building the map have a command list here.
		List<ReflectiveSimpleTclCommand> commands = versionToCommands.get(version);
		for (ReflectiveSimpleTclCommand command : commands) {
			interp.addCommandProfile(command);
		}

	}

	@ReflectiveTclInterpreter.TclCommand(name = "acds::register_package_version", argNames = { "version" }, requiredArgs = 1, commandType = CommandType.OTHER)
	public void providePackageCommands(String versionString) {
		EPackageVersion version = EPackageVersion.fromString(versionString);
		addPackageCommands(version);

	}

	/**
	 * Versions are chosen by enum declaration order, inclusive at both ends. An unset max becomes
	 * newest(). If min is declared after max, the result is empty and the method is registered for
	 * no version.
	 */
	private List<EPackageVersion> getVersions(TclPackages tclPackage) {
		List<EPackageVersion> supportedVersions = new ArrayList<EPackageVersion>();
		EPackageVersion minVersion = EPackageVersion.UNSET;
		EPackageVersion maxVersion = EPackageVersion.UNSET;
		if (tclPackage != null) {
			minVersion = tclPackage.minVersion();
			maxVersion = tclPackage.maxVersion();
		}
		if (maxVersion == EPackageVersion.UNSET) {
			maxVersion = EPackageVersion.newest();
		}

		for (EPackageVersion version : EPackageVersion.values()) {
			if (version.ordinal() >= minVersion.ordinal() && version.ordinal() <= maxVersion.ordinal()) {
				supportedVersions.add(version);
			}
		}
		return supportedVersions;
	}

	/**
	 * Any exception from the annotation lookup is swallowed and treated as the annotation being
	 * absent.
	 */
	private <T extends Annotation> T getAnnotation(Method method, Class<T> c) {
		T annotation = null;
		try {
			annotation = method.getAnnotation(c);

		} catch (Exception e) {
			// do nothing
		}
		return annotation;
	}

}
