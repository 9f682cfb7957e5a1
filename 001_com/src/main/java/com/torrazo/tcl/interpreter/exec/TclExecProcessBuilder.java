package com.torrazo.tcl.interpreter.exec;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Simulates the functionality of the exec command from TCL using a ProcessBuilder.
 * 
 * The stdout and stderr of the child process are read by two threads, so that
 * the child process is not blocked. A value given with << is written to the
 * child's standard input by a third thread.
 * 
 * NOTES: shell special characters are not properly handled by this class!
 */
public class TclExecProcessBuilder {
	
	// from TCL
	public static final int TCL_OK = 0;	
	public static final int TCL_ERROR = 1;
	
	// local variables
	private Process process = null;
	/**
	 * Stays TCL_OK when the process never starts.
	 */
	private int exitCode = TCL_OK;
	private final TclExecThreadEvent stdoutReaderThreadDoneEvent;
	private final TclExecThreadEvent stderrReaderThreadDoneEvent;
	private TclExecStreamReader processStdoutReaderThread;
	private TclExecStreamReader processStderrReaderThread;

	private int errorCode = TCL_OK;
	private String errorInfo = "";
	/**
	 * Set by evalTclExec and never reset, so they carry over if the instance runs again.
	 */
	private boolean ignoreStderr = false;
	private boolean keepTrailingNewline = false;
	
	
	public TclExecProcessBuilder() {
		stdoutReaderThreadDoneEvent = new TclExecThreadEvent();
		stderrReaderThreadDoneEvent = new TclExecThreadEvent();
		processStdoutReaderThread = null;
		processStderrReaderThread = null;
	}
	
	public int evalTclExec(String workingDir, List<String> args) {
		// indexes used for processing the $args list
		int startIndex = 0;

		// all redirection are disabled by default
		String stdoutRedirectionFile = "";
		String stderrRedirectionFile = "";
		String stdinRedirectionValue = null;
		boolean appendToStdoutRedirectionFile = false;
		boolean appendToStderrRedirectionFile = false;
		
		// use the ProcessBuilder Java class to construct the $args for the process that will be executed
		ProcessBuilder pb = new ProcessBuilder();
		

		//----------------------------
		// Process the switches
		//----------------------------
		boolean switchZoneOpen = true;
		int nonSwitchArgCount = 0;
		List<String> nonSwitchArgs = new ArrayList<String>();
		// Switches count only before the first non-switch word or "--"; e.g. {-keepnewline ls -l}
		// keeps "-l" for the program. Any other leading "-" word fails.
		for (String arg : args) {			
			if (switchZoneOpen) {
				if (arg.equals("-ignorestderr")) {
					ignoreStderr = true;
					continue;
				} else if (arg.equals("-keepnewline")) {
					keepTrailingNewline = true;
					continue;
				} else if (arg.equals("--")) {
					switchZoneOpen = false;
					continue;
				} else if (arg.startsWith("-")) {
					errorCode = TCL_ERROR;
					errorInfo =  "Invalid switch " + arg;
					return errorCode;
				}
			}
			// being here the switch zone is over
			switchZoneOpen = false;
			
			// the first argument is the executable; use the local path separators
			if (nonSwitchArgCount==0) {
				// Only the executable gets local path separators; later words pass as given.
				arg = AltFile.localSlash(arg);
			}
			nonSwitchArgs.add(arg);
			nonSwitchArgCount++;
		}
		
		//--------------------
		// Process the files 
		//--------------------
		// endIndex indicates the last argument remaining in the nonSwitchArgs list
		int endIndex = nonSwitchArgs.size() - 1;
		boolean haveSeenStdoutRedirectionFlag = false;
		boolean haveSeenStderrRedirectionFlag = false;
		boolean haveSeenStdinRedirectionFlag = false;
		
		List<String> execArgs = new ArrayList<String>();
		
		// start from the first argument and move up to the end 
		for (int index = startIndex; index <= endIndex; index++) {
			// get the value of the current argument
			String arg = nonSwitchArgs.get(index);

			// Must be last; it merges stderr into stdout, so the stderr reader sees no text and
			// stderr output cannot cause TCL_ERROR.
			if (arg.equals("2>@1")) {
				// this command should be the last argument
				if(index == endIndex) {
					// set a flag to add stderr to the stdout reader
					haveSeenStderrRedirectionFlag = true;
					// quit the loop
					pb.redirectErrorStream(true);
					break;
				} else {
					// TCL behaves differently here but this's the best way to raise an error!
					errorCode = TCL_ERROR;
					errorInfo = "2>@1 can only be the last argument";
					return errorCode;
				}
			}
			// should be the stdout redirection to file
			if (arg.equals(">>") || arg.equals(">")) {
				// if there is at least one more arg after
				if (nonSwitchArgs.size() > 1 && index < nonSwitchArgs.size()-1) {
					// the redirected file is the next argument
					index++;
					if (!haveSeenStdoutRedirectionFlag) {
						stdoutRedirectionFile = nonSwitchArgs.get(index);
						appendToStdoutRedirectionFile = arg.equals(">>");
						haveSeenStdoutRedirectionFlag = true;
					} else {
						errorCode = TCL_ERROR;
						errorInfo = "Only one standard output redirection is supported";
						return errorCode;
					}
				}
				// A ">" or ">>" with no following word is ignored.
				continue;
			}
			// should be the stderr redirection to file
			if (arg.equals("2>") || arg.equals("2>>")) {
				// if there is at least one more arg after and no stderr redirection yet
				if (nonSwitchArgs.size() > 1 && index < nonSwitchArgs.size()-1 && !haveSeenStderrRedirectionFlag) {
					// the redirected file is the next argument
					index++;
					stderrRedirectionFile = nonSwitchArgs.get(index);
					appendToStderrRedirectionFile = arg.equals("2>>");
					haveSeenStderrRedirectionFlag = true;
				}
				// A second stderr redirection is not an error: the operator is dropped and its
				// file name becomes a plain program argument.
				continue;
			}
			// should be the input value for the stdin
			if (arg.startsWith("<<")) {
				// this command could be the last argument and followed by the stdin value 
				String value;
				if (arg.equals("<<")) {
					if(index < nonSwitchArgs.size()-1 ) {
						index++;
						value = nonSwitchArgs.get(index);
					} else {
						// TCL behaves differently here but this's the best way to raise an error!
						errorCode = TCL_ERROR;
						errorInfo = "<< can not be the last argument";
						return errorCode;
					}
				} else {
					// The value may be joined to the operator, e.g. "<<abc" feeds "abc".
					value = arg.substring(2);
				}
				if (!haveSeenStdinRedirectionFlag) {
					stdinRedirectionValue = value;
					haveSeenStdinRedirectionFlag = true;
				} else {
					errorCode = TCL_ERROR;
					errorInfo = "Only one standard input redirection is supported";
					return errorCode;
				}
				continue;
			}
			// unsupported operators
			if (arg.startsWith("<") || arg.startsWith("|")) {
				errorCode = TCL_ERROR;
				String op = arg.substring(0,1);
				if (arg.startsWith("<@")) {
					op = "<@";
				} else if (arg.startsWith("|&")) {
					op = "|&";
				}
				errorInfo = op + " operator not supported";
				return errorCode;
			}
			// reaching here means that there is no operators
			execArgs.add(arg);
		}
		
		if (execArgs.isEmpty()) {
			errorCode = TCL_ERROR;
			errorInfo = "didn't specify command to execute";
			return errorCode;
		}

		//--------------------------------------
		// Now the processBuilder is configured
		//--------------------------------------
		pb.command(execArgs);
		// A null directory means the current one.
		pb.directory(new File(workingDir != null ? workingDir : "."));
		
		//--------------------
		// Run the process
		//--------------------
		try {
			process = pb.start();
			// start reading the output of the process
			if(process != null) {
				// start the threads that will read from the output and input of the process
				// if we don't do this other processes that wait to read these streams will be blocked
				// first, the stdout reader thread
				InputStream processStdout = process.getInputStream();
				OutputStream stdoutStream = null;
				// A blank name means no file; the reader then keeps the text for getResult. A relative
				// name is taken from the working directory.
				if(AltString.isNotBlank(stdoutRedirectionFile)) {
					stdoutStream = new FileOutputStream(pb.directory().toPath().resolve(stdoutRedirectionFile).toFile(), appendToStdoutRedirectionFile);
				}
				processStdoutReaderThread = new TclExecStreamReader(processStdout, stdoutStream, stdoutReaderThreadDoneEvent);
				
				// then the stderr
				InputStream processStderr = process.getErrorStream();
				OutputStream stderrStream = null;
				if(AltString.isNotBlank(stderrRedirectionFile)) {
					stderrStream = new FileOutputStream(pb.directory().toPath().resolve(stderrRedirectionFile).toFile(), appendToStderrRedirectionFile);
				}
				processStderrReaderThread = new TclExecStreamReader(processStderr, stderrStream, stderrReaderThreadDoneEvent);
				
				// start reading stdout and stderr
				processStdoutReaderThread.start();
				processStderrReaderThread.start();
				
				// use a thread to write to the stdin of the process
				Thread stdinWriterThread = null;
				if (stdinRedirectionValue != null && 
					process.getOutputStream() != null) {
					final String stdinValue = stdinRedirectionValue;
					stdinWriterThread = new Thread() {
						public void run() {
							// get the right stream to write at the stdin
							OutputStream processStdin = process.getOutputStream();
							// write to the process's stdin the specified arg
							try {
								// Uses the platform default charset; closing afterwards gives the
								// child end of input.
								processStdin.write(stdinValue.getBytes());
							} catch (IOException e) {
							} finally {
								try {
									// be sure the stream is closed
									processStdin.close();
								} catch (IOException e1) {
					
								}
							}
						}
					};
					stdinWriterThread.start();
				} else {
					// With no input given, the child reads end of input at once.
					process.getOutputStream().close();
				}
				
				// Wait for exit, then join the readers so all output is collected before it is
				// used.
				process.waitFor();
				exitCode = process.exitValue();
				
				processStdoutReaderThread.join();
				processStderrReaderThread.join();
				
				if (stdinWriterThread != null) {
					  stdinWriterThread.interrupt();
				}
				
				// set the TCL error code and info to ok
				errorCode = TCL_OK;
				errorInfo = "";
				
				if (stdoutStream != null) {
					stdoutStream.flush();
					stdoutStream.close();
				}
				
				if (stderrStream != null) {
					stderrStream.flush();
					stderrStream.close();
				}
				
				// if there was any text on stderr 
				// set the errorCode to error unless stderr is ignored
				String stderrOutput = processStderrReaderThread.getResult();
				if(AltString.isNotBlank(stderrOutput)) {
					errorCode = ignoreStderr ? TCL_OK : TCL_ERROR;
					errorInfo = "";
				}
				
				processStdoutReaderThread.shutDown() ;
				processStderrReaderThread.shutDown();

				try {
						// close the process streams
				        if (process != null) {
				        	process.getOutputStream().close();
				        	process.getInputStream().close();
				        	process.getErrorStream().close();
				        }
				} catch (IOException e) {
					System.out.println("Error when closing the child process input, output, or error streams");
				    System.out.println(e);
				}
			}
		} catch (IOException e) {
			errorCode = TCL_ERROR;
			errorInfo = "Error starting the process (" + args + "): " + e.getMessage();
		} catch (InterruptedException ie) {
			errorCode = TCL_ERROR;
			errorInfo = ie.toString();
		} finally {
			// Clears the interrupted flag of the calling thread, and ends the process, also one
			// left running by a failure.
			Thread.interrupted();
			if (process != null) {
				process.destroy();
			}
		}
		
		return errorCode;
	}
	public int getExitCode() {
		return exitCode;
	}
	
	public String getStderrOutput() {
		String result = "";
		// With -ignorestderr this always returns "".
		if (!ignoreStderr){
			if (processStderrReaderThread != null) {
				result = processStderrReaderThread.getResult();
			}
			if (!keepTrailingNewline) {
				// Removes only one newline; e.g. "a\n\n" becomes "a\n".
				if (result.endsWith("\n")) {
					result = result.substring(0, result.length()-1);
				}
			}
		}
		return result;
	}
	
	public String getStdoutOutput() {
		String result = "";
		if (processStdoutReaderThread != null)
			result = processStdoutReaderThread.getResult();
		if (!keepTrailingNewline) {
			if (result.endsWith("\n"))
				result = result.substring(0, result.length()-1);
		}
		return result;
	}
	
	public int getTclErrorCode() {
		return errorCode;
	}
	
	public String getTclErrorInfo() {
		return errorInfo;
	}
	
	private static boolean isWindows() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName.startsWith("windows");
	}
}
