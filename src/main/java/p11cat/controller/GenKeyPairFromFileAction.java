package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.GenKeyPairFromFileTask;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Action responsible for showing the browse dialog for choosing a key pair from
 * file, and then generate the key pair from it
 * 
 */
public class GenKeyPairFromFileAction extends FileChooserAction
{
	private static final long serialVersionUID = -6600826143604199869L;
	private ObjectTablePanel objectTablePanel;

	public GenKeyPairFromFileAction(StatusInfo statusInfo,
			ObjectTablePanel objectTablePanel)
	{
		super(Messages.getString("P11CAT.ObjMng.Gen.KeyPairFromFile"),
				Messages.getString("P11CAT.ObjMng.Gen.KeyPairFromFile.BrowseTitle"), // Dialog title
				true, // Is open dialog
				statusInfo,
				EnableCondition.ALWAYS_TRUE); //condition

		// Not registered with the table, since the ALWAYS_TRUE condition does not depend on the
		// selected object.
		this.objectTablePanel = objectTablePanel;
	}

	@Override
	public void execute(String selectedFilePath)
	{
		new GenKeyPairFromFileTask(statusInfo, objectTablePanel, selectedFilePath).execute();
	}
}
