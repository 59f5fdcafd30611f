package p11cat.controller;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import p11cat.Messages;
import p11cat.view.LinkLabel;
import p11cat.view.P11CAT;

/**
 * Action for showing about dialog
 * 
 */
public class ShowAboutDialogAction extends AbstractAction
{
	private static final long serialVersionUID = 158062450902949653L;
	private P11CAT owner;
	
	private JOptionPane createOptionPane()
	{
		URL imageURL = getClass().getResource("/cryptoserver.jpg");
		ImageIcon icon = new ImageIcon(imageURL);
		// Width 500 with height -1 scales the image while keeping its aspect ratio.
		icon.setImage(icon.getImage().getScaledInstance(500, -1, Image.SCALE_SMOOTH));

		// Components to display
		Object[] args = {P11CAT.P11CAT_VERSION};
		JLabel label1 = new JLabel(Messages.getString("P11CAT.About.Msg1", args));
		JLabel label2 = new JLabel(Messages.getString("P11CAT.About.Msg2a", args));
		LinkLabel label3 = new LinkLabel(Messages.getString("P11CAT.About.Link.Everaldo"), Messages.getString("P11CAT.About.Msg2b"));
		JLabel label4 = new JLabel(Messages.getString("P11CAT.About.Msg3"));
		LinkLabel label5 = new LinkLabel(Messages.getString("P11CAT.About.Link.LGPL"), Messages.getString("P11CAT.About.Msg4a"));
		JLabel label6 = new JLabel(Messages.getString("P11CAT.About.Msg4b"));
		
		//Create a panel that uses GridBagLayout to display messages and links:
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		// Add components
		// Labels (and links) are spread over three columns: can use column 1 & 2
		// as one large column with all labels, column 3 for link labels
		c.gridwidth = 3;
		c.gridx = 0; c.gridy = 0;
		panel.add(label1, c);
		c.gridwidth = 2;
		c.gridx = 0; c.gridy = 1;
		panel.add(label2, c);
		c.gridwidth = 1;
		c.gridx = 2; c.gridy = 1;
		panel.add(label3, c);
		c.gridwidth = 3;
		c.gridx = 0; c.gridy = 2;
		panel.add(label4, c);
		c.gridwidth = 1;
		c.gridx = 0; c.gridy = 3;
		panel.add(label5, c);
		c.gridwidth = 2;
		c.gridx = 1; c.gridy = 3;
		panel.add(label6, c);
		
		JOptionPane optionPane = new JOptionPane();
		optionPane.setIcon(icon);
		optionPane.setMessage(panel);
		
		// Sizes
		optionPane.setMaximumSize(new Dimension(500, 500));
		
		// Information message type:
		optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
		
		// Empty border adds padding on the bottom and right edges only.
		optionPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 10));
		return optionPane;
	}

	public ShowAboutDialogAction(P11CAT owner)
	{
		super(Messages.getString("P11CAT.About"));
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// OptionPane for holding the components:
		JOptionPane optionPane = createOptionPane();
		
		// Create dialog:
		String dialogTitle = Messages.getString("P11CAT.About.DialogTitle");
		// The dialog comes from the option pane, so its default OK button closes it.
		JDialog dialog = optionPane.createDialog(dialogTitle);
		
		// Position the dialog relative to the owner:
		dialog.setLocationRelativeTo(owner);

		dialog.setVisible(true);
	}
}
