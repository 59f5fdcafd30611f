package p11cat.view.objMng;

import javax.swing.JMenu;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.EnableAction;
import p11cat.controller.OpenCard2ExpandNodeAction;
import p11cat.controller.OpenCardAction;
import p11cat.controller.OpenCardExpandNodeAction;
import p11cat.view.CmdTreePanel;

/**
 * 
 * Panel for importing PKCS#12 files and certificates.
 * 
 */
class ImportPanel extends CmdTreePanel {

	private static final long serialVersionUID = -2605134128401024660L;

	/**
     * Sole class constructor
     * 
     * @param menu
     *            menu hosting this panel
     * @param statusInfo
     *            for giving feedback to user
     * @param objectTablePanel
     *            for the retrieve panel to refer back to
     * @param openObjMngAction
     *            to install path to go to entry panel before return panel is
     *            invoked
     */
    public ImportPanel(JMenu menu, StatusInfo statusInfo, ObjectTablePanel objectTablePanel,
                    OpenCardAction openObjMngAction) {
        super(
                Messages.getString("P11CAT.ObjMng.Import"), true); //$NON-NLS-1$
        
        addBackButtonPanel(objectTablePanel, Messages.getString("P11CAT.ButtonText.BackObjTable")); //$NON-NLS-1$
        
        // This second open-card action targets this import tree panel and is enabled only when a
        // user is logged in. It backs the toolbar button.
        OpenCardAction openCardAction = new OpenCardAction(this, EnableAction.EnableCondition.ST_LOGIN_USER);
        statusInfo.registerActionAtSlotTable(openCardAction);

        
        // Node indices 0 and 1 must match the order of the array given to addActions.
        OpenCardExpandNodeAction importP12Action = new OpenCardExpandNodeAction(
                Messages.getString("P11CAT.ObjMng.Import.P12"), 0, openCardAction, //$NON-NLS-1$
                new ImportP12Panel(statusInfo, objectTablePanel), EnableAction.EnableCondition.ALWAYS_TRUE);
  
        OpenCardExpandNodeAction importCertAction = new OpenCardExpandNodeAction(
                Messages.getString("P11CAT.ObjMng.Import.Cert"), 1, openCardAction, //$NON-NLS-1$
                new ImportCertPanel(statusInfo, objectTablePanel), EnableAction.EnableCondition.ALWAYS_TRUE);
  
        // Each menu entry opens the card given by the caller, then expands the matching node. It
        // is registered so its enabled state follows the login status.
        OpenCard2ExpandNodeAction importP12MenuAction = new OpenCard2ExpandNodeAction(openObjMngAction, importP12Action, EnableAction.EnableCondition.ST_LOGIN_USER);
        statusInfo.registerActionAtSlotTable(importP12MenuAction);
        
        OpenCard2ExpandNodeAction importCertMenuAction = new OpenCard2ExpandNodeAction(openObjMngAction, importCertAction, EnableAction.EnableCondition.ST_LOGIN_USER);
        statusInfo.registerActionAtSlotTable(importCertMenuAction);
        
       
        addActions(new OpenCardExpandNodeAction[] {
        		importP12Action, importCertAction});
        
        objectTablePanel.addToolBarButton(openCardAction, "/fileimport.png");

        // Menu entries are added in the same order as the tree nodes.
        menu.add(importP12MenuAction);
        menu.add(importCertMenuAction);
    }
}
