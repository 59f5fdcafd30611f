package p11cat.controller;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.ExportCertTask;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Action responsible for showing the browse dialog for choosing where to export
 * a certificate, and then export the certificate
 * 
 */
public class ExportCertAction extends FileChooserAction
{
	private static final long serialVersionUID = -5179387507661379270L;
	private ObjectTablePanel objectTablePanel;

	public ExportCertAction(StatusInfo statusInfo,
			ObjectTablePanel objectTablePanel)
	{
		super(Messages.getString("P11CAT.ObjMng.ExportCert"),
				Messages.getString("P11CAT.ObjMng.ExportCert.DialogTitle"), // Dialog title
				false, // Is not open dialog
				statusInfo,
				EnableCondition.OT_CERT_SELECTED); //condition

		this.objectTablePanel = objectTablePanel;
		// Registering with the object table lets the panel re-evaluate the OT_CERT_SELECTED
		// condition as the selection changes, so the action stays disabled until a certificate row
		// is picked.
		objectTablePanel.registerAction(this);
	}

	@Override
	public void execute(String selectedFilePath)
	{
		// The handle is read at export time, not at construction, so the row selected when the
		// dialog closes is the one exported.
		new ExportCertTask(statusInfo, selectedFilePath, objectTablePanel
				.getSelectedObjectHandle()).execute();
	}
}
