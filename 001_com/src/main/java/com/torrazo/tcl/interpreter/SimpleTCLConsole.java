package com.torrazo.tcl.interpreter;

import java.util.Arrays;

import tcl.lang.AlteraConsoleThread;

/**
 * Provides a Tcl console for the native implementation of the Tcl interpreter.
 */
public class SimpleTCLConsole implements Runnable {

	/**
	 * The singular Tcl interpreter to be used for evaluating Tcl scripts and commands.
	 */
	private SimpleTCLInterpreter interpreter;

	/**
	 * The retrieval method for the Tcl interpreter method used by in this instance of this console utility.
	 * @return the singular Tcl interpreter used herein.
	 */
	public SimpleTCLInterpreter getInterpreter() {
		return interpreter;
	}
	/**
	 * The setter method for the Tcl interpreter used by in this instance of this console utility.
	 * @param interpreter the new Tcl interpreter to be used.
	 */
	public void setInterpreter(SimpleTCLInterpreter interpreter) {
		// The console thread keeps the interpreter given at construction; replacing it here
		// affects only the event loop in run.
		this.interpreter = interpreter;
	}

	private final AlteraConsoleThread console;

	public SimpleTCLConsole(SimpleTCLInterpreter interpreter, final boolean isConsole) {
		this.interpreter = interpreter;
		// Created here but not started until run is called.
		console = new AlteraConsoleThread(interpreter, isConsole);
	}


	/**
	 * Starts a console over a new Jacl interpreter. The first argument becomes argv0 and the rest
	 * argv. The console ends at the end of its input, with the last result as exit status.
	 */
	public static void main(String[] args) {
		InterpreterInstantiator instantiator = new InterpreterInstantiator() {
			@Override
			protected SimpleTCLInterpreter newInterpreter(boolean eventQueueEnabled) {
				return new SimpleTCLInterpreter(eventQueueEnabled);
			}
		};
		SimpleTCLInterpreter interpreter = instantiator.createInstance(false, Arrays.asList(args), null);
		new SimpleTCLConsole(interpreter, true).run();
	}

	/**
	 * Starts the console thread, then pumps events on the calling thread until that thread is
	 * interrupted. Being synchronized, a second run on the same instance blocks until the first
	 * loop ends.
	 */
	@Override
	public synchronized void run() {
		console.setName("Tcl Console Thread");
		console.start();
		while (!Thread.currentThread().isInterrupted()) {
			interpreter.waitAndDoOneEvent();
		}
	}
}
