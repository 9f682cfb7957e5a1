/*
 * Stand-in for the debug window host program that DebugLink starts with "java -jar". A plain
 * Swing window speaking the link's line protocol: it prints "ok" on stdout at start, shows every
 * line read from stdin ("n <id> <name>", "s <id> <state>", "l <id> <text>"), and sends
 * "a <id> RUN", "a <id> STEP" and "e <id> <script>" for the chosen context on stdout.
 */
package com.torrazo.script.debugwindow;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DebugWindow
{
    /**
     * A context announced by an "n" line, listed with its last state.
     */
    private static class Context
    {
        final String id;
        final String name;
        String state = "running";

        Context(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString()
        {
            return id + " " + name + " (" + state + ")";
        }
    }

    private final PrintStream toLink;
    private final Map<String, Context> byId = new HashMap<String, Context>();
    private final DefaultComboBoxModel<Context> contexts = new DefaultComboBoxModel<Context>();
    private final JComboBox<Context> chooser = new JComboBox<Context>(contexts);
    private final JTextArea lines = new JTextArea(25, 90);
    private final JTextField script = new JTextField(40);

    public static void main(String[] args) throws IOException
    {
        PrintStream toLink = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        DebugWindow window = new DebugWindow(toLink);
        SwingUtilities.invokeLater(window::show);
        toLink.println("ok");
        BufferedReader fromLink = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = fromLink.readLine()) != null) {
            String received = line;
            SwingUtilities.invokeLater(() -> window.receive(received));
        }
        // The debugged program has ended.
        System.exit(0);
    }

    DebugWindow(PrintStream toLink)
    {
        this.toLink = toLink;
    }

    private void show()
    {
        JFrame frame = new JFrame("Tcl debug window (stand-in)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        lines.setEditable(false);
        chooser.setPrototypeDisplayValue(new Context("99", "a context name (stopped)"));
        JButton run = new JButton("Run");
        run.addActionListener(e -> send("a", "RUN"));
        JButton step = new JButton("Step");
        step.addActionListener(e -> send("a", "STEP"));
        JButton eval = new JButton("Eval");
        eval.addActionListener(e -> send("e", script.getText()));
        script.addActionListener(e -> send("e", script.getText()));
        JPanel controls = new JPanel();
        controls.add(new JLabel("Context"));
        controls.add(chooser);
        controls.add(run);
        controls.add(step);
        controls.add(script);
        controls.add(eval);
        frame.add(controls, BorderLayout.NORTH);
        frame.add(new JScrollPane(lines), BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Shows the line, and keeps the context list and states up to date. A context that stops is
     * chosen, so RUN, STEP and eval go to it.
     */
    private void receive(String line)
    {
        lines.append(line + "\n");
        String[] parts = line.split(" ", 3);
        if (parts.length < 3) {
            return;
        }
        Context context = byId.get(parts[1]);
        if (parts[0].equals("n")) {
            context = new Context(parts[1], parts[2]);
            byId.put(context.id, context);
            contexts.addElement(context);
        } else if (parts[0].equals("s") && context != null) {
            context.state = parts[2];
            if (context.state.equals("stopped")) {
                contexts.setSelectedItem(context);
            }
            chooser.repaint();
        }
    }

    private void send(String kind, String text)
    {
        Context context = (Context) chooser.getSelectedItem();
        if (context == null || text.isEmpty()) {
            return;
        }
        String line = kind + " " + context.id + " " + text;
        lines.append("> " + line + "\n");
        toLink.println(line);
    }
}
