/*
 * Deletes the objects selected in the object table after the user confirms. The action is enabled
 * only while at least one row is selected.
 */
package p11cat.controller;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.task.DeleteObjectsTask;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * This action deletes the selected objects after a confirmation
 *
 */
public class DeleteObjectsAction extends EnableAction {

	private static final long serialVersionUID = 3023967847682651108L;

	private StatusInfo statusInfo;

	private ObjectTablePanel objectTablePanel;
	
	public DeleteObjectsAction(StatusInfo statusInfo, ObjectTablePanel objectTablePanel) {
		super(Messages.getString("P11CAT.ObjMng.Delete"),
			  EnableCondition.OT_OBJECTS_SELECTED);
		
		this.statusInfo = statusInfo;
		this.objectTablePanel = objectTablePanel;
		
		// The constructor leaves the action disabled, so registering with the panel is what lets
		// its selection state be checked against OT_OBJECTS_SELECTED.
		objectTablePanel.registerAction(this);
	}
	
	public void actionPerformed(ActionEvent event) {
		// Parenting the dialog to the object table panel places it over that panel.
		int res = JOptionPane.showConfirmDialog(
					objectTablePanel, 
					Messages.getString("P11CAT.ObjMng.Delete.DialogMsg"), 
					Messages.getString("P11CAT.ObjMng.Delete.DialogTitle"), 
					JOptionPane.YES_NO_OPTION);
		if (res != JOptionPane.YES_OPTION) {
			return;
		}
		
		// The task receives the ObjectTable itself, not a list of the selected rows.
		new DeleteObjectsTask(statusInfo, objectTablePanel.getObjectTable()).execute();
	}
}
