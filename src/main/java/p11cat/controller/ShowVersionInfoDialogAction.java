package p11cat.controller;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import p11cat.Messages;
import p11cat.P11;
import p11cat.view.P11CAT;

/**
 * Action which shows information dialog with version info.
 * It's packaged as action, so menu item bound to this action 
 * can be disabled if no lib is loaded.
 * 
 */
public class ShowVersionInfoDialogAction extends AbstractAction {

    /** Serialization ID */
    private static final long serialVersionUID = 4885658854905261762L;

    /** Main application window */
    private P11CAT p11cat;

    /**
     * Constructor.
     * @param p11cat Main application window
     */
    public ShowVersionInfoDialogAction(P11CAT p11cat) {
        super(Messages.getString("P11CAT.About.VersionInfo"));
        this.p11cat = p11cat;
    }

    /** 
     * Shows information dialog with version info.
     */ 
    public void actionPerformed(ActionEvent e) {
        // The program version is a constant, while the library versions are read from P11 each time
        // the dialog opens.
        String msg = Messages.getString("P11CAT.About.VersionInfo.Msg", 
                new Object[] {P11CAT.P11CAT_VERSION, P11.getLibVersions()});
        JOptionPane optionPane = new JOptionPane();
        optionPane.setMessage(msg);
        optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
        // The empty border only pads the message. The dialog is built from this pane, so the
        // padding must be set before createDialog.
        optionPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JDialog dialog = optionPane.createDialog(Messages.getString("P11CAT.About.VersionInfo"));
        // Centering on the main window keeps the dialog over the application and not at the screen
        // origin.
        dialog.setLocationRelativeTo(p11cat);
        dialog.setVisible(true);
    }
}
