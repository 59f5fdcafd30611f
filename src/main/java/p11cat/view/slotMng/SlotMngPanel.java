package p11cat.view.slotMng;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.EnableAction;
import p11cat.controller.OpenCardAction;
import p11cat.controller.OpenCardExpandNodeAction;
import p11cat.view.CmdTreePanel;
import p11cat.view.ToolBar;

/**
 * Responsible for managing the slot and token. This is the parent panel for the token related commands.
 */
public class SlotMngPanel extends CmdTreePanel {

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -1796566359059987083L;

	/**
	 * Manages the slot and token related tasks.
	 * Registers all the actions of the commands in this panel at the slot table.
	 * 
	 * @param menuBar - Menu bar of the application.
	 * @param toolBar - Tool bar of the application.
	 * @param statusInfo - Access to the current application state.
	 */
	public SlotMngPanel(JMenuBar menuBar, 
	                                ToolBar toolBar,
	                                StatusInfo statusInfo) {
        // The true flag is passed to CmdTreePanel as shown.
        super(Messages.getString("P11CAT.SlotMng"), true); //$NON-NLS-1$
        
        addTitlePanel();
                        
        // The top-level action opens this panel, and each sub-action below is tied to it.
        OpenCardAction slotMngAction = new OpenCardAction(this,
                EnableAction.EnableCondition.ST_NO_LOGIN_OR_LOGGED_SLOT_SELECTED);
        // Each action is registered at the slot table so its enabled state follows that action's
        // EnableCondition when the slot selection or login changes.
        statusInfo.registerActionAtSlotTable(slotMngAction);
        
        // The numbers 0 to 3 give the node positions and must match the order of the actions array
        // passed to addActions.
        OpenCardExpandNodeAction initTokenAction = new OpenCardExpandNodeAction(
        		Messages.getString("P11CAT.SlotMng.InitToken"), //$NON-NLS-1$
        		0,
        		slotMngAction,
        		new InitTokenPanel(statusInfo, this),
        		EnableAction.EnableCondition.ST_FOR_INIT_TOKEN);
        statusInfo.registerActionAtSlotTable(initTokenAction);
        OpenCardExpandNodeAction initPinAction = new OpenCardExpandNodeAction(
        		Messages.getString("P11CAT.SlotMng.InitPin"), //$NON-NLS-1$
        		1, 
        		slotMngAction, 
        		new InitPinPanel(statusInfo, this),
        		EnableAction.EnableCondition.ST_LOGIN_SO_AND_PIN_NOT_INIT);
        statusInfo.registerActionAtSlotTable(initPinAction);
        OpenCardExpandNodeAction setPinAction = new OpenCardExpandNodeAction(
        		Messages.getString("P11CAT.SlotMng.SetPin"), //$NON-NLS-1$
        		2, 
        		slotMngAction, 
        		new SetPinPanel(statusInfo, this),
        		EnableAction.EnableCondition.ST_LOGIN_SO_ONLY_OR_USER_ONLY);
        statusInfo.registerActionAtSlotTable(setPinAction);
        OpenCardExpandNodeAction deleteSOAction = new OpenCardExpandNodeAction(
        		Messages.getString("P11CAT.SlotMng.DeleteSO"), //$NON-NLS-1$
        		3, 
        		slotMngAction, 
        		new DeleteSOPanel(statusInfo, this),
        		EnableAction.EnableCondition.ST_LOGIN_ADMIN_AND_TOKEN_INIT);
        statusInfo.registerActionAtSlotTable(deleteSOAction);
        // The same action objects drive the tree, the menu and the enabled state, so disabling one
        // affects all three.
        OpenCardExpandNodeAction[] actions = 
        	{initTokenAction, initPinAction, setPinAction, deleteSOAction};
        addActions(actions);
        
        toolBar.addButton(slotMngAction, "/kfm.png"); //$NON-NLS-1$
        JMenu slotMngMenu = new JMenu(slotMngAction);
        slotMngMenu.add(initTokenAction);
        slotMngMenu.add(initPinAction);
        slotMngMenu.add(setPinAction);
        // The separator keeps the destructive delete command apart from the PIN and token
        // commands.
        slotMngMenu.addSeparator();
        slotMngMenu.add(deleteSOAction);
        menuBar.add(slotMngMenu);
	}
}
