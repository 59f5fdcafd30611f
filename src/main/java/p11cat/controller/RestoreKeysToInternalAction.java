package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.RestoreKeysTask;

/**
 * EnableAction which shows browse dialog and then restores keys to internal
 * token stored in a file using the selected file
 * 
 */
public class RestoreKeysToInternalAction extends FileChooserAction
{
	private static final long serialVersionUID = 437031815918000741L;

	public RestoreKeysToInternalAction(StatusInfo statusInfo)
	{
		// Create FileChooserAction
		super(Messages.getString("P11CAT.BackupRestore.Keys.RestoreInt"),
				Messages.getString("P11CAT.BackupRestore.Keys.RestoreInt.DialogTitle"),
				true, // Is open dialog
					statusInfo,
					EnableCondition.ST_LOGIN_USER_OR_KEYM); //condition
		// Enabled through the slot table only while a user or key-manager role is logged in.
		statusInfo.registerActionAtSlotTable(this);
	}

	@Override
	public void execute(String selectedFilePath)
	{
		// false selects the internal token as the restore target.
		new RestoreKeysTask(statusInfo, selectedFilePath, false).execute();
	}
}
