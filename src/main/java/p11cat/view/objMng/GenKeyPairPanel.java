/*
 * Builds the form for generating a key pair. A combo box picks the mechanism, two attribute panels
 * show the public-key and private-key templates for it, and the generate button hands everything
 * to a GenKeyPairTask. The four static arrays mechStr, mech, pubKeyAttr and prvKeyAttr run in
 * parallel by combo index. actionPerformed uses that index to swap both templates, and
 * executeCommand uses it to pick the mechanism value and its display name. createAttrListPanel
 * must run after statusInfo is set, because it passes that field to both attribute panels.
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
import p11cat.controller.task.GenKeyPairTask;
import p11cat.view.CommandNodePanel;

/**
*
* Class to contain the view code for the generate key pair panel.
*
*/

class GenKeyPairPanel extends CommandNodePanel implements ActionListener {
	private static final long serialVersionUID = -5509902926592234712L;

	private static final String [] mechStr = {
		Messages.getString("P11CAT.ObjMng.Gen.KeyPair.RSA"),
		Messages.getString("P11CAT.ObjMng.Gen.KeyPair.ECC")
	};

	// PKCS#11 mechanisms: CKM_RSA_PKCS_KEY_PAIR_GEN, CKM_ECDSA_KEY_PAIR_GEN
	private static final long [] mech = {
		0L,
		4160L
	};

	/**
	 * Indexed like mechStr. Slot 0 must hold the templates for the entry the combo box starts on,
	 * because createAttrListPanel loads slot 0 without consulting the combo.
	 */
	private static final Constants.Attr [][] pubKeyAttr = {
		Constants.GEN_RSA_PUB_KEY_ATTR_LIST,
		Constants.GEN_ECC_PUB_KEY_ATTR_LIST
	};

	private static final Constants.Attr [][] prvKeyAttr = {
		Constants.GEN_RSA_PRV_KEY_ATTR_LIST,
		Constants.GEN_ECC_PRV_KEY_ATTR_LIST
	};

	private StatusInfo statusInfo;

	private ObjectTablePanel objectTablePanel;

	private JComboBox mechComboBox;

	private OverwriteAttrPanel pubKeyAttrPanel;

	private OverwriteAttrPanel prvKeyAttrPanel;

	/**
	 * Creates and stores both attribute panels as a side effect, so init, actionPerformed and
	 * executeCommand depend on the constructor having called it.
	 */
	private JPanel createAttrListPanel() {
		JPanel panel = new JPanel();

		pubKeyAttrPanel = new OverwriteAttrPanel(statusInfo,
				Messages.getString("P11CAT.AttributeList.LabelPubKey"));
		pubKeyAttrPanel.setAttrArray(pubKeyAttr[0]);

		prvKeyAttrPanel = new OverwriteAttrPanel(statusInfo,
				Messages.getString("P11CAT.AttributeList.LabelPrvKey"));
		prvKeyAttrPanel.setAttrArray(prvKeyAttr[0]);

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(
				Messages.getString("P11CAT.AttributeList.BorderTitle")));

		panel.add(pubKeyAttrPanel);
		panel.add(Box.createRigidArea(new Dimension(0, 10)));
		panel.add(prvKeyAttrPanel);

		return panel;
	}

	public GenKeyPairPanel(StatusInfo statusInfo,
			ObjectTablePanel objectTablePanel) {

		this.statusInfo = statusInfo;
		this.objectTablePanel = objectTablePanel;

		mechComboBox = new JComboBox<String>(mechStr);
		// Starting on entry 0 keeps the combo in step with the templates that createAttrListPanel
		// loads from slot 0.
		mechComboBox.setSelectedItem(mechStr[0]);
		mechComboBox.addActionListener(this);

		JPanel mechPanel = new JPanel();
		mechPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		mechPanel.add(new JLabel(
				Messages.getString("P11CAT.ObjMng.Gen.KeyPair.LabelMech")));
		mechPanel.add(mechComboBox);

		JButton runButton = new JButton(new CommandAction(
				Messages.getString("P11CAT.ObjMng.Gen"), this)); //$NON-NLS-1$

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(mechPanel);
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(createAttrListPanel());
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(runButton);
	}

	/* (non-Javadoc)
	 * @see p11cat.view.NodePanel#init()
	 */
	@Override
	public void init() {
		pubKeyAttrPanel.init();
		prvKeyAttrPanel.init();
	}


	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The cast holds because only the mechanism combo box registers this panel as its
		// listener; the run button reaches executeCommand through CommandAction instead.
		JComboBox cb = (JComboBox)e.getSource();
		if (cb != null) {
			int selectedIndex = cb.getSelectedIndex();

			pubKeyAttrPanel.setAttrArray(pubKeyAttr[selectedIndex]);
			prvKeyAttrPanel.setAttrArray(prvKeyAttr[selectedIndex]);
		}

	}
	@Override
    public void executeCommand(ActionEvent e) {
    	// The index is read at click time. For example, picking the second entry gives index 1, so
    	// the task receives mech[1] (4160), its label and the edited contents of the ECC
    	// templates.
    	int index = mechComboBox.getSelectedIndex();
    	(new GenKeyPairTask(statusInfo, objectTablePanel, mech[index],
    			mechStr[index],
    			pubKeyAttrPanel.getAttributeList(),
    			prvKeyAttrPanel.getAttributeList())).execute();
    }
}
