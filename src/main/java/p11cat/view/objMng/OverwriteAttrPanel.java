package p11cat.view.objMng;

import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.ShowAttrDialogAction;
import p11cat.view.AttrTemplatePanel;

/**
 * Used for the GeneratePanel and ImportPanel classes to
 * display the "Overwrite Default Attribute List" option.
 * <br>
 * 
 * Consist of a JTextField for the user defined attribute list
 * the button to pop up the attribute dialog, that can be used
 * to insert attributes to the user defined attribute list,
 * and a JLabel describing the text field.
 */
class OverwriteAttrPanel extends JPanel {
	private static final long serialVersionUID = -4939281703664582575L;
	
	/**
	 * JTextField, that contains the attribute list.
	 */
	private JTextField attrListField = new JTextField(40);
	
	/**
	 * The AttrTemplatePanel that contains the attribute list
	 * that is used by the ShowAttrDialogAction to create the 
	 * attribute dialog to edit the user defined attribute list for the keys.
	 * @see ShowAttrDialogAction
	 */
	private AttrTemplatePanel attrTemplatePanel;
	
	/**
	 * Constructor for an instance of this class.
	 * @param statusInfo the StatusInfo object of the P11CAT application.
	 * @param labelText the text used for the label, that describes this panel.
	 */
	public OverwriteAttrPanel(StatusInfo statusInfo, String labelText) {
		// The field starts empty so getAttributeList() returns null until the user enters
		// something.
		attrListField.setText("");
		
		// Create the JLabel.
		JLabel label = new JLabel(labelText);
		// Linking the label gives the text field an accessible name and lets a label mnemonic
		// focus it.
		label.setLabelFor(attrListField);
		
		// Create the AttrTemplatePanel, that is used
		// by the ShowAttrDialogAction to create
		// the attribute dialog, that can be used alternatively
		// to edit the user defined Key attribute list.
		attrTemplatePanel = new AttrTemplatePanel(statusInfo);
		
		// Create the Button, that's used to invoke the attribute dialog.
		JButton button = new JButton(new ShowAttrDialogAction(Messages.getString("P11CAT.AttributeList.ButtonText"), attrListField, attrTemplatePanel));
		
		// Create JPanel holding the JLabel.
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		labelPanel.add(label);
		
		// Create JPanel holding the Button.
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(button);
		// The field sits next to the button that edits it through the dialog.
		buttonPanel.add(attrListField);
		
		// Add the above generated panels to this OverwriteAttrPanel.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(labelPanel);
		add(buttonPanel);
	}
	
	
	/**
	 * Sets the Key attribute list, that is used as default
	 * in the AttrTemplatePanel.
	 * @param attrArray the Key attribute list, that is used as default
	 * in the AttrTemplatePanel.
	 */
	public void setAttrArray(Constants.Attr [] attrArray) {
		// A new default array clears the user text so no old overrides stay with new defaults.
		attrListField.setText("");
		attrTemplatePanel.setAttrArray(attrArray);
	}
	
	
	/**
	 * Initializes this panel.
	 * Sets the attribute list of the AttrTemplatePanel's
	 * AttrTemplatePanel to the text of the attrListField.
	 */
	public void init() {
		attrTemplatePanel.init(attrListField.getText());
	}
	
	
	/**
	 * Returns the attribute list.
	 * @return the attribute list or null, if the attribute list
	 * is empty.
	 */
	public String getAttributeList() {
		// An empty field becomes null, which means no overwrite; any non-empty text, even spaces,
		// is returned as is.
		return (attrListField.getText().equals("")) ? null : attrListField.getText();
	}
}
