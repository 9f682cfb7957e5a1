/*
 * Wraps a monitor so one waiting thread blocks in await until signal notifies it.
 */
package com.torrazo.tcl.interpreter.exec;

public class TclExecThreadEvent {
	public TclExecThreadEvent() {
		
	}
	
	public void signal() {
		synchronized(this) { 
			notify();
		}    
	}
	
	public void await() throws InterruptedException {
		synchronized(this) { 
			wait();
		}
	}
}
