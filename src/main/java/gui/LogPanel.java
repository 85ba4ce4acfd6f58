/*
 * Shows formatted log events in a read-only, scrolling text area whose length is capped by a
 * LineLimitFilter set to 20 lines.
 */
package gui;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;

import log.Event;
import log.Output;
import app.util.Config;

final class LogPanel extends Output {

    private final JScrollPane scroll = new JScrollPane();
    final JTextArea textArea = new JTextArea();


    LogPanel() {
        ((AbstractDocument) this.textArea.getDocument()).setDocumentFilter(new LineLimitFilter(this, 20));
        this.textArea.setFont(Config.defaultFont);
        this.textArea.setEditable(false);
        this.scroll.setViewportView(this.textArea);
    }

    /**
     * Callers place this scroll pane, not the bare text area, in their layouts.
     */
    final JComponent getView() {
        return this.scroll;
    }

    @Override
    public final void append(Event message) {
        this.textArea.append(getFormatter().format(message));
        // Moving the caret to the document end makes the area scroll to the newest line.
        this.textArea.setCaretPosition(this.textArea.getDocument().getLength());
    }

    @Override
    public final void onReset() {
    }
}
