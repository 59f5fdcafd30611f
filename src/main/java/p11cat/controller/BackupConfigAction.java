/*
 * Action that asks for a file and starts a BackupConfigTask writing the configuration to it. It is
 * enabled only while the selected slot is the one logged in as SO.
 */
package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.BackupConfigTask;

/**
 * The action to backup the configuration
 *
 */
public class BackupConfigAction extends FileChooserAction {

	private static final long serialVersionUID = 1279627257004458456L;

	public BackupConfigAction(StatusInfo info) {
		super(Messages.getString("P11CAT.BackupRestore.Config.Backup"),
			  Messages.getString("P11CAT.BackupRestore.Config.Backup.DialogTitle"),
			  false, info, EnableCondition.ST_LOGIN_SO);

		// The EnableAction constructor leaves this action disabled, and registering gives it to
		// the slot table, whose state its ST_LOGIN_SO condition is evaluated against.
		info.registerActionAtSlotTable(this);		
	}

	public void execute(String fullPathFilename) {
		new BackupConfigTask(statusInfo, fullPathFilename).execute();
	}

}
