package gui;

import javax.swing.table.AbstractTableModel;

/**
 * Table model that shows hours of the whole day.
 * 
 * @see ConfigPanel
 */
final class HourTableModel 
extends AbstractTableModel
{
	/**
	 * One row for each hour from 0 to 23. The row index equals the hour, and ConfigPanel.hours needs
	 * at least 24 entries.
	 */
	public final int getRowCount() { return 24; }
	public final int getColumnCount() { return 2; }
    public final Object getValueAt(final int row, final int column) { return ConfigPanel.hours[row]; }
    public final Class getColumnClass(final int column) { return (column > 0) ? TimeOfDayRenderer.class : String.class; }
    /** Not shown; ConfigPanel sizes the hour column by it: the widest label and a space for the cell spacing. */
    public final String getColumnName(final int column) { return "23 "; }
}
