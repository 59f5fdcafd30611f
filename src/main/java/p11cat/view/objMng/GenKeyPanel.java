/*
 * Builds the form for generating a secret key. The combo box picks one of four mechanisms, a
 * single attribute panel shows the template for it, and the generate button passes the chosen
 * mechanism value, its label and the edited attributes to a GenKeyTask. mechStr, mech and keyAttr
 * are parallel arrays indexed by the combo selection, so a new mechanism needs an entry at the
 * same position in all three.
 */
package p11cat.view.objMng;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.CommandAction;
import p11cat.controller.task.GenKeyTask;
import p11cat.view.CommandNodePanel;

/**
 *
 * Class to contain the view code for the generate key panel.
 *
 */

class GenKeyPanel extends CommandNodePanel implements ActionListener {

	private static final long serialVersionUID = -8112655574224684904L;

	private static final String [] mechStr = {
		Messages.getString("P11CAT.ObjMng.Gen.Key.AES"),
		Messages.getString("P11CAT.ObjMng.Gen.Key.DES"),
		Messages.getString("P11CAT.ObjMng.Gen.Key.DES2"),
		Messages.getString("P11CAT.ObjMng.Gen.Key.DES3")
	};

	// PKCS#11 mechanisms: CKM_AES_KEY_GEN, CKM_DES_KEY_GEN, CKM_DES2_KEY_GEN, CKM_DES3_KEY_GEN
	private static final long [] mech = {
		4224L,
		288L,
		304L,
		305L
	};

	/**
	 * The three DES entries share one template, so switching among them reloads the same list and
	 * discards any edits.
	 */
	private static final Constants.Attr [][] keyAttr = {
		Constants.GEN_AES_KEY_ATTR_LIST,
		Constants.GEN_DESX_KEY_ATTR_LIST,
		Constants.GEN_DESX_KEY_ATTR_LIST,
		Constants.GEN_DESX_KEY_ATTR_LIST
	};

	private StatusInfo statusInfo;

	private ObjectTablePanel objectTablePanel;

	private JComboBox mechComboBox;

	private OverwriteAttrPanel keyAttrPanel;

	public GenKeyPanel(StatusInfo statusInfo,
			ObjectTablePanel objectTablePanel) {

		this.statusInfo = statusInfo;
		this.objectTablePanel = objectTablePanel;

		mechComboBox = new JComboBox<String>(mechStr);
		// Entry 0 matches the template that keyAttrPanel loads from keyAttr[0] below; changing
		// only one of these leaves the form out of step until the user picks again.
		mechComboBox.setSelectedItem(mechStr[0]);
		mechComboBox.addActionListener(this);

		JPanel mechPanel = new JPanel();
		mechPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		mechPanel.add(new JLabel(
				Messages.getString("P11CAT.ObjMng.Gen.Key.LabelMech")));
		mechPanel.add(mechComboBox);

		keyAttrPanel = new OverwriteAttrPanel(statusInfo,
				Messages.getString("P11CAT.AttributeList.LabelKey"));
		keyAttrPanel.setAttrArray(keyAttr[0]);
		// The border goes on the attribute panel itself, since this form has a single template and
		// no wrapping panel.
		keyAttrPanel.setBorder(BorderFactory.createTitledBorder(
				Messages.getString("P11CAT.AttributeList.BorderTitle")));

		JButton runButton = new JButton(new CommandAction(
				Messages.getString("P11CAT.ObjMng.Gen"), this)); //$NON-NLS-1$

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(mechPanel);
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(keyAttrPanel);
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(runButton);
	}


	/* (non-Javadoc)
	 * @see p11cat.view.NodePanel#init()
	 */
	@Override
	public void init() {
		keyAttrPanel.init();
	}


	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The cast holds because only mechComboBox is given this listener.
		JComboBox cb = (JComboBox)e.getSource();
		if (cb != null) {
			int selectedIndex = cb.getSelectedIndex();
			keyAttrPanel.setAttrArray(keyAttr[selectedIndex]);
		}

	}

	@Override
    public void executeCommand(ActionEvent e) {
    	// Read at click time: choosing the last entry yields index 3, so mech[3] (305), its label
    	// and the shared DES template contents go to the task.
    	int index = mechComboBox.getSelectedIndex();
    	(new GenKeyTask(statusInfo, objectTablePanel, mech[index], mechStr[index],
    			keyAttrPanel.getAttributeList())).execute();
    }
}
