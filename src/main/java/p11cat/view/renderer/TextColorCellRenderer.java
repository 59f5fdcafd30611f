/*
 * Colours cell text red when the row's first column holds the ERROR message type and black
 * otherwise, only for StatusTable instances; other tables keep the default renderer's colours.
 */
package p11cat.view.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import p11cat.Constants;
import p11cat.view.StatusTable;

/**
 * Responsible for determining the table cell colour.
 */
public class TextColorCellRenderer extends DefaultTableCellRenderer {
	/**
	 * Seral Version UID.
	 */
	private static final long serialVersionUID = 9077752720934051901L;

	@Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, 
                isSelected, hasFocus, row, column);
        if (table instanceof StatusTable) {
            // Column 0 of the row is read whatever column is being drawn, so every cell of an
            // error row turns red; that column must hold Constants.MessageType values, and null
            // there throws NullPointerException.
            if (((Constants.MessageType) table.getValueAt(row, 0)).equals(Constants.MessageType.ERROR)) {
                label.setForeground(Color.red);
            } else {
            	// Non-error rows, including selected ones, are forced to black, replacing the
            	// selection foreground set by the default renderer.
            	label.setForeground(Color.black);
            }
        }
        return label;
    }
}
