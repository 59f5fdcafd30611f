/*
 * Renders table cells holding Attribute objects: the default renderer first styles the label for
 * selection and focus, then its text is replaced with the attribute's value string.
 */
package p11cat.view.renderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import p11cat.model.Attribute;

/**
 * Responsible for attribute value rendering.
 */
public class AttributeTableCellRenderer extends DefaultTableCellRenderer {
    /**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 3498495199780451036L;

	@Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, 
                isSelected, hasFocus, row, column);
        // The cast requires every cell shown with this renderer to hold an Attribute or null; any
        // other type throws ClassCastException.
        Attribute attr = (Attribute) value;
        // A null cell keeps the empty text the default renderer set.
        if (attr != null) {
            label.setText(attr.getValue());
        }
        return label;
    }

}
