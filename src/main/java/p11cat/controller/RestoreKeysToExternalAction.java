package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.RestoreKeysTask;

/**
 * EnableAction which shows browse dialog and then restores keys to external
 * token stored in a file using the selected file
 * 
 */
public class RestoreKeysToExternalAction extends FileChooserAction
{
	private static final long serialVersionUID = 2388668756239343140L;
	
	public RestoreKeysToExternalAction(StatusInfo statusInfo)
	{
		// Create FileChooserAction
		super(Messages.getString("P11CAT.BackupRestore.Keys.RestoreExt"),
				Messages.getString("P11CAT.BackupRestore.Keys.RestoreExt.DialogTitle"),
				true, // Is open dialog
					statusInfo,
					EnableCondition.ST_LOGIN_USER_OR_KEYM); //condition
		// Enabled through the slot table only while a user or key-manager role is logged in.
		statusInfo.registerActionAtSlotTable(this);
	}

	@Override
	public void execute(String selectedFilePath)
	{
		// true selects the external token as the restore target.
		new RestoreKeysTask(statusInfo, selectedFilePath, true).execute();
	}
}
