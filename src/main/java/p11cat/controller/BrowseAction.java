package p11cat.controller;

import javax.swing.JTextField;

import p11cat.Messages;
import p11cat.StatusInfo;

/**
 * This class represents the action associated with the browse button
 * within the command nodes. It sets the path of the file choosen by
 * the user to the text of the associated JTextField.
 *
 */
public class BrowseAction extends FileChooserAction {

	private static final long serialVersionUID = 8230935150804704069L;

	private JTextField textField;
	
	public BrowseAction(StatusInfo info, JTextField textField, 
						String dialogTitle) {
		// Always enabled, because browsing only fills in a text field and needs no slot or login.
		super(Messages.getString("P11CAT.ButtonText.Browse"),
			  dialogTitle, true, info, EnableCondition.ALWAYS_TRUE);
		
		this.textField = textField;
	}

	/**
	 * The chosen path replaces whatever the user had typed into the field.
	 */
	public void execute(String fullPathFilename) {
		textField.setText(fullPathFilename);
	}
	
}
