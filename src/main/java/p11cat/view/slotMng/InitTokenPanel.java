package p11cat.view.slotMng;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import p11cat.Constants;
import p11cat.LayoutHelper;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.CommandAction;
import p11cat.controller.task.InitTokenTask;
import p11cat.view.CommandNodePanel;
import p11cat.view.ListenerButton;

/**
 * Responsible for displaying the command to initialize the token..
 */
class InitTokenPanel extends CommandNodePanel {

    /**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -890331237246621533L;
	/** Access to the current application state */
	private StatusInfo statusInfo;
	/** Reference to the parent panel */
	private SlotMngPanel parent;
	/** Where to enter the token label. */
	private JTextField labelField;
	/** Where the new PIN for the administrator is entered for the first time. */
	private JPasswordField soPinField;
	/** Where the new PIN for the administrator is confirmed. */
	private JPasswordField confirmSOPinField;
	
	/**
	 * Kept as a field so init() can enable or disable it together with the confirm field.
	 */
	private JLabel confirmSOPinFieldLabel;
	/** Asynchronously enable/disable the Init Token button */
	private ListenerButton button;

	/**
	 * Initializes the token.
	 * @param statusInfo - Access to the current application state.
	 * @param parent - Reference to the parent panel.
	 */
	public InitTokenPanel(StatusInfo statusInfo, SlotMngPanel parent) {
		this.statusInfo = statusInfo;
		this.parent = parent;
		labelField = new JTextField(20);
		labelField.setText(
        		Messages.getString("P11CAT.SlotMng.InitToken.DefaultLabel")); //$NON-NLS-1$
    	JLabel labelLabel = new JLabel(
        		Messages.getString("P11CAT.SlotMng.InitToken.LabelLabel")); //$NON-NLS-1$
    	labelLabel.setLabelFor(labelField);
		
        soPinField = new JPasswordField(20);
        soPinField.setText(""); //$NON-NLS-1$
    	JLabel soPinLabel = new JLabel(
        		Messages.getString("P11CAT.SlotMng.InitToken.LabelPin")); //$NON-NLS-1$
    	soPinLabel.setLabelFor(soPinField);
    	
    	confirmSOPinField = new JPasswordField(20);
    	confirmSOPinField.setText(""); //$NON-NLS-1$
    	confirmSOPinFieldLabel = new JLabel(
        		Messages.getString("P11CAT.SlotMng.InitToken.LabelConfirmPin")); //$NON-NLS-1$
    	confirmSOPinFieldLabel.setLabelFor(confirmSOPinField);
    	
    	// The label field is not in this list, so editing it alone does not change the button
    	// state.
    	JTextField[] fields = {soPinField, confirmSOPinField};
        button = new ListenerButton(
        		new CommandAction(
	        		Messages.getString("P11CAT.SlotMng.InitToken.ButtonText"), //$NON-NLS-1$
	        		this),
	        	fields);
        
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        add(labelLabel);
        add(labelField);
        add(soPinLabel);
        add(soPinField);
        add(confirmSOPinFieldLabel);
        add(confirmSOPinField);
        add(button);
        int[][] spec = {{0, 1}, {2, 3}, {4, 5}, {-1, 6}};
        int[] hmargin = {5,5,5};
        int[] vmargin = {5,5,5,5,5};
        LayoutHelper.makeSpringGrid(this, spec, hmargin, vmargin);
	}
	
	@Override
	public void init() {
		labelField.setText(
        		Messages.getString("P11CAT.SlotMng.InitToken.DefaultLabel")); //$NON-NLS-1$
		soPinField.setText(""); //$NON-NLS-1$
		confirmSOPinField.setText(""); //$NON-NLS-1$
		// On an initialized token, only the current SO PIN is entered, so confirmation is switched
		// off.
		boolean isInitialized = statusInfo.getTokenInitStatus().equals(
                                        Constants.InitStatus.TRUE);
		confirmSOPinFieldLabel.setEnabled(!isInitialized);
		confirmSOPinField.setEnabled(!isInitialized);
		button.setEnabled(false);
	}

	@Override
	public void executeCommand(ActionEvent event) {
		// Re-initializing an initialized token asks for confirmation and skips the PIN match
		// check, because the confirm field is disabled in that case.
		if (statusInfo.getTokenInitStatus().equals(Constants.InitStatus.TRUE)) {
            int n = JOptionPane.showConfirmDialog(
                    this, 
                    Messages.getString("P11CAT.SlotMng.InitToken.DialogMsg"), //$NON-NLS-1$
                    Messages.getString("P11CAT.SlotMng.InitToken.DialogTitle"), //$NON-NLS-1$
                    JOptionPane.YES_NO_OPTION);
            if (n != JOptionPane.YES_OPTION) {
            	return;
            }
        } else {
            // A first initialization needs matching PINs. On a mismatch, only the PIN fields are
            // cleared and the label entered is kept.
            if (!Arrays.equals(
	            				soPinField.getPassword(), 
	            				confirmSOPinField.getPassword())) {
				statusInfo.printError(
						Messages.getString("P11CAT.Error.InitToken.PinNotMatched"), //$NON-NLS-1$
						statusInfo.getActiveSlotId());
                soPinField.setText(""); //$NON-NLS-1$
                confirmSOPinField.setText(""); //$NON-NLS-1$
				return;
            }
        }
		(new InitTokenTask(statusInfo, parent, 
                           labelField.getText(),
                           new String(soPinField.getPassword()))).execute();
	}

}
