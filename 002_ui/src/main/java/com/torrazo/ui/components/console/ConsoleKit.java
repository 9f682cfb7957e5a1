package com.torrazo.ui.components.console;

import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * Editor kit of a JConsole: its documents are ConsoleDocuments sharing the kit's RegexpContext.
 */
public class ConsoleKit extends StyledEditorKit {
    private final RegexpContext context = new RegexpContext();

    public RegexpContext getRegexpContext() {
        return context;
    }

    @Override
    public Document createDefaultDocument() {
        return new ConsoleDocument(context);
    }
}
