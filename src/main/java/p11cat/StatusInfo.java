package p11cat;

import java.io.File;

import p11cat.controller.EnableAction;
import p11cat.view.P11CAT;
import p11cat.view.SlotTable;
import p11cat.view.StatusTable;

/**
 * This class provides a facade for the information needed by actions,
 * i.e. the command nodes, to perform their tasks. It lets the
 * actions/command nodes know what the current slot selection is,
 * what are the current initialization status and the login status.
 * Furthermore, the last selected directory can be set and retrieved,
 * and messages can be printed to the status area.
 *
 */
public class StatusInfo {

	/**
	 * This is a facade over the frame, the status table and the slot table, so that actions do not
	 * depend on the view classes.
	 */
	private P11CAT frame;
	private StatusTable statusTable;
	private SlotTable slotTable;

	/**
	 * Null until a file chooser first sets it, so callers must accept null as "no directory yet".
	 */
	private File lastDirectory = null;

	public StatusInfo(P11CAT frame, StatusTable statusTable, 
					  SlotTable slotTable) {
		this.frame = frame;
		this.statusTable = statusTable;
		this.slotTable = slotTable;
	}
		
	public void registerActionAtSlotTable(EnableAction action) {
		slotTable.registerAction(action);
	}
	
	public File getLastDirectory() {
		return lastDirectory;
	}
	
	public void setLastDirectory(File dir) {
		lastDirectory = dir;
	}

	public long getSelectedSlotId() {
		return slotTable.getSelectedSlotId();
	}
	
	public long getActiveSlotId() {
		return slotTable.getActiveSlotId();
	}

	public Constants.InitStatus getTokenInitStatus() {
		return slotTable.getCurrentTokenInitStatus();
	}
	
	public Constants.InitStatus getPinInitStatus() {
		return slotTable.getCurrentPinInitStatus();
	}
	
	public long getLoginStatus() {
		// The auth state is read statically from SlotTable because there is only one login at a
		// time.
		return SlotTable.getCurrentAuthState();
	}
	
	public void setLoginStatus(long status) {
		slotTable.updateLoginStatus(status);
	}
	
	public void update() {
		slotTable.updateSelectedRow();
	}
	
	public void printInfo(String info, long slotId) {
		statusTable.printInfo(info, slotId);
	}

	public void printError(String info, long slotId) {
		statusTable.printError(info, slotId);
	}

	/**
	 * A message containing CKR_USER_NOT_LOGGED_IN means the token has dropped the login. Logging
	 * out of the slot table keeps the UI's login state in line with the token.
	 */
	public void printException(Exception e, long slotId) {
		statusTable.printException(e, slotId);
		String msg = e.getMessage();
		if (msg != null && msg.indexOf("CKR_USER_NOT_LOGGED_IN") >= 0) {
		    slotTable.logout(false);
		}
	}

	public void setWaitCursor() {
		frame.setWaitCursor();
	}
	
	public void setDefaultCursor() {
		frame.setDefaultCursor();
	}
	
	public void enableSlotTable(boolean b) {
		slotTable.setEnabled(b);
	}
	
	/**
	 * Softlocking is separate from enabling the slot table and is passed through to the slot table
	 * as is.
	 */
	public void softlockSlotTable(boolean b) {
		slotTable.setSoftlocked(b);
	}
	
}
