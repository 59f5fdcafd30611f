/*
 * Action that asks for a file and starts a BackupKeysTask for it with its flag set to true. It is
 * enabled only while the selected slot is logged in as user or key manager.
 */
package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.BackupKeysTask;

/**
 * The action to backup external keys
 *
 */
public class BackupExternalKeysAction extends FileChooserAction {
	
	private static final long serialVersionUID = -2399363132191957111L;

	public BackupExternalKeysAction(StatusInfo info) {
		super(Messages.getString("P11CAT.BackupRestore.Keys.BackupExt"),
			  Messages.getString("P11CAT.BackupRestore.Keys.BackupExt.DialogTitle"),
			  false, info, EnableCondition.ST_LOGIN_USER_OR_KEYM);
		
		info.registerActionAtSlotTable(this);		
	}
	
	public void execute(String fullPathFilename) {
		// The true flag is the only thing that sets this apart from BackupInternalKeysAction,
		// which passes false under the same enable condition.
		new BackupKeysTask(statusInfo, fullPathFilename, true).execute();
	}
	
}
