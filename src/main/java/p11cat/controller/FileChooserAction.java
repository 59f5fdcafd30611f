package p11cat.controller;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import p11cat.Messages;
import p11cat.StatusInfo;

/**
 * Abstract action responsible for showing the browse dialog for choosing a
 * file. Subclasses need to implement logic for actually performing some task on
 * the file, and should choose if the browse dialog is for opening or saving a
 * file
 * 
 */
public abstract class FileChooserAction extends EnableAction
{
	private static final long serialVersionUID = 3608690441919981163L;
	private JFileChooser chooser;
	private boolean isOpenDialog;
	protected StatusInfo statusInfo;

	/**
	 * Inits 
	 * @param name Name of action (and menu item)
	 * @param dialogTitle Title of Browse dialog
	 * @param isOpenDialog true for open dialog, false for save dialog
	 * @param statusInfo Class with information about application status
	 * @param condition Condition for enabling the action
	 */
	public FileChooserAction(String name, String dialogTitle, boolean isOpenDialog, StatusInfo statusInfo,
			EnableCondition condition)
	{
		super(name, condition);

		chooser = new JFileChooser();
		chooser.setDialogTitle(dialogTitle);
		this.isOpenDialog = isOpenDialog;
		
		this.statusInfo = statusInfo;
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Every chooser action shares one StatusInfo, so the directory remembered here is the same
		// whichever action last used a file dialog.
		File lastDirectory = statusInfo.getLastDirectory();
		if(lastDirectory != null)
			chooser.setCurrentDirectory(lastDirectory);
		
		// Open dialog
		int result = isOpenDialog ? chooser.showOpenDialog(null) : chooser.showSaveDialog(null);
		// A selected file can remain set even when the dialog is cancelled, so the result code
		// below has to be checked as well.
		File selectedFile = chooser.getSelectedFile();

		//If there is a valid value to work with
		if (selectedFile != null && (result == JFileChooser.APPROVE_OPTION))
		{
			// Remember the last used directory:
			statusInfo.setLastDirectory(chooser.getCurrentDirectory());
			
			// Check if file exists:
			if (!isOpenDialog && selectedFile.exists())
			{
				// Only save dialogs ask about overwriting; any answer but Yes, including closing
				// the prompt, abandons the operation without calling execute.
				int option = JOptionPane.showConfirmDialog(chooser,				 // Parent
						Messages.getString("P11CAT.FileExistsDialog.Message"),  // Message
						Messages.getString("P11CAT.FileExistsDialog.Title"),     // Dialog title
						JOptionPane.YES_NO_OPTION);
				if(option != JOptionPane.YES_OPTION)
				{
					return;
				}
			}
			
			// Run the operation of the subclass that is executed after choosing a file:
			execute(selectedFile.getPath());
		}
	}

	/**
	 * Called only after the user approved a file and, when saving over an existing one, confirmed
	 * the overwrite.
	 */
	public abstract void execute(String selectedFilePath);
}
