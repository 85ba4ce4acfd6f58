package gui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Used to render a table cell showing whether its hour is:
 * - past, filled with the past color
 * - future, filled with the future color
 * - current, filled with the current color and the elapsed part of the hour
 */
final class TimeOfDayRenderer 
extends JComponent 
implements TableCellRenderer
{
	/**
	 * The offset of this cell's hour from the current hour. It is negative for past hours, zero
	 * for the current hour and positive for future ones. It is set for each cell just before
	 * painting.
	 */
	private int hourOffset = -1;

    /*
     * Renders the time of day using progress style.
     * Colors are taken from the ConfigPanel class.
     * @see ConfigPanel
     */
    public final void paintComponent(Graphics g)
    {
        final int w = this.getWidth();
        final int h = this.getHeight();

        // Completely past? Fill with past color
        if(this.hourOffset < 0) {
            g.setColor(ConfigPanel.grayColor);
            g.fillRect(0, 0, w, h);
        }
        // Completely future? Fill with future color
        else if(this.hourOffset > 0) {
            g.setColor(ConfigPanel.whiteColor);
            g.fillRect(0, 0, w, h);
        }
        // Current hour, display fill progress
        else {
            g.setColor(ConfigPanel.greenColor);
            g.fillRect(0, 0, w, h);

            // sum the elapsed minutes and seconds
            final int minutes = ConfigPanel.now.get(Calendar.MINUTE);
            final int seconds = ConfigPanel.now.get(Calendar.SECOND);
            g.setColor(ConfigPanel.orangeColor);
            // The elapsed share of the hour is taken as a share of the width. The multiplication
            // comes first so that integer division keeps precision. For example, 30:00 on 120 px
            // gives 120 * 1800 / 3600 = 60.
            g.fillRect(0, 0, w * (minutes * 60 + seconds) / (60 * 60), h);
        }
    }

	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Update the current time
		ConfigPanel.now.setTimeInMillis(System.currentTimeMillis());
		// The row index is taken as the hour of day. One instance serves every cell, so this value
		// holds only for the cell about to be painted.
		this.hourOffset = row - ConfigPanel.now.get(Calendar.HOUR_OF_DAY);
        return this;
	}
}
