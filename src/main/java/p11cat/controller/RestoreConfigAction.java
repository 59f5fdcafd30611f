package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.RestoreConfigTask;

/**
 * EnableAction which shows browse dialog and then restores config stored in a
 * file using the selected file
 * 
 */
public class RestoreConfigAction extends FileChooserAction
{
	private static final long serialVersionUID = 3320126956524274014L;

	public RestoreConfigAction(StatusInfo statusInfo)
	{
		// Create FileChooserAction
		super(Messages.getString("P11CAT.BackupRestore.Config.Restore"),
				Messages.getString("P11CAT.BackupRestore.Config.Restore.DialogTitle"),
				true, // Is open dialog
					statusInfo,
					EnableCondition.ST_LOGIN_SO); //condition
		// Registering lets the slot table enable this only while the SO is logged in.
		statusInfo.registerActionAtSlotTable(this);
	}

	@Override
	public void execute(String selectedFilePath)
	{
		new RestoreConfigTask(statusInfo, selectedFilePath).execute();
	}
}
