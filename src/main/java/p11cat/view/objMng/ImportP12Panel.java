/*
 * Builds the form for importing a PKCS#12 file. One row holds a path field with a browse button
 * and a password field. Below it are three attribute templates, for the certificate, the public
 * key and the private key, followed by an import button that sends all of these to an
 * ImportP12Task. The helper methods create and store the fields, so the constructor assigns
 * statusInfo first and then calls them; init and executeCommand rely on both helpers having run.
 * The password is read from pwdField only when the import runs, and it is passed to the task as a
 * String.
 */
package p11cat.view.objMng;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.BrowseAction;
import p11cat.controller.CommandAction;
import p11cat.controller.task.ImportP12Task;
import p11cat.view.CommandNodePanel;

/**
 * 
 * Class to import PKCS#12 structure.
 * 
 */
class ImportP12Panel extends CommandNodePanel {
	private static final long serialVersionUID = -4053672527304846503L;

	private StatusInfo statusInfo;

    private ObjectTablePanel objectTablePanel;
    
    private JTextField fileField; 
    
    private JPasswordField pwdField;
    
    private OverwriteAttrPanel certAttrPanel;
    
    private OverwriteAttrPanel pubKeyAttrPanel;
    
    private OverwriteAttrPanel prvKeyAttrPanel;
    
    /**
     * Creates and stores both fileField and pwdField, which init and executeCommand read later.
     */
    private JPanel createFilePanel(StatusInfo statusInfo) {
        JPanel panel = new JPanel();

        // Twenty columns here, against forty in the certificate form, leaves room for the password
        // field on the same row.
        fileField = new JTextField(20);
        fileField.setText(""); //$NON-NLS-1$
        JLabel label = new JLabel(Messages.getString("P11CAT.ObjMng.Import.P12.LabelFile")); //$NON-NLS-1$
        label.setLabelFor(fileField);

        // The browse action is given fileField, the same field whose text is passed to the task.
        JButton browseButton = new JButton(new BrowseAction(statusInfo, fileField, 
                Messages.getString("P11CAT.ObjMng.Import.P12.BrowseTitle"))); //$NON-NLS-1$

        pwdField = new JPasswordField(20);
        pwdField.setText(""); //$NON-NLS-1$
        JLabel pwdLabel = new JLabel(Messages.getString("P11CAT.ObjMng.Import.P12.LabelPwd")); //$NON-NLS-1$
        pwdLabel.setLabelFor(pwdField);

        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        panel.add(label);
        panel.add(fileField);
        panel.add(browseButton);
        
        // A 10-pixel horizontal gap separates the file group from the password group in the flow
        // layout.
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        
        panel.add(pwdLabel);
        panel.add(pwdField);
        
        return panel;
    }

    /**
     * Uses the statusInfo field, so it depends on the constructor assigning it first.
     */
    private JPanel createAttrListPanel() {
    	JPanel panel = new JPanel();
    	

    	certAttrPanel = new OverwriteAttrPanel(statusInfo, 
    			Messages.getString("P11CAT.AttributeList.LabelCert")); //$NON-NLS-1$
    	certAttrPanel.setAttrArray(Constants.CREATE_CERT_ATTR_LIST);
    	
    	pubKeyAttrPanel = new OverwriteAttrPanel(statusInfo, 
    			Messages.getString("P11CAT.AttributeList.LabelPubKey")); //$NON-NLS-1$
    	pubKeyAttrPanel.setAttrArray(Constants.CREATE_PUB_KEY_ATTR_LIST); 
    	
    	// The private-key template is the one addition over the certificate import form.
    	prvKeyAttrPanel = new OverwriteAttrPanel(statusInfo, 
    			Messages.getString("P11CAT.AttributeList.LabelPrvKey")); //$NON-NLS-1$
    	prvKeyAttrPanel.setAttrArray(Constants.CREATE_PRV_KEY_ATTR_LIST); 

    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    	panel.setBorder(BorderFactory.createTitledBorder(
    			Messages.getString("P11CAT.AttributeList.BorderTitle"))); //$NON-NLS-1$
    	
    	panel.add(certAttrPanel);
    	panel.add(Box.createRigidArea(new Dimension(0, 10)));
    	panel.add(pubKeyAttrPanel);
    	panel.add(Box.createRigidArea(new Dimension(0, 10)));
    	panel.add(prvKeyAttrPanel);

    	return panel;
    }


    /**
     * Sole class constructor
     * 
     * @param statusInfo
     *            for status messages
     * @param objectTablePanel
     *            to update object table after execution
     */
    public ImportP12Panel(StatusInfo statusInfo,
            ObjectTablePanel objectTablePanel) {
        // Must precede the createAttrListPanel call below, which reads this field.
        this.statusInfo = statusInfo;
        this.objectTablePanel = objectTablePanel;

        JButton runButton = new JButton(new CommandAction(Messages
                .getString("P11CAT.ObjMng.Import"), this)); //$NON-NLS-1$

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(createFilePanel(statusInfo));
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
		// Clears both the path and the password before resetting the three templates, so a
		// revisited form carries no earlier entry.
		fileField.setText("");
		pwdField.setText("");
		certAttrPanel.init();
		pubKeyAttrPanel.init();
		prvKeyAttrPanel.init();
	}

	/* (non-Javadoc)
	 * @see p11cat.view.CommandNodePanel#executeCommand(java.awt.event.ActionEvent)
	 */
	@Override
	public void executeCommand(ActionEvent e) {
		(new ImportP12Task(statusInfo, objectTablePanel, 
				fileField.getText(), new String(pwdField.getPassword()), 
				certAttrPanel.getAttributeList(), 
				pubKeyAttrPanel.getAttributeList(), 
				prvKeyAttrPanel.getAttributeList())).execute();
	}
}
