/*
 * Configures a table of path rows driven by a PathTableModel. The first column is pinned to the
 * width of its header, and every row is as tall as the second column's header cell.
 */
package gui;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Single-selection table whose cells of class PathCellEditor use one PathCellEditor as renderer
 * and another as editor, so rendering other rows leaves the edited text alone.
 */
final class ResultTable extends JTable {

    final static File EMPTY_FILE = new File("");

    final ArrayList rows = new ArrayList();

    private final PathCellEditor cellRenderer = new PathCellEditor(this);

    File lastDirectory = null;

    ResultTable() {
        super();
        setModel(new PathTableModel(this));
        setPreferredScrollableViewportSize(new Dimension(480, 100));
        // JTable picks these by the model's column class, so only columns reporting
        // PathCellEditor.class use this renderer and editor.
        setDefaultRenderer(PathCellEditor.class, cellRenderer);
        setDefaultEditor(PathCellEditor.class, new PathCellEditor(this));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableCellRenderer renderer = getTableHeader().getDefaultRenderer();
        // Only column 0 is pinned: equal minimum and maximum widths, taken from the header
        // renderer's preferred width, keep the user from resizing it.
        for (int column = 0; column < 1; column++) {
            TableColumn tableColumn = getColumnModel().getColumn(column);
            int preferredWidth = renderer.getTableCellRendererComponent(null,
                    tableColumn.getHeaderValue(), false, false, 0, column).getPreferredSize().width;
            tableColumn.setMaxWidth(preferredWidth);
            tableColumn.setMinWidth(preferredWidth);
        }
        // Row height comes from column 1's header cell, so the model needs at least two columns,
        // or getColumn(1) throws.
        int height = renderer
                .getTableCellRendererComponent(null, getColumnModel().getColumn(1).getHeaderValue(),
                        false, false, 0, 1).getPreferredSize().height;
        setRowHeight(height);
    }
}
