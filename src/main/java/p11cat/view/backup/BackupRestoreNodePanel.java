/*
 * Stacks one button per action in a single column with 5-pixel gaps and a 20-pixel left indent.
 * init does nothing.
 */
package p11cat.view.backup;

import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;

import p11cat.view.NodePanel;

class BackupRestoreNodePanel extends NodePanel {
	private static final long serialVersionUID = -361257536203935131L;

	public BackupRestoreNodePanel(Action[] actions) {
		setLayout(new GridLayout(0, 1, 0, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));

		for (int i = 0; i < actions.length; i++) {
			add(new JButton(actions[i]));
		}
	}

	@Override
	public void init() {
	}
}
