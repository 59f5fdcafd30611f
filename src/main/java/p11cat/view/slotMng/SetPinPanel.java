package p11cat.view.slotMng;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import p11cat.LayoutHelper;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.CommandAction;
import p11cat.controller.task.SetPinTask;
import p11cat.view.CommandNodePanel;
import p11cat.view.ListenerButton;

/**
 * Responsible for displaying the command to change the PIN of the logged in user.
 */
class SetPinPanel extends CommandNodePanel {
    /**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -5930499066615542058L;
	/** Access to the current application state */
	private StatusInfo statusInfo;
	/** Reference to the parent panel */
	private SlotMngPanel parent;
	/** Where the old PIN must be entered. */
	private JPasswordField oldPinField;
	/** Where the new PIN for the currently logged in user must be entered for the first time. */
	private JPasswordField newPinField;
	/** Where the new PIN for the currently logged in user must be confirmed. */
	private JPasswordField confirmNewPinField;
	/** Asynchronously enable/disable the Set PIN button */
	private ListenerButton button;

	/**
	 * Changes the PIN of the currently logged in user.
	 * @param statusInfo - Access to the current application state.
	 * @param parent - Reference to the parent panel.
	 */
	public SetPinPanel(StatusInfo statusInfo, SlotMngPanel parent) {
		this.statusInfo = statusInfo;
		this.parent = parent;
		
        oldPinField = new JPasswordField(20);
        oldPinField.setText(""); //$NON-NLS-1$
    	JLabel oldPinLabel = new JLabel(
        		Messages.getString("P11CAT.SlotMng.SetPin.LabelOldPin")); //$NON-NLS-1$
    	oldPinLabel.setLabelFor(oldPinField);
		
        newPinField = new JPasswordField(20);
        newPinField.setText(""); //$NON-NLS-1$
    	JLabel newPinLabel = new JLabel(
        		Messages.getString("P11CAT.SlotMng.SetPin.LabelNewPin")); //$NON-NLS-1$
    	newPinLabel.setLabelFor(newPinField);
        
    	confirmNewPinField = new JPasswordField(20);
    	confirmNewPinField.setText(""); //$NON-NLS-1$
    	JLabel confirmNewPinLabel = new JLabel(
        		Messages.getString("P11CAT.SlotMng.SetPin.LabelConfirmNewPin")); //$NON-NLS-1$
    	confirmNewPinLabel.setLabelFor(confirmNewPinField);
    	
    	// The old PIN field is watched as well, so it counts toward enabling the button together
    	// with the new PIN fields.
    	JTextField[] fields = {oldPinField, newPinField, confirmNewPinField};
        button = new ListenerButton(
        		new CommandAction(
	        		Messages.getString("P11CAT.SlotMng.SetPin.ButtonText"), //$NON-NLS-1$
	        		this),
	        	fields);
        
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        add(oldPinLabel);
        add(oldPinField);
        add(newPinLabel);
        add(newPinField);
        add(confirmNewPinLabel);
        add(confirmNewPinField);
        add(button);
        int[][] spec = {{0, 1}, {2, 3}, {4, 5}, {-1, 6}};
        int[] hmargin = {5,5,5};
        int[] vmargin = {5,5,5,5,5};
        LayoutHelper.makeSpringGrid(this, spec, hmargin, vmargin);
	}
	
	@Override
	public void init() {
		oldPinField.setText(""); //$NON-NLS-1$
		newPinField.setText(""); //$NON-NLS-1$
		confirmNewPinField.setText(""); //$NON-NLS-1$
		button.setEnabled(false);
	}
	
	@Override
	public void executeCommand(ActionEvent event) {
		// Only the new PIN and its confirmation are compared. On a mismatch, the old PIN stays and
		// the two new fields are cleared.
		if (!Arrays.equals(
				newPinField.getPassword(), 
				confirmNewPinField.getPassword())) {
			statusInfo.printError(
					Messages.getString("P11CAT.Error.SetPin.PinNotMatched"), //$NON-NLS-1$
					statusInfo.getActiveSlotId());
			newPinField.setText(""); //$NON-NLS-1$
			confirmNewPinField.setText(""); //$NON-NLS-1$
			return;
		}
		(new SetPinTask(statusInfo, parent,
				new String(oldPinField.getPassword()),
				new String(newPinField.getPassword()))).execute();
	}
}
