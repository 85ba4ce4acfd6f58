/*
 * Two-column table model over the owning ResultTable's rows list: a check flag and a folder path.
 * The constructor seeds one placeholder row. setValueAt checks path edits against the file system
 * and the other rows, and grows or shrinks the list so that a blank row follows the filled ones.
 */
package gui;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

final class PathTableModel extends AbstractTableModel {

	final ResultTable owner;

	PathTableModel(final ResultTable owner) {
		super();
		this.owner = owner;
		this.owner.rows.add(new PathEntry(owner, false, ResultTable.EMPTY_FILE));
	}

	@Override
	public final int getRowCount() {
		return this.owner.rows.size();
	}

	@Override
	public final int getColumnCount() {
		return 2;
	}

	@Override
	public final Object getValueAt(final int rowIndex, final int columnIndex) {
		final PathEntry e = (PathEntry) this.owner.rows.get(rowIndex);
		if (columnIndex == 0)
			return e.selected;
		else if (columnIndex == 1)
			return e.getPath();
		else
			return null;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		if (columnIndex == 0)
			return "!";
		else if (columnIndex == 1)
			return Messages.getString("LblPath");
		else
			return "?";
	}

	@Override
	public final boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return true;
	}

	@Override
	public final Class getColumnClass(final int columnIndex) {
		if (columnIndex == 0)
			return Boolean.class;
		else if (columnIndex == 1)
			return PathCellEditor.class;
		else
			return getValueAt(0, columnIndex).getClass();
	}

	@Override
	public final void setValueAt(final Object value, int rowIndex, final int columnIndex) {
		if (rowIndex >= this.owner.rows.size())
			return;
		final PathEntry e = (PathEntry) this.owner.rows.get(rowIndex);
		if (columnIndex == 0)
			e.selected = (Boolean) value;
		if (columnIndex == 1) {
			// Wrapping the new path in a PathEntry lets equals and contains compare files; an
			// unchanged path does nothing.
			final File path = new File((String) value);
			final PathEntry p = new PathEntry(this.owner, false, path);
			if (!e.equals(p)) {
				if (p.isEmptyPath()) {
					// Clearing a path deletes its row unless it is the only row left.
					if (this.owner.rows.size() > 1) {
						this.owner.rows.remove(rowIndex);
						fireTableRowsDeleted(rowIndex, rowIndex);
					}
				} else {
					// Paths that are not folders, and paths already in a row, are refused with a
					// message and leave the row as it was.
					if (!path.isDirectory()) {
						JOptionPane.showMessageDialog(this.owner, Messages
								.getString("MsgInvalidPath"));
						return;
					}
					if (this.owner.rows.contains(p)) {
						JOptionPane.showMessageDialog(this.owner, Messages
								.getString("MsgPathExist"));
						return;
					}
					e.file = path;
					e.selected = new Boolean(true);
					fireTableRowsUpdated(rowIndex, rowIndex);
					// a new empty row is appended after the last one is filled
					if (++rowIndex == this.owner.rows.size()) {
						p.file = ResultTable.EMPTY_FILE;
						this.owner.rows.add(p);
						fireTableRowsInserted(rowIndex, rowIndex);
					}
				}
			}
		}
	}

}
