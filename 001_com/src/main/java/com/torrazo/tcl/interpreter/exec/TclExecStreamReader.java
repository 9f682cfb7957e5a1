/*
 * A daemon thread that drains one stream of a child process line by line, so the child never
 * blocks on a full pipe. Each line is kept with its line ending changed to '\n'. At end of stream,
 * the text is written to the given output stream if there is one, or kept for getResult if not.
 * The shared event is then signalled. TclExecProcessBuilder starts one reader per stream, joins it
 * after the process exits, and then reads the result.
 */
package com.torrazo.tcl.interpreter.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Reads all lines from a stream.
 * 
 * Used by TclExecProcessBuilder
 */
class TclExecStreamReader extends Thread {
	
	private InputStream inputStream;
	private OutputStream outputStream;
	private StringBuilder lineBuffer;
	private final TclExecThreadEvent threadEvent;	
	private volatile boolean readerThreadIsActive;	
	private volatile String resultString;
	private volatile boolean doneReading;
		
	public TclExecStreamReader(final InputStream inStream,
							    final OutputStream outStream,
							    final TclExecThreadEvent threadEvent) {
		setDaemon(true);
		this.inputStream = inStream;
		this.outputStream = outStream;
		this.threadEvent = threadEvent;
		lineBuffer = new StringBuilder();	// hold the lines from inputStream
		readerThreadIsActive = false;
		doneReading = false;
		resultString = "";	
	}

	public void run() {
		InputStreamReader isr = new InputStreamReader(inputStream);
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		readerThreadIsActive = true;
		try {
			// shutDown is checked only after readLine returns, so the loop stops only once the
			// next line or end of stream arrives.
			while ((line = br.readLine()) != null && readerThreadIsActive) {
				lineBuffer.append(line+"\n");	
				try {
					// sleep for 10 miliseconds between iterations
					Thread.sleep(10);				
				} catch (InterruptedException e1) {
				}
			}
			br.close();
			
			String result = lineBuffer.toString();
			if (outputStream != null) {
				outputStream.write(result.getBytes());
			} else {
				// When output goes to a file, resultString stays empty, so stderr sent to a file
				// does not make the exec an error.
				resultString = result;
			}
			doneReading = true;
			awakenWaitingThreads(); 
		} catch (IOException e) {
			throw new IllegalArgumentException("An IOException occured while sending data to the child process");
		}
	}
	
	private void awakenWaitingThreads() {
		// signal event, in case that someone waits for us
		synchronized(threadEvent) {
			threadEvent.signal();
		}
	}
	
	public String getResult(){
		synchronized (threadEvent) {
			return resultString;
		}
	}
	
	public boolean doneReading() {
		synchronized (threadEvent) {
			return doneReading;
		}
	}
	
	public void shutDown() {
		readerThreadIsActive = false;
	}
	
}
