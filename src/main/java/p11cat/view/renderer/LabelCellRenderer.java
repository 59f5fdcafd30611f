package p11cat.view.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Responsible to draw icons, text and text colour depending on the values for a given cells.
 */
public class LabelCellRenderer extends DefaultTableCellRenderer {
	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -1042420241400104584L;
	/** Allowed values */
	private Object[] values;
	/** Icons for all the allowed values, 1:1 mapping. */
	private Icon[] icons;
	/** Text all the allowed values, 1:1 mapping. */
	private String[] texts;
	/** Text color for all the allowed values, 1:1 mapping. */
	private Color[] textColors = null;
	
	/**
	 * Checks if the given string contains a number > 0.
	 * @param numberString - Number to be checked.
	 * @return True if the given string contains a number greater 0 else false.
	 */
	private boolean isNumberGreaterZero(String numberString) {
		// Text that is not an integer, or that overflows int, counts as not greater than zero. For
		// example "3" gives true, while "0", "-2" and "abc" give false.
		try {
			if (Integer.parseInt(numberString) <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Cell renderer which renders the allowed values for a column in the table.
	 * Uses the default text color.
	 * @param values - The allowed values.
	 * @param icons - Icons for the allowed values, 1:1 mapping.
	 * @param texts - Text for the allowed values, 1:1 mapping.
	 */
	public LabelCellRenderer(Object[] values, Icon[] icons, String[] texts) {
		// Without text colours, textColors stays null and the renderer keeps the default
		// foreground.
		super();
		this.values = values;
		this.icons = icons;
		this.texts = texts;
	}
	
	/**
	 * Cell renderer which renders the allowed values for a column in the table.
	 * Sets the given text color for the resp. values.
	 * @param values - The allowed values.
	 * @param icons - Icons for the allowed values, 1:1 mapping.
	 * @param texts - Text for the allowed values, 1:1 mapping.
	 * @param textColors - Text color of the resp. values, 1:1 mapping.
	 */
	public LabelCellRenderer(Object[] values, Icon[] icons, 
			String[] texts, Color[] textColors) {
		super();
		this.values = values;
		this.icons = icons;
		this.texts = texts;
		this.textColors = textColors;
	}
	
	@Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // Expects value to be non-null; value.toString() and value.equals() below throw on null.
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, 
                isSelected, hasFocus, row, column);
        // Any positive number gets the icon at index 1 unless a matching value below overrides it,
        // so icons must hold at least two entries when such values can occur.
        if (isNumberGreaterZero(value.toString())) {
        	label.setIcon(icons[1]);
        }
        // All entries are checked without a break, so if values repeat, the last match wins. Every
        // array must be at least as long as values.
        for (int i=0; i < values.length; i++) {
        	if (value.equals(values[i])) {
        		label.setIcon(icons[i]);
        		label.setText(texts[i]);
        		// A null array or a null entry leaves the colour already set, which may remain
        		// from an earlier cell.
        		if (textColors != null && textColors[i] != null) {
            		label.setForeground(textColors[i]);
        		}
        	}
        }
        return label;
    }

}
