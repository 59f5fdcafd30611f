package p11cat.view.slotMng;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.CommandAction;
import p11cat.controller.task.DeleteSOTask;
import p11cat.view.CommandNodePanel;

/**
 * Responsible for displaying the command to delete the administrator from a token.
 */
class DeleteSOPanel extends CommandNodePanel {
    /**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -680416388372359092L;
	/** Access to the current application state */
	private StatusInfo statusInfo;
	/** Reference to the parent panel */
	private SlotMngPanel parent;

	/**
	 * Creates the command panel for deleting the administrator from a token.
	 * @param statusInfo - Access to the current application state.
	 * @param parent - Reference to the parent panel.
	 */
	public DeleteSOPanel(StatusInfo statusInfo, SlotMngPanel parent) {
		// A plain button is enough here since there is no input to validate.
		this.statusInfo = statusInfo;
		this.parent = parent;
		JButton button = new JButton(new CommandAction(
        		Messages.getString("P11CAT.SlotMng.DeleteSO.ButtonText"), //$NON-NLS-1$
        		this));
		this.add(button);
    }
	
	@Override
	public void init() {		// nothing to do here
	}
	
	@Override
	public void executeCommand(ActionEvent event) {
		// The deletion runs only after an explicit Yes; closing the dialog or choosing No cancels
		// it.
		int n = JOptionPane.showConfirmDialog(
                this, 
                Messages.getString("P11CAT.SlotMng.DeleteSO.DialogMsg"), //$NON-NLS-1$
                Messages.getString("P11CAT.SlotMng.DeleteSO.DialogTitle"), //$NON-NLS-1$
                JOptionPane.YES_NO_OPTION);
		if (n != JOptionPane.YES_OPTION) {
			return;
		}
		(new DeleteSOTask(statusInfo, parent)).execute();
	}

}
