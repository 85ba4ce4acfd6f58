/*
 * Keeps a LogPanel's text area short by trimming the leading lines after every insert or replace
 * that passes through this document filter.
 */
package gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

final class LineLimitFilter extends DocumentFilter {

    final LogPanel owner;

    private final int maxLines;


    LineLimitFilter(LogPanel owner, int maxLines) {
        super();
        this.owner = owner;
        this.maxLines = maxLines;
    }

    // drops the oldest lines once the text grows past the limit
    private final void trimLines(DocumentFilter.FilterBypass fb) throws BadLocationException {
        // The count is read after the edit has been applied, so it already includes the new text.
        int lineCount = this.owner.textArea.getLineCount();
        if (lineCount > this.maxLines) {
            int charCount = this.owner.textArea.getLineStartOffset(lineCount - (this.maxLines + 1));
            // Goes through this filter's inherited remove, which hands the deletion to the bypass
            // without trimming again.
            this.remove(fb, 0, charCount);
        }
    }

    public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
        super.insertString(fb, offset, text, attr);
        trimLines(fb);
    }

    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr)
            throws BadLocationException {
        super.replace(fb, offset, length, text, attr);
        trimLines(fb);
    }
}
