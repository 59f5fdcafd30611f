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
import p11cat.controller.task.InitPinTask;
import p11cat.view.CommandNodePanel;
import p11cat.view.ListenerButton;

/**
 * Responsible for displaying the command to initializes the PIN for the currently logged in user.
 */
class InitPinPanel extends CommandNodePanel {
    /**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 2336427565796885697L;
	/** Access to the current application state */
	private StatusInfo statusInfo;
	/** Reference to the parent panel */
	private SlotMngPanel parent;
	/** Where the new PIN is entered for the first time. */
	private JPasswordField userPinField;
	/** Where the new PIN is confirmed. */
	private JPasswordField confirmUserPinField;
	/** Asynchronously enable/disable the Init PIN button */
	private ListenerButton button;

	/**
	 * Initializes the PIN for the currently logged in user.
	 * @param statusInfo - Access to the current application state.
	 * @param parent - Reference to the parent panel.
	 */
	public InitPinPanel(StatusInfo statusInfo, SlotMngPanel parent) {
		this.statusInfo = statusInfo;
		this.parent = parent;
		
        // Both PIN fields are watched by the ListenerButton, which enables the button from their
        // contents.
        userPinField = new JPasswordField(20);
        userPinField.setText(""); //$NON-NLS-1$
    	JLabel userPinLabel = new JLabel(
        		Messages.getString("P11CAT.SlotMng.InitPin.LabelPin")); //$NON-NLS-1$
    	userPinLabel.setLabelFor(userPinField);
    	
    	confirmUserPinField = new JPasswordField(20);
    	confirmUserPinField.setText(""); //$NON-NLS-1$
    	JLabel confirmUserPinLabel = new JLabel(
        		Messages.getString("P11CAT.SlotMng.InitPin.LabelConfirmPin")); //$NON-NLS-1$
    	confirmUserPinLabel.setLabelFor(confirmUserPinField);
    	
    	JTextField[] fields = {userPinField, confirmUserPinField};
        button = new ListenerButton(
        		new CommandAction(
	        		Messages.getString("P11CAT.SlotMng.InitPin.ButtonText"), //$NON-NLS-1$
	        		this),
	        	fields);
        
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        add(userPinLabel);
        add(userPinField);
        add(confirmUserPinLabel);
        add(confirmUserPinField);
        add(button);
        // Rows of component indices in the order they were added; -1 leaves the label cell empty
        // so the button sits under the fields.
        int[][] spec = {{0, 1}, {2, 3}, {-1, 4}};
        int[] hmargin = {5,5,5};
        int[] vmargin = {5,5,5,5};
        LayoutHelper.makeSpringGrid(this, spec, hmargin, vmargin);
    }
	
	@Override
	public void init() {
		userPinField.setText(""); //$NON-NLS-1$
		confirmUserPinField.setText(""); //$NON-NLS-1$
		// The button starts disabled after every reset, until the fields are edited again.
		button.setEnabled(false);
	}
	
	@Override
	public void executeCommand(ActionEvent event) {
		// On a mismatch, both fields are cleared and the error is logged against the active slot,
		// so nothing is sent to the token.
		if (!Arrays.equals(
				userPinField.getPassword(), 
				confirmUserPinField.getPassword())) {
			statusInfo.printError(
					Messages.getString("P11CAT.Error.InitPin.PinNotMatched"), //$NON-NLS-1$
					statusInfo.getActiveSlotId());
			init();
			return;
		}
		(new InitPinTask(statusInfo, parent,
				new String(userPinField.getPassword()))).execute();
	}

}
