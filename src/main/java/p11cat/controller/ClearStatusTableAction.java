/*
 * Icon-only action that empties the status table, but only after the user answers Yes in a
 * confirmation dialog.
 */
package p11cat.controller;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import p11cat.Messages;
import p11cat.view.StatusTable;

/**
 * This clears the status info table on the stauts panel. Before
 * clearing it asks the user for a confirmation.
 * 
 */
public class ClearStatusTableAction extends AbstractAction {

    private static final long serialVersionUID = -2987184654518457247L;

    private StatusTable statusTable;
    
    public ClearStatusTableAction(StatusTable statusTable) {
        // Called without a name, so only the icon and the tooltip set below identify the action.
        super();
        this.statusTable = statusTable;
        putValue(SMALL_ICON, 
                 new ImageIcon(getClass().getResource("/editdelete.png")));
        putValue(SHORT_DESCRIPTION, 
                 Messages.getString("P11CAT.StatusPanel.ToolTip.Clear"));
    }
    
    public void actionPerformed(ActionEvent e) {
        // A null parent makes JOptionPane use a default frame rather than the window holding the
        // table.
        int result = 
            JOptionPane.showConfirmDialog(null, 
                    Messages.getString("P11CAT.StatusPanel.ClearDialogMsg"),
                    Messages.getString("P11CAT.StatusPanel.ClearDialogTitle"),
                    JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, leaves the table unchanged.
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        statusTable.clear();
    }

}
