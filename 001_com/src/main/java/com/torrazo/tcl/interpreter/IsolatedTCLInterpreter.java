/*
 * Runs the parent interpreter's calls on one daemon thread shared by all instances, while the
 * calling thread blocks and meanwhile runs any work handed back to it. executeInIsolationCell
 * submits a call to the executor, or, when the call is nested inside a command callback, stacks it
 * on the isolation thread's continuation. dispatchProc, running on the isolation thread, stacks
 * the command onto the outer caller's continuation and then waits on tclContinuation. Each
 * StackedContinuation pairs a semaphore with a task queue, so a waiting thread wakes either to run
 * a stacked task or to find its own task done.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.tcl.interpreter.exec.TclExecProcessBuilder;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltLibraryLoader;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;
import com.torrazo.version.AlteraVersion;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Native Tcl interpreter whose calls are all executed on a single isolation thread.
 * <p>
 * Calls from Tcl back into Java are handed back to the calling thread, and nested
 * calls from Java into Tcl are handed to the isolation thread again.
 */
public class IsolatedTCLInterpreter extends NativeTCLInterpreter {

    /**
     * Loaded once from a class resource; setupInterpreter replaces its ${{bypass_jacl}}
     * placeholder per instance.
     */
    private final static String safeTclScript;
    private static String quartusInfoScript = "";
    private final boolean loadTclExtensions;

    /**
     * Continuation of the single isolation thread; it is static because that thread is shared by
     * every instance.
     */
    private static final StackedContinuation tclContinuation = new StackedContinuation();

    /**
     * Continuation of the thread that called into the isolation thread.
     */
    private static StackedContinuation tclCaller;
    /**
     * Continuation of each calling thread.
     */
    private static final ThreadLocal<StackedContinuation> callerContinuations =
            new ThreadLocal<StackedContinuation>() {
                @Override
                protected StackedContinuation initialValue() {
                    // Each thread lazily gets its own continuation, so callers on different
                    // threads never wait on each other's semaphore.
                    return new StackedContinuation();
                }
            };

    /**
     * With one thread, calls from all instances run one at a time. The daemon flag keeps this
     * thread from holding the JVM open.
     */
    static private ExecutorService interpretersCell =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                                                  @Override
                                                  public Thread newThread(Runnable r) {
                                                      Thread execThread =
                                                              new Thread(r, "Tcl Isolation Thread");
                                                      execThread.setDaemon(true);
                                                      return execThread;
                                                  }
                                              });

    static {

        safeTclScript = AltFile.readResource(IsolatedTCLInterpreter.class, "safe_native_interp.tcl");
        // Built at class initialisation even if no instance ever loads extensions.
        quartusInfoScript = setupQuartusInfoScript();
    }

    /**
     * Constructor which does not load the Tcl environment extensions.
     */
    public IsolatedTCLInterpreter() {
        this(false, false);
    }

    /**
     * Constructor where the isolated Tcl interpreter may load the environment extensions.
     *
     */
    public IsolatedTCLInterpreter(boolean loadTclExtensions) {
        this(loadTclExtensions, false);
    }
    /**
     * Full constructor, where the isolated Tcl interpreter may load the environment
     * extensions and may bypass the Jacl backing.
     */
    public IsolatedTCLInterpreter(boolean loadTclExtensions, boolean bypassJaclBacking) {

        super(true, bypassJaclBacking);

        this.loadTclExtensions = loadTclExtensions;
        // addCommandProfile is overridden below, so each command is registered through the
        // isolation thread.
        registerSafeTclCommands();
    }

    class SafeCommands {
        /**
         * Lets Tcl scripts run a process from the Java side; both the directory and the argument
         * list are required.
         */
        @ReflectiveTclInterpreter.TclCommand(name = "qsys::java_side_exec", argNames = {"dir", "args"}, requiredArgs = 2)
        public String javaSideExec(String dir, List<String> args) {
            return doSafeExec(dir, args);
        }
    }

    private void registerSafeTclCommands() {
        SafeCommands safeCommands = new SafeCommands();
        List<ISimpleTclCommand> cmds = ReflectiveTclInterpreter.createCommandsFromObject(null, safeCommands);
        for (ISimpleTclCommand cmd : cmds) {
            addCommandProfile(cmd);
        }
    }

    /**
     * Run r on the isolation thread and wait for it, running any tasks
     * handed back to the calling thread meanwhile.
     *
     * @param r
     */
    private void executeInIsolationCell(Runnable r) {

        StackedContinuation callerContinuation = callerContinuations.get();
        // True while a task this thread prepared is still running on the isolation thread, which
        // means this call comes from inside a command callback handed back to this thread.
        boolean alreadyActive = callerContinuation.isActive();

        if (!alreadyActive) {
            final Runnable rr = r;

            r = new Runnable() {

                @Override
                public void run() {
                    // Set on the isolation thread so dispatchProc knows whose continuation
                    // receives commands. Nested calls skip this wrapper, so the value stays the
                    // outer caller's until the outer call ends.
                    tclCaller = callerContinuation;

                    try {
                        rr.run();
                    } finally {
                        tclCaller = null;
                    }
                }
            };
        }

        // The task is bound to the caller's continuation, so its completion releases this thread's
        // semaphore.
        StackedTask task = callerContinuation.prepareRunnable(r);

        if (alreadyActive) {
            // nested call: the isolation thread is waiting on its continuation
            tclContinuation.stackTask(task);
        } else {
            interpretersCell.execute(task);
        }
        // Blocks, running any commands handed back meanwhile; an exception from the task comes
        // back wrapped in a RuntimeException.
        callerContinuation.waitForCompletionOrMoreTask(task);

    }

    @Override
    public void evalScript(final String scriptContents) {

        executeInIsolationCell(
                new Runnable() {
                    @Override
                    public void run() {
                        IsolatedTCLInterpreter.super.evalScript(scriptContents);
                    }
                });
    }

    @Override
    public boolean setListVariable(final String varName, final List<String> varValues) {

        executeInIsolationCell(
                new Runnable() {
                    @Override
                    public void run() {
                        IsolatedTCLInterpreter.super.setListVariable(varName, varValues);
                    }
                });
        // The parent's boolean result stays on the isolation thread, and this method reports true.
        return true;
    }

    @Override
    public boolean setScalarVariable(final String varName, final String varValue) {

        executeInIsolationCell(
                new Runnable() {
                    @Override
                    public void run() {
                        IsolatedTCLInterpreter.super.setScalarVariable(varName, varValue);
                    }
                });
        return true;
    }

    @Override
    public void addCommandProfile(final ISimpleTclCommand commandProfile) {

        executeInIsolationCell(
                new Runnable() {
                    @Override
                    public void run() {
                        IsolatedTCLInterpreter.super.addCommandProfile(commandProfile);
                    }
                });
    }

    @Override
    public void setLogger(final ITclLogger logger, final int level) {

        executeInIsolationCell(
                new Runnable() {
                    @Override
                    public void run() {
                        IsolatedTCLInterpreter.super.setLogger(logger, level);
                    }
                });
    }

    @Override
    public void dispose() {
        try {
            // dispose and finalize share one path, and any Throwable from it is dropped here.
            finalize();
        } catch (Throwable t) {
        }

    }

    /**
     * Disposes the native interpreter on the isolation thread.
     */
    protected void finalize() throws Throwable {

        // The pointer is fetched on the calling thread, but the native dispose runs on the
        // isolation thread, where failures are only printed.
        final NativeTclWrapper interpPointer = getInterpreterPointer();
        executeInIsolationCell(
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            interpPointer.dispose();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected String dispatchProc(final ISimpleTclCommand cmnd, final String[] args) throws Exception {

        // Carries the result and the exception from the caller thread back to the isolation
        // thread.
        final AtomicReference<String> r = new AtomicReference<String>();
        final AtomicReference<Exception> e = new AtomicReference<Exception>();
        // Binding the task to tclContinuation makes its completion wake the isolation thread's
        // wait below.
        StackedTask task = tclContinuation.prepareRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    r.set(SimpleTclCommandHelper.executeCommand(cmnd, args, IsolatedTCLInterpreter.this));
                } catch (Exception ee) {
                    e.set(ee);
                }
            }
        });
        // Precondition: an outer executeInIsolationCell call is in progress; otherwise tclCaller
        // is null.
        StackedContinuation callerContinuation = tclCaller;
        // hand the command to the calling thread
        callerContinuation.stackTask(task);
        // While waiting, the isolation thread runs any nested Java-to-Tcl calls the command stacks
        // on tclContinuation.
        tclContinuation.waitForCompletionOrMoreTask(task);
        if (e.get() != null) {
            // A command failure is rethrown on the isolation thread, back into the parent's Tcl
            // dispatch.
            throw e.get();
        }
        return r.get();
    }

    @Override
    protected void dispatchProc(final StringBuilder command) {

        StackedTask task = tclContinuation.prepareRunnable(new Runnable() {
            @Override
            public void run() {
                // Same hand-off as the other overload: the parent's dispatchProc runs on the outer
                // caller's thread.
                IsolatedTCLInterpreter.super.dispatchProc(command);
            }
        });
        StackedContinuation callerContinuation = tclCaller;
        // hand the command to the calling thread
        callerContinuation.stackTask(task);
        tclContinuation.waitForCompletionOrMoreTask(task);

    }

    @Override
    protected void setupInterpreter() {

        String qrd = AltSystem.getenv("QUARTUS_ROOTDIR");
        // Normalises slashes in the root directory taken from the environment before it is joined
        // into Tcl paths.
        qrd = AltFile.goodSlash(qrd);
        // Adds the packages directory to ::auto_path only if it is absent, so repeated setup adds
        // no duplicates.
        final String tclExtraPackagesSetupScript = "set Dir [file join " +
                SimpleTclCommandHelper.convertObjectToTclString(Collections.singletonList(qrd + "/common/tcl/packages/tcllib-1.11")) + " ];" +
                "if {[lsearch -exact $::auto_path $Dir] < 0} {;" +
                "lappend ::auto_path $Dir;" +
                "};";

        getInterpreterPointer().eval(tclExtraPackagesSetupScript);

        String script = "";
        if ( loadTclExtensions) {

            // Install IPTCL files
            script += quartusInfoScript;
            String iptclSourceScript = "";
            // Only existing files ending in ".tcl" are sourced. Each path is quoted through
            // convertObjectToTclString before it goes into the script.
            String[] dirList = AltFile.readDirectory(qrd + "/common/iptcl/internal/init/");
            for ( String entry : dirList) {
                if ( AltFile.isExistingFile(entry) && AltFile.getName(entry).endsWith(".tcl")) {
                    iptclSourceScript += "source " + SimpleTclCommandHelper.convertObjectToTclString(Collections.singletonList(entry)) + ";";
                }
            }
            script += iptclSourceScript;
        }

        // The placeholder becomes "true" or "false" from isBypassJacl.
        script += safeTclScript.replaceAll("\\$\\{\\{bypass_jacl\\}\\}", Boolean.toString(isBypassJacl()));

        getInterpreterPointer().eval(script);

        // A failed setup does not throw; the interpreter result is recorded through addError.
        if (!isSuccess()) {
            addError(getResult());
        }
    }

    /**
     * Builds a script that fills the quartus array with the bin path and version.
     */
    protected static String setupQuartusInfoScript() {

        String tclQuartusInfo = "array set quartus [list]\n";
        String quartusBinPath = AltLibraryLoader.getQuartusBinDir().getAbsolutePath();
        // The bin path is made canonical and given a trailing slash before being stored in the
        // array.
        quartusBinPath = AltFile.ensureTrailingSlash(AltFile.getCanonicalPath(quartusBinPath));

        tclQuartusInfo += "set quartus(binpath) \"" + quartusBinPath + "\"\n";

        String quartusVersionString = AlteraVersion.getAlteraVersion();
        tclQuartusInfo += "set quartus(version) \"" + quartusVersionString + "\"\n";
        return tclQuartusInfo;
    }

    private String doSafeExec(String dir, List<String> execArgs) {

        final String execPwd;
        // A blank directory argument means the process runs in the current working directory.
        if (AltString.isNotBlank(dir)) {
            execPwd = dir;
        } else {
            execPwd = AltFile.getCwd();
        }

        TclExecProcessBuilder tclExecLauncher = new TclExecProcessBuilder();
        int tclCode = tclExecLauncher.evalTclExec(execPwd, execArgs);

        if (tclCode == TclExecProcessBuilder.TCL_OK) {
            return tclExecLauncher.getStdoutOutput();
        }

        // The parts are joined as stdout, error info, then stderr, with a newline only after a
        // non-blank part. For example, stdout "a", empty error info and stderr "e" give "a\ne".
        String errorMessage = tclExecLauncher.getStdoutOutput();
        String delimiter = AltString.isBlank(errorMessage) ? "" : "\n";

        errorMessage += delimiter + tclExecLauncher.getTclErrorInfo();
        delimiter = AltString.isBlank(tclExecLauncher.getTclErrorInfo()) ? "" : "\n";

        errorMessage += delimiter + tclExecLauncher.getStderrOutput();

        // The combined text reaches the command's caller as a RuntimeException.
        throw new RuntimeException(errorMessage);
    }

    /**
     * A task of a continuation; records its completion and any exception thrown.
     */
    static class StackedTask implements Runnable {

        private final StackedContinuation sc;
        private final Runnable r;
        /**
         * Volatile because the waiting thread reads it while the task runs on another thread.
         */
        private volatile boolean done;
        private Throwable exception;

        StackedTask(StackedContinuation sc, Runnable r) {
            this.sc = sc;
            this.r = r;
        }

        public Throwable getException() {
            return exception;
        }

        public void run() {
            // The counter belongs to the continuation, not to the running thread, so isActive
            // reports true for the preparing thread even while the task runs on the isolation
            // thread.
            sc.active.incrementAndGet();
            try {
                r.run();
            } catch (Throwable t) {
                // The throwable is kept for the waiter to rethrow; the finally block still runs
                // after this return.
                exception = t;
                return;
            } finally {
                sc.active.decrementAndGet();
                // done is set before the permit is released, so the waiter that acquires it sees
                // the completion.
                done = true;
                sc.lock.release();
            }
        }

        public boolean isDone() {
            return done;
        }
    }

    /**
     * A thread waiting for a task, which meanwhile runs the tasks stacked onto it.
     */
    private static class StackedContinuation {
        private final AtomicInteger active = new AtomicInteger();
        private final Queue<StackedTask> tasks = new LinkedBlockingQueue<StackedTask>();
        /**
         * Holds one permit per stacked task plus one per finished task bound to this continuation.
         */
        private final Semaphore lock = new Semaphore(0);

        public StackedTask prepareRunnable(Runnable r) {
            return new StackedTask(this, r);
        }

        void stackTask(StackedTask r) {
            tasks.add(r);
            lock.release();
        }

        boolean isActive() {
            return active.get() > 0;
        }

        /**
         * Each permit means either a queued task to run or a finished task. If a different task
         * finished, the loop simply continues. For one stacked task followed by completion, the
         * loop runs twice.
         */
        public void waitForCompletionOrMoreTask(StackedTask st) {
            for (; ; ) {
                try {
                    lock.acquire();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns without waiting for the task to
                    // finish.
                    Thread.currentThread().interrupt();
                    return;
                }
                StackedTask task = tasks.poll();
                if (task != null) {
                    task.run();
                } else if (st.isDone()) {
                    Throwable t = st.exception;
                    if (t != null) {
                        throw new RuntimeException(t.toString(), t);
                    } else {
                        return;
                    }
                }
            }
        }
    }


}
