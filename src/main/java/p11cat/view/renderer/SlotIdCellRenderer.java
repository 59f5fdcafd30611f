/*
 * Shows a slot id cell as two groups of four uppercase hex digits separated by a space, built from
 * bits 16 to 31 and bits 0 to 15 of the Long value.
 */
package p11cat.view.renderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell Renderer for the slot Id. Formats the Slot Id.
 */
public class SlotIdCellRenderer extends DefaultTableCellRenderer {
    /**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -2192395428042435854L;

	@Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, 
                isSelected, hasFocus, row, column);
        // Cell values must be Long or null; a null keeps the default empty text.
        Long id = (Long) value;
        if (id != null) {
            // Example: id 0x12345 gives 0001 here and 2345 below, shown as "0001 2345"; bits above
            // 31 are masked out.
            String firstPart = String.format("%04X",(id.longValue()>>16)&0xFFFF); 
            String secondPart = String.format("%04X",id.longValue()&0xFFFF);
            label.setText(firstPart + " " + secondPart); 
        }
        return label;
    }

}
