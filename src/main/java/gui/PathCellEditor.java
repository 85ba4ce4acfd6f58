/*
 * Shows and edits a folder path cell as a text field with a Browse button that appears only on
 * selected rows. One panel, field and button serve every cell and are restamped on each call.
 * Browse opens a folders-only chooser. Approving writes the choice into the field and fires
 * editingStopped so the table reads it through getCellEditorValue, then stores the parent folder
 * in the owning ResultTable for the next browse; cancelling fires editingCanceled.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

// folder row editor
final class PathCellEditor extends AbstractCellEditor implements ActionListener,
		TableCellEditor, TableCellRenderer {

	/**
	 * Each render call overwrites the panel, field and button, so ResultTable renders with one
	 * instance and edits with another.
	 */
	private final JButton browseButton = new JButton(Messages
			.getString("LblBrowse"));
	private final JTextField pathField = new JTextField();

	private final JPanel panel = new JPanel();

	final ResultTable owner;

	PathCellEditor(final ResultTable owner) {
		super();
		this.owner = owner;
		this.panel.setLayout(new BorderLayout());
		this.pathField.setSize(owner.getPreferredSize());
		this.panel.add(pathField, BorderLayout.CENTER);
		this.panel.add(browseButton, BorderLayout.LINE_END);
		this.browseButton.addActionListener(this);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		browseButton.setVisible(isSelected);
		pathField.setBackground(isSelected ? SystemColor.textHighlight
				: SystemColor.text);
		pathField.setForeground(isSelected ? SystemColor.textHighlightText
				: SystemColor.textText);
		pathField.setText((String) value);
		// Hides the caret so the rendered stamp shows no text cursor.
		pathField.getCaret().setVisible(false);
		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		return pathField.getText();
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table,
			final Object value, final boolean isSelected, final int row,
			final int column) {
		// Only a selected row gets the editor panel; for any other row null is returned.
		if (isSelected) {
			pathField.setText((String) value);
			browseButton.setVisible(isSelected);
			return panel;
		}
		return null;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final JFileChooser dialog = new JFileChooser(pathField.getText());
		dialog.setMultiSelectionEnabled(false);
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Replaces the start folder given to the constructor, so the chooser opens at
		// owner.lastDirectory, or at the default folder when that is null.
		dialog.setCurrentDirectory(owner.lastDirectory);
		if (dialog.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
			pathField.setText(dialog.getSelectedFile().getPath());
			// Editing is committed before lastDirectory changes; e.g. choosing /data/music stores
			// /data as the next start folder.
			fireEditingStopped();
			owner.lastDirectory = dialog.getSelectedFile().getParentFile();
		} else {
			fireEditingCanceled();
		}
	}

}
