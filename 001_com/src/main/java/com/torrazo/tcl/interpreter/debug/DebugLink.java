package com.torrazo.tcl.interpreter.debug;

import com.torrazo.script.debug.IDebugContext;
import com.torrazo.script.debug.IDebugController;
import com.torrazo.utilities.QuartusPlatform;
import com.torrazo.utilities.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the debugger link.  The window
 * is a separate Java program that implements a GUI-based interface
 * for the debugger.  The DebugLink creates the separate process
 * and runs the reader thread that consumes commands from the window
 * and sends info back. The rest of the code is for managing IDebugContext
 * objects.
 * 
 */
public class DebugLink implements IDebugController
{
	/**
	 * Passed to launch as skipWaitForReader, so false makes launchAndLink wait up to 10 seconds
	 * for the window's "ok" line.
	 */
	private static final boolean SKIP_WAIT_FOR_READER = false;
	
	private final IDebugInterface di;
	private final PrintWriter toWindow;
	private Thread readerThread;
	
	public static void launchAndLink()
	{
		DebugInterface di = DebugInterface.create();
		launch(di, SKIP_WAIT_FOR_READER);
	}

	/**
	 * Launch the child process and return a newly created
	 * linked DebugLink.
	 * @return the new DebugLink instance or null if there's an error
	 */
	static DebugLink launch(IDebugInterface di, boolean skipWaitForReader)
	{
		String javaExe = QuartusPlatform.getJavaExe();
		File command = new File(javaExe);
		String quartusRootDir = QuartusPlatform.getQuartusRootDir();
		File jarName = new File(quartusRootDir, "sopc_builder/model/lib/com.torrazo.script.debugwindow.jar");
		// The window runs in its own JVM; its stdin and stdout carry the text-line protocol of
		// this class, and its error output goes to this program's.
		String[] argv = {command.getPath(), "-jar", jarName.getPath()};
		
		try
		{
			Process process = new ProcessBuilder(argv).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			OutputStream toWindow = process.getOutputStream();
			InputStream fromWindow = process.getInputStream();
			DebugLink link = new DebugLink(di, toWindow, fromWindow);
			// If the wait times out, null is returned, but the reader thread was already started
			// and debugging already enabled by the constructor.
			if (skipWaitForReader || link.waitForReader())
				return link;
			
		}
		catch (Exception e)
		{
			// We don't care if it throws an exception; debugging just won't happen
		}
		return null;
	}
	
	/**
	 * Use to synchronize connecting
	 */
	private boolean readerReady = false;
	private Object readerEvent = new Object();
		

	// Used under "synchronized(this)"
	private int nextId = 1;
	
	/**
	 * The two maps are inverses of each other and change only under synchronized(this).
	 */
	private Map<IDebugContext, String> contextToIds = new HashMap<IDebugContext, String>();
	private Map<String, IDebugContext> idToContext = new HashMap<String, IDebugContext>();

	public DebugLink(IDebugInterface di, OutputStream to, final InputStream from)
	{
		this.di = di;
		// Autoflush, so each println in send reaches the window at once.
		toWindow = new PrintWriter(to, true);
		readerThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runReaderThread(from);
			} 

		}, "TCL Debug");
		// Daemon, so a window that never closes its output does not keep the JVM alive.
		readerThread.setDaemon(true);
		readerThread.start();
		// Debugging stays enabled until the reader loop ends, which then calls enableDebug(null).
		di.enableDebug(this);
	}
	
	public boolean waitForReader()
	{
		synchronized (readerEvent)
		{
			try
			{
				if (readerReady)
					return true;
				// 10 second deadline; the loop recomputes the time left because wait can return
				// early.
				long limit = System.currentTimeMillis() + 10000;
				while (! readerReady)
				{
					long remain = limit - System.currentTimeMillis();
					if (remain <= 0)
						break;
					readerEvent.wait(remain);
				}
				return readerReady;
			}
			catch (InterruptedException e)
			{
			}
			return false;
		}
	}

	protected void runReaderThread(InputStream stream)
	{
		try
		{
			Reader isr = new InputStreamReader(stream, "UTF8");
			BufferedReader reader = new BufferedReader(isr);
			String line;
			boolean ready = false;
			// Lines before the first "ok" are dropped. After that each line is "<action> <id>
			// <text>", e.g. "e 3 puts hi" evaluates "puts hi" in context 3. Lines with fewer than
			// three fields, unknown ids or unknown actions are skipped.
			while ((line = reader.readLine()) != null)
			{
				if (! ready)
				{
					if (line.equals("ok"))
					{
						synchronized (readerEvent)
						{
							ready = true;
							readerReady = true;
							readerEvent.notify();
						}
					}
					continue;
				}
					
				String[] parts = line.split(" ", 3);
				if (parts != null && parts.length >= 3)
				{
					char action = parts[0].charAt(0);
					String id = parts[1];

					IDebugContext context = getDebugContext(id);
					if (context == null)
						continue;
					switch (action)
					{
					// The text must be the name of a DebugAction; other names are ignored.
					case 'a':
						IDebugContext.DebugAction act = Utilities.valueOf(IDebugContext.DebugAction.class, parts[2]);
						if (act != null)
							context.executeAction(act);
						break;
					case 'e':
						context.eval(parts[2]);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Read errors are ignored
		}
		// When the window exits, turn off debugging
		di.enableDebug(null);
	}

	private synchronized IDebugContext getDebugContext(String id)
	{
		return idToContext.get(id);
	}

	@Override
	public void close()
	{
		toWindow.close();
	}
	
	@Override
	/**
	 * Called when a debug context is added.  Create a new ID for the
	 * context and pass that along to the GUI.
	 */
	public synchronized void addDebugContext(IDebugContext context)
	{
		// IDs are decimal strings from 1 upward and are never reused; the window first learns a
		// context from "n <id> <name>".
		String id = Integer.toString(nextId++);
		contextToIds.put(context, id);
		idToContext.put(id, context);
		send(context, 'n', context.getName());
		context.registerLogWriter(new DebugLinkWriter(context));
	}

	@Override
	public synchronized void stateChanged(IDebugContext context, DebugState state)
	{
		// State names go out in lower case.
		send(context, 's', state.name().toLowerCase()); 
	}

	/**
	 * Send one text line to the GUI associated with the specified context
	 * @param context the source of the message
	 * @param cmnd a command identifier
	 * @param arguments the text data to send with the command
	 */
	private synchronized void send(IDebugContext context, char cmnd, String arguments)
	{
		String id = contextToIds.get(context);
		// A context that was never added is sent with the id "null".
		String msg = String.format("%c %s %s", cmnd, id, arguments);
		toWindow.println(msg);
	}

	/**
	 * Sends one "l <id> <line>" message per newline-terminated line and holds text after the last
	 * newline until a later write ends it.
	 */
	public class DebugLinkWriter extends Writer
	{
		private IDebugContext context;
		private StringBuilder partial;

		DebugLinkWriter(IDebugContext context)
		{
			this.context = context;
		}

		@Override
		/* Does nothing - end-of-stream occurs when the debug process exits */
		public void close() throws IOException
		{
		}

		@Override
		/* Nothing to do there */
		public void flush() throws IOException
		{
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException
		{
			// Joining the held text with the new chars in a fresh array lets the scan below start
			// at offset 0.
			if (partial != null)
			{
				partial.append(cbuf, off, len);
				off = 0;
				len = partial.length();
				cbuf = new char[len];
				partial.getChars(0, len, cbuf, 0);
				partial = null;
			}
			int end = off + len;
			for ( ; off < end; ++off)
			{
				int i;
				for (i = off; i < end && cbuf[i] != '\n'; ++i)
					;
				if (i >= end)
				{
					// keep the unterminated line until the rest arrives
					partial = new StringBuilder();
					partial.append(cbuf, off, end - off);
					return;
				}
				String log = new String(cbuf, off, i - off);
				send(context, 'l', log);
				// off lands on the newline and the loop's ++off steps past it; e.g. writing "a\nb"
				// sends "a" and holds "b".
				off = i;
			}
		}
	}

}
