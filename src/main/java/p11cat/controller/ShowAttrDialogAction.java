package p11cat.controller;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import p11cat.Messages;
import p11cat.view.AttrTemplatePanel;

/**
 * Action for showing dialog for providing attribute template values
 * 
 */
public class ShowAttrDialogAction extends AbstractAction
{
	private static final long serialVersionUID = 8601602042165324385L;
	private JTextField textField;
	private AttrTemplatePanel attrTemplatePanel;
	private JDialog dialog;
	
	/**
	 * Creates buttons panel for the dialog
	 * @return The buttons panel
	 */
	private JPanel createButtonsPanel()
	{
		JPanel buttonsPanel = new JPanel();
		JButton okButton = new JButton(Messages.getString("P11CAT.ButtonText.Ok"));
		// Only OK writes back to the text field; Cancel leaves it as it was, though the panel
		// keeps its edits until the next init.
		okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// OK: Update the associated textfield with the list from
					// the attribute template panel
					textField.setText(attrTemplatePanel.getAttributeList());
					// Hide the dialog:
					dialog.setVisible(false);
				}
			});
		JButton cancelButton = new JButton(Messages.getString("P11CAT.ButtonText.Cancel"));
		cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					//Hide the dialog:
					dialog.setVisible(false);
				}
			});
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		return buttonsPanel;
	}

	public ShowAttrDialogAction(String actionString, JTextField textField, AttrTemplatePanel attrTemplatePanel)
	{
		super(actionString);
		// Remember textfield for updating
		this.textField = textField;
		// Remember attr template panel for updating it
		this.attrTemplatePanel = attrTemplatePanel;
		
		// Setup dialog:
		this.dialog = new JDialog();
		this.dialog.setTitle(actionString);
		
		// Modal, so actionPerformed blocks in setVisible until OK or Cancel hides the dialog.
		this.dialog.setModal(true);

		this.dialog.setLocationRelativeTo(null);
		// The preferred size is set before pack so that pack applies 500x400 rather than the
		// content size.
		dialog.setPreferredSize(new Dimension(500, 400));

		// The panel instance is moved into this dialog, so it cannot also be shown elsewhere at
		// the same time.
		Container cp = this.dialog.getContentPane();
		// Add the attribute template panel to the center:
		cp.add(attrTemplatePanel, BorderLayout.CENTER);
		// add the ok & cancel buttons
		cp.add(createButtonsPanel(), BorderLayout.SOUTH);
		
		dialog.pack();
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Update the textfield value to the attribute template panel:
		attrTemplatePanel.init(textField.getText());
		
		// Position the dialog relative to the edited text field.
		dialog.setLocationRelativeTo(textField);
		dialog.setVisible(true);
	}
}
