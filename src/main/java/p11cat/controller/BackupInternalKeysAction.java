/*
 * Action that asks for a file and starts a BackupKeysTask for it with its flag set to false. It is
 * enabled only while the selected slot is logged in as user or key manager.
 */
package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.BackupKeysTask;

/**
 * The action to backup internal keys
 *
 */
public class BackupInternalKeysAction extends FileChooserAction {

	private static final long serialVersionUID = 1322111455444216822L;

	public BackupInternalKeysAction(StatusInfo info) {
		super(Messages.getString("P11CAT.BackupRestore.Keys.BackupInt"),
			  Messages.getString("P11CAT.BackupRestore.Keys.BackupInt.DialogTitle"),
			  false, info, EnableCondition.ST_LOGIN_USER_OR_KEYM);
		
		info.registerActionAtSlotTable(this);		
	}
	
	public void execute(String fullPathFilename) {
		// The false flag is the only thing that sets this apart from BackupExternalKeysAction,
		// which passes true under the same enable condition.
		new BackupKeysTask(statusInfo, fullPathFilename, false).execute();
	}
}
