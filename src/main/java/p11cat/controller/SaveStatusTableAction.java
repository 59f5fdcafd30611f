/*
 * Saves the status table to a file the user picks in a save dialog, pre-filling a file name built
 * from a message template and the current time. The action sets no text name, only an icon and a
 * tooltip.
 */
package p11cat.controller;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import p11cat.Messages;
import p11cat.view.StatusTable;

/**
 * AbstractAction for saving the status table into a file, suggesting a file
 * name with a timestamp
 * 
 */
public class SaveStatusTableAction extends AbstractAction
{
	private static final long serialVersionUID = 246275709671143841L;
	private StatusTable statusTable;
	
	public SaveStatusTableAction(StatusTable statusTable)
	{
		this.statusTable = statusTable;
		
		URL iconURL = getClass().getResource("/filesave.png");
		Icon icon = new ImageIcon(iconURL);
		putValue(Action.SMALL_ICON, icon);
		putValue(Action.SHORT_DESCRIPTION, Messages.getString("P11CAT.StatusPanel.ToolTip.Save"));
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		JFileChooser chooser = new JFileChooser();
		
		// Generate a default filename with timestamp:
		Date date = new Date();
		// The pattern gives 14 digits, from year down to seconds, with no separators, so the
		// suggested names sort in time order.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeString = formatter.format(date);
		Object[] params = { timeString };
		String filename = Messages.getString("P11CAT.StatusPanel.Filename", params);
		chooser.setSelectedFile(new File(filename));
		
		// Open save dialog:
		int result = chooser.showSaveDialog(null);
		// Get user selection:
		File selectedFile = chooser.getSelectedFile();
		
		// Save file
        if(selectedFile != null && result == JFileChooser.APPROVE_OPTION)
        {
        	// This is reached only when the dialog is approved; unlike FileChooserAction, an
        	// existing file is not confirmed before it is saved.
        	statusTable.save(selectedFile);
        }
	}
}
