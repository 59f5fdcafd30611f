/*
 * A panel where the user picks a backup file and runs a BackupInfoTask on it, with results shown
 * in a headerless table. The show button is a ListenerButton built from the file field and a
 * CommandAction bound to this panel, and that action leads to executeCommand. init resets the file
 * field, swaps in an empty model and disables the button.
 */
package p11cat.view.backup;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.BrowseAction;
import p11cat.controller.CommandAction;
import p11cat.controller.task.BackupInfoTask;
import p11cat.model.InfoTableModel;
import p11cat.view.CommandNodePanel;
import p11cat.view.ListenerButton;
import p11cat.view.Table;

class BackupInfoPanel extends CommandNodePanel {
	private static final long serialVersionUID = 4062372843421784860L;

	private StatusInfo statusInfo;
	private JTextField fileField;
	private Table table;

	private ListenerButton showButton;

	private JPanel createFilePanel(StatusInfo statusInfo) {
		JPanel panel = new JPanel();

		// fileField and showButton are created here, so this method must run before init or
		// executeCommand. The constructor makes sure of that.
		fileField = new JTextField(30);
		fileField.setText(""); //$NON-NLS-1$
		JLabel fileLabel = new JLabel(Messages.getString("P11CAT.BackupRestore.Info.LabelFile")); //$NON-NLS-1$
		fileLabel.setLabelFor(fileField);
		JButton browseButton = new JButton(new BrowseAction(statusInfo, fileField, Messages.getString("P11CAT.BackupRestore.Info.BrowseTitle"))); //$NON-NLS-1$

		JTextField[] textFields = new JTextField[] { fileField };
		CommandAction action = new CommandAction(Messages.getString("P11CAT.BackupRestore.Info.ButtonText"), this); //$NON-NLS-1$
		// The file field is handed to ListenerButton together with the action.
		showButton = new ListenerButton(action, textFields);

		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel.add(fileLabel);
		panel.add(fileField);
		panel.add(browseButton);
		panel.add(showButton);

		return panel;
	}

	public BackupInfoPanel(StatusInfo statusInfo) {
		this.statusInfo = statusInfo;

		table = new Table();
		table.setModel(new InfoTableModel(null, null));
		table.setTableHeader(null);
		table.setFocusable(false);
		table.setRowSelectionAllowed(false);
		// The border is drawn in the background colour. The viewport starts at 100 by 75 pixels.
		table.setBorder(BorderFactory.createLineBorder(table.getBackground()));
		table.setPreferredScrollableViewportSize(new Dimension(100, 75));

		JScrollPane scrollPane = new JScrollPane(table);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(createFilePanel(statusInfo));
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(new JScrollPane(scrollPane));
		add(Box.createRigidArea(new Dimension(0, 10)));
	}

	@Override
	public void init() {
		fileField.setText(""); //$NON-NLS-1$
		// A new model replaces the earlier results instead of removing rows from the old one.
		table.setModel(new InfoTableModel(null, null));
		showButton.setEnabled(false);
	}

	@Override
	public void executeCommand(ActionEvent event) {
		// The path is read when the command runs, so the text in the field at the time of the
		// click, typed or browsed, is what the task gets.
		BackupInfoTask task = new BackupInfoTask(statusInfo, table, fileField.getText());
		task.execute();
	}
}
