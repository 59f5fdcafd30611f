/*
 * Builds the form for importing a certificate from a file. It has a path field with a browse
 * button, attribute templates for the certificate object and for its public key, and an import
 * button. That button passes the path and both edited templates to an ImportCertTask. The helper
 * methods create and store the fields that the other methods read, so the constructor must call
 * them before init or executeCommand can run. statusInfo must already be assigned, because
 * createAttrListPanel reads the field rather than a parameter.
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
import javax.swing.JTextField;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.BrowseAction;
import p11cat.controller.CommandAction;
import p11cat.controller.task.ImportCertTask;
import p11cat.view.CommandNodePanel;

/**
 * 
 * Class to import certificate
 * 
 */
class ImportCertPanel extends CommandNodePanel {
	private static final long serialVersionUID = -1527753523422324590L;

	private StatusInfo statusInfo;

    private ObjectTablePanel objectTablePanel;
    
    private JTextField fileField; 
    
    private OverwriteAttrPanel certAttrPanel;
    
    private OverwriteAttrPanel pubKeyAttrPanel;
    
    /**
     * Stores the new text field in fileField as a side effect; the statusInfo parameter carries
     * the same value as the field.
     */
    private JPanel createFilePanel(StatusInfo statusInfo) {
        JPanel panel = new JPanel();

        fileField = new JTextField(40);
        fileField.setText(""); //$NON-NLS-1$
        JLabel label = new JLabel(Messages.getString("P11CAT.ObjMng.Import.Cert.LabelFile")); //$NON-NLS-1$
        label.setLabelFor(fileField);

        // The browse action is given fileField, the same field that executeCommand later reads as
        // the path.
        JButton browseButton = new JButton(new BrowseAction(statusInfo, fileField, 
                Messages.getString("P11CAT.ObjMng.Import.Cert.BrowseTitle"))); //$NON-NLS-1$

        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel.add(label);
        panel.add(fileField);
        panel.add(browseButton);

        
        return panel;
    }

    /**
     * Reads the statusInfo field, not a parameter, so this must run after the constructor assigns
     * it.
     */
    private JPanel createAttrListPanel() {
    	JPanel panel = new JPanel();
    	

    	certAttrPanel = new OverwriteAttrPanel(statusInfo, 
    			Messages.getString("P11CAT.AttributeList.LabelCert")); //$NON-NLS-1$
    	certAttrPanel.setAttrArray(Constants.CREATE_CERT_ATTR_LIST);
    	
    	pubKeyAttrPanel = new OverwriteAttrPanel(statusInfo, 
    			Messages.getString("P11CAT.AttributeList.LabelPubKey")); //$NON-NLS-1$
    	pubKeyAttrPanel.setAttrArray(Constants.CREATE_PUB_KEY_ATTR_LIST); 
    	
    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    	panel.setBorder(BorderFactory.createTitledBorder(
    			Messages.getString("P11CAT.AttributeList.BorderTitle"))); //$NON-NLS-1$
    	
    	panel.add(certAttrPanel);
    	panel.add(Box.createRigidArea(new Dimension(0, 10)));
    	panel.add(pubKeyAttrPanel);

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
    public ImportCertPanel(StatusInfo statusInfo,
            ObjectTablePanel objectTablePanel) {
        // Assigned before the helper calls below, which depend on it.
        this.statusInfo = statusInfo;
        this.objectTablePanel = objectTablePanel;

        JButton runButton = new JButton(new CommandAction(Messages
                .getString("P11CAT.ObjMng.Import"), this)); //$NON-NLS-1$

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // The file row is added first, then the templates, then the button, all stacked vertically
        // with 10-pixel gaps.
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
		// Clears the path and resets both templates, so a revisited form starts without earlier
		// input.
		fileField.setText("");
		certAttrPanel.init();
		pubKeyAttrPanel.init();
	}

	/* (non-Javadoc)
	 * @see p11cat.view.CommandNodePanel#executeCommand(java.awt.event.ActionEvent)
	 */
	@Override
	public void executeCommand(ActionEvent e) {
		(new ImportCertTask(statusInfo, objectTablePanel, 
				fileField.getText(), 
				certAttrPanel.getAttributeList(), 
				pubKeyAttrPanel.getAttributeList())).execute();
	}
}
