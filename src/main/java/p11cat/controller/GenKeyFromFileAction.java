package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.GenKeyFromFileTask;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Action responsible for showing the browse dialog for choosing key from file,
 * and then generate a key from it
 * 
 */
public class GenKeyFromFileAction extends FileChooserAction
{
	private static final long serialVersionUID = -8004986432852020634L;
	private ObjectTablePanel objectTablePanel;


	public GenKeyFromFileAction(StatusInfo statusInfo,
			ObjectTablePanel objectTablePanel)
	{
		super(Messages.getString("P11CAT.ObjMng.Gen.KeyFromFile"),
				Messages.getString("P11CAT.ObjMng.Gen.KeyFromFile.BrowseTitle"), // Dialog title
				true, // Is open dialog
				statusInfo,
				EnableCondition.ALWAYS_TRUE); //condition

		// Unlike the export action this one is not registered with the table, because its
		// ALWAYS_TRUE condition does not depend on any selection.
		this.objectTablePanel = objectTablePanel;
	}

	@Override
	public void execute(String selectedFilePath)
	{
		new GenKeyFromFileTask(statusInfo, objectTablePanel, selectedFilePath).execute();
	}
}
