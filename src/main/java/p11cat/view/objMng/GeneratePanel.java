/*
 * Assembles the tree node for key and key-pair generation, with a back button to the object table,
 * and wires four child forms into both the tree and a menu. A single OpenCardAction opens this
 * node, is gated on a logged-in user, and also backs a toolbar button on the object table. Four
 * expand actions, numbered 0 to 3, each show one child form. Four menu actions pair
 * openObjMngAction with one of those expand actions so the menu can reach the child form directly.
 * The index given to each expand action matches its position in the array passed to addActions,
 * and the menu items follow that same order.
 */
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
 * Class to contain panel for key/key pair generation
 * 
 */
class GeneratePanel extends CmdTreePanel {

	private static final long serialVersionUID = 267102136665317611L;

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
	public GeneratePanel(JMenu menu, StatusInfo statusInfo, ObjectTablePanel objectTablePanel, OpenCardAction openObjMngAction) {
        super(
                Messages.getString("P11CAT.ObjMng.Gen"), true); //$NON-NLS-1$
        
        // Returns the user to the object table panel passed in.
        addBackButtonPanel(objectTablePanel, Messages.getString("P11CAT.ButtonText.BackObjTable")); //$NON-NLS-1$
        
        OpenCardAction openCardAction = new OpenCardAction(this, EnableAction.EnableCondition.ST_LOGIN_USER);
        // Registered with statusInfo together with its ST_LOGIN_USER condition, as is each menu
        // action below.
        statusInfo.registerActionAtSlotTable(openCardAction);
        

        
        // Child actions use ALWAYS_TRUE and are not registered with statusInfo; the login gate
        // sits on openCardAction and on the menu actions.
        OpenCardExpandNodeAction keyAction = new OpenCardExpandNodeAction(
                Messages.getString("P11CAT.ObjMng.Gen.Key"), 0, openCardAction, //$NON-NLS-1$
                new GenKeyPanel(statusInfo, objectTablePanel), EnableAction.EnableCondition.ALWAYS_TRUE);
        
        OpenCardExpandNodeAction keyPairAction = new OpenCardExpandNodeAction(
                Messages.getString("P11CAT.ObjMng.Gen.KeyPair"), 1, openCardAction, //$NON-NLS-1$
                new GenKeyPairPanel(statusInfo, objectTablePanel), EnableAction.EnableCondition.ALWAYS_TRUE);
        
        OpenCardExpandNodeAction keyFromFileAction = new OpenCardExpandNodeAction(
                Messages.getString("P11CAT.ObjMng.Gen.KeyFromFile"), 2, openCardAction, //$NON-NLS-1$
                new GenKeyFromFilePanel(statusInfo, objectTablePanel), EnableAction.EnableCondition.ALWAYS_TRUE);
        
        OpenCardExpandNodeAction keyPairFromFileAction = new OpenCardExpandNodeAction(
                Messages.getString("P11CAT.ObjMng.Gen.KeyPairFromFile"), 3, openCardAction, //$NON-NLS-1$
                new GenKeyPairFromFilePanel(statusInfo, objectTablePanel), EnableAction.EnableCondition.ALWAYS_TRUE);
    
        // Per the constructor javadoc, openObjMngAction sets up the path to the entry panel before
        // the key form is shown.
        OpenCard2ExpandNodeAction keyMenuAction = new OpenCard2ExpandNodeAction(openObjMngAction, keyAction, EnableAction.EnableCondition.ST_LOGIN_USER);
        statusInfo.registerActionAtSlotTable(keyMenuAction);
        
        OpenCard2ExpandNodeAction keyPairMenuAction = new OpenCard2ExpandNodeAction(openObjMngAction, keyPairAction, EnableAction.EnableCondition.ST_LOGIN_USER);
        statusInfo.registerActionAtSlotTable(keyPairMenuAction);
        
        OpenCard2ExpandNodeAction keyFromFileMenuAction = new OpenCard2ExpandNodeAction(openObjMngAction, keyFromFileAction, EnableAction.EnableCondition.ST_LOGIN_USER);
        statusInfo.registerActionAtSlotTable(keyFromFileMenuAction);
        
        OpenCard2ExpandNodeAction keyPairFromFileMenuAction = new OpenCard2ExpandNodeAction(openObjMngAction, keyPairFromFileAction, EnableAction.EnableCondition.ST_LOGIN_USER);
        statusInfo.registerActionAtSlotTable(keyPairFromFileMenuAction);
        
        // The order here must match the indices 0 to 3 given to the expand actions above.
        addActions(new OpenCardExpandNodeAction[] {
        		keyAction,  keyPairAction, keyFromFileAction, keyPairFromFileAction});
        
        // Reuses openCardAction, so the toolbar button on the object table shares its enable
        // condition and its target.
        objectTablePanel.addToolBarButton(openCardAction, "/filenew.png");

        // Menu items are added in the same order as the tree children.
        menu.add(keyMenuAction);
        menu.add(keyPairMenuAction);
        menu.add(keyFromFileMenuAction);
        menu.add(keyPairFromFileMenuAction);
    }

}
