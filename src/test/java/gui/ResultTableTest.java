package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultTableTest {
	/** Painting the other rows while a path is edited keeps the typed text in the editor. */
	@Test
	void paintingKeepsTheEditedPath(@TempDir final Path dir) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			final ResultTable table = new ResultTable();
			table.setValueAt(dir.toString(), 0, 1); // row 1 is the new empty row
			table.changeSelection(0, 1, false, false);
			table.editCellAt(0, 1);
			((JTextField) ((JPanel) table.getEditorComponent()).getComponent(0)).setText("/typed");
			table.setSize(480, 60);
			table.paint(new BufferedImage(480, 60, BufferedImage.TYPE_INT_RGB).createGraphics());
			assertEquals("/typed", table.getCellEditor().getCellEditorValue());
		});
	}
}
