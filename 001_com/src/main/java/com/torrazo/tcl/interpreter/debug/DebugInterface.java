/*
 * Shared registry of debug contexts by name, plus the current controller. create returns a single
 * static instance, and every method synchronizes on it. Setting a controller announces all
 * existing contexts to it, and setting null resumes any stopped ones. findContext also announces
 * contexts it creates while a controller is set.
 */
package com.torrazo.tcl.interpreter.debug;

import com.torrazo.script.debug.IDebugController;

import java.util.HashMap;
import java.util.Map;

public class DebugInterface implements IDebugInterface {
    /**
     * createForTest replaces this instance, so later create calls return the replacement.
     */
    private static DebugInterface dbif = new DebugInterface();

    public static DebugInterface create() {
        return dbif;
    }

    // for unit tests...
    static DebugInterface createForTest() {
        dbif = new DebugInterface();
        return dbif;
    }

    private Map<String, DebugContext> contexts;
    private IDebugController controller;

    private DebugInterface() {
        contexts = new HashMap<String, DebugContext>();
    }

    @Override
    public synchronized void enableDebug(IDebugController newController) {
        // A null controller disables debugging, and each context then resumes if stopped.
        controller = newController;
        for (DebugContext context : contexts.values()) {
            if (newController != null) {
                newController.addDebugContext(context);
            } else {
                context.controllerRemoved();
            }
        }
    }

    synchronized IDebugController getController() {
        return controller;
    }

    /**
     * A null name gives null; with create false this only looks up the name and never adds one.
     */
    synchronized public DebugContext findContext(String contextName, boolean create) {
        if (contextName == null) {
            return null;
        }
        DebugContext context = contexts.get(contextName);
        if (context == null && create) {
            context = new DebugContext(this, contextName);
            contexts.put(contextName, context);
            if (controller != null) {
                controller.addDebugContext(context);
            }
        }
        return context;
    }
}
