package com.torrazo.ui.components.console;

import java.awt.Color;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * Document of a JConsole: output, then the prompt, then the input the user types. Only the input
 * can be edited, and only while no command runs. Output written while the prompt shows goes above
 * the prompt line. Changes are made on the event dispatch thread.
 */
public class ConsoleDocument extends DefaultStyledDocument {
    public static final String STDOUT_STYLE = "stdout";
    public static final String STDERR_STYLE = "stderr";
    public static final String STDIN_STYLE = "stdin";

    private final RegexpContext context;
    private String prompt = "";
    /** Where the prompt starts, or -1 while a command runs. */
    private int promptStart = 0;
    /** Where the input starts: the text before it is read-only. */
    private int inputStart = 0;
    /** Whether the newline before the prompt only ends a line that streamed output continues. */
    private boolean lineOpen;

    public ConsoleDocument(RegexpContext context) {
        super(context);
        this.context = context;
        Style base = context.getDefaultStyle();
        context.addStyle(STDIN_STYLE, base);
        context.addStyle(STDOUT_STYLE, base);
        StyleConstants.setForeground(context.addStyle(STDERR_STYLE, base), Color.RED);
    }

    /**
     * Sets the prompt, replacing the one shown.
     */
    public void setPrompt(String prompt) {
        this.prompt = prompt;
        if (promptStart >= 0) {
            try {
                super.remove(promptStart, inputStart - promptStart);
                super.insertString(promptStart, prompt, context.getDefaultStyle());
                inputStart = promptStart + prompt.length();
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A stream whose text, read in the platform's charset, is appended to the document in the
     * named style. It may be written from any thread.
     */
    public OutputStream createOutputStream(final String styleName) {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                final String text = new String(b, off, len, Charset.defaultCharset());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        print(text, styleName, true);
                    }
                });
            }
        };
    }

    /**
     * Appends the text, above the prompt line while the prompt shows, on a line of its own.
     */
    void print(String text, String styleName) {
        print(text, styleName, false);
    }

    /**
     * Appends the text, above the prompt line while the prompt shows. There a newline keeps the
     * prompt on its own line; streamed text continues a line that streamed text left open.
     */
    private void print(String text, String styleName, boolean streamed) {
        try {
            if (promptStart < 0) {
                super.insertString(getLength(), text, context.getStyle(styleName));
                return;
            }
            if (lineOpen && streamed) {
                promptStart--;
                inputStart--;
                super.remove(promptStart, 1);
            }
            lineOpen = streamed && !text.endsWith("\n");
            if (!text.endsWith("\n")) {
                text += "\n";
            }
            super.insertString(promptStart, text, context.getStyle(styleName));
            promptStart += text.length();
            inputStart += text.length();
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    String getInput() {
        try {
            return getText(inputStart, getLength() - inputStart);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the input line and makes the document read-only until showPrompt.
     *
     * @return the command typed
     */
    String acceptInput() throws BadLocationException {
        String input = getInput();
        super.insertString(getLength(), "\n", context.getStyle(STDIN_STYLE));
        promptStart = -1;
        inputStart = getLength();
        return input;
    }

    /**
     * Shows the prompt on a new line, after the output of the last command.
     */
    void showPrompt() throws BadLocationException {
        if (getLength() > 0 && !getText(getLength() - 1, 1).equals("\n")) {
            super.insertString(getLength(), "\n", context.getDefaultStyle());
        }
        promptStart = getLength();
        lineOpen = false;
        super.insertString(promptStart, prompt, context.getDefaultStyle());
        inputStart = getLength();
    }

    /**
     * Edits from the text component: only the input is editable, and typed text is highlighted.
     */
    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (promptStart < 0 || offs < inputStart) {
            return;
        }
        super.insertString(offs, str, context.getStyle(STDIN_STYLE));
        highlightInput();
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
        int start = Math.max(offs, inputStart);
        if (promptStart < 0 || offs + len <= start) {
            return;
        }
        super.remove(start, offs + len - start);
        highlightInput();
    }

    /**
     * Colours the input with the pattern set for the stdin style, if any.
     */
    private void highlightInput() {
        Pattern pattern = context.getPattern(STDIN_STYLE);
        if (pattern == null) {
            return;
        }
        List<String> styleNames = context.getStyleNames(pattern);
        String input = getInput();
        setCharacterAttributes(inputStart, input.length(), context.getStyle(styleNames.get(0)), true);
        Matcher m = pattern.matcher(input);
        while (m.find()) {
            for (int g = 1; g <= m.groupCount() && g < styleNames.size(); g++) {
                if (m.start(g) >= 0 && m.end(g) > m.start(g)) {
                    setCharacterAttributes(inputStart + m.start(g), m.end(g) - m.start(g),
                            context.getStyle(styleNames.get(g)), true);
                }
            }
        }
    }
}
