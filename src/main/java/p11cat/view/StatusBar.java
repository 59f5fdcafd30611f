/*
 * Shows the description of a slot in a single label, taken from the text that P11.getSlotInfo
 * returns for that slot.
 */
package p11cat.view;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import p11cat.P11;

/**
 * Status bar showing the description of the selected slot.
 */
public class StatusBar extends JPanel {
	
	private static final long serialVersionUID = -364173945192012795L;

	private JLabel statusLabel;
	
	public StatusBar() {
		
		this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	    this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	    this.setBackground(Color.white);
	    
	    statusLabel = new JLabel();
	    statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
	    // Uses a single space instead of empty text, so the label still has the height of one line
	    // of text.
	    statusLabel.setText(" ");
	    this.add(statusLabel);
	}
	
	public void update(long slotId) {
		// Blanks the label first, so a negative ID, a failed lookup or a missing field leaves it
		// blank.
		statusLabel.setText(" ");
		if (slotId >= 0) {
			try {
				String slotInfo = P11.getSlotInfo(slotId);
				int start = slotInfo.indexOf("slotDescription=");
				if (start >= 0) {
					// Skips the 16 characters of "slotDescription=". For "slotDescription=Reader
					// A, ..." this yields "Reader A", the text up to the next comma. With no comma
					// after the field, the label stays blank.
					start += 16;
					int end = slotInfo.indexOf(",", start);
					if (end >= 0) {
					    statusLabel.setText(slotInfo.substring(start, end));
					}
				}
			} catch (Exception e) {
				// the status bar stays blank if the slot info is unavailable
			}
		} 
	}
}
