/*
 * Builds the Info section of the command tree: one action that opens the default card, and three
 * child actions that expand nodes for library, slot and token information, each tied to its own
 * panel. The same action objects go into the tree, the toolbar button and the Info menu, so a
 * change to an action's enabled state shows in all three places. The actions registered with
 * StatusInfo's slot table are exactly those with a slot-dependent enable condition; the library
 * entry uses ALWAYS_TRUE and is not registered.
 */
package p11cat.view.info;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.EnableAction;
import p11cat.controller.OpenCardAction;
import p11cat.controller.OpenCardExpandNodeAction;
import p11cat.view.CmdTreePanel;
import p11cat.view.ToolBar;

public class InfoPanel extends CmdTreePanel
{
	private static final long serialVersionUID = -931039273488166799L;

	public InfoPanel(final JMenuBar menuBar, final ToolBar toolBar, final StatusInfo info)
	{
		super(Messages.getString("P11CAT.Info"), false); //$NON-NLS-1$
		addTitlePanel();

		OpenCardAction openDefaultCardAction = new OpenCardAction(this,
						EnableAction.EnableCondition.ST_IS_P11_INIT);
		info.registerActionAtSlotTable(openDefaultCardAction);

		OpenCardExpandNodeAction cryptokiInfoAction = new OpenCardExpandNodeAction(
						Messages.getString("P11CAT.Info.CryptokiInfo"), 0, openDefaultCardAction, //$NON-NLS-1$
						new CryptokiInfoPanel(info), EnableAction.EnableCondition.ALWAYS_TRUE);

		OpenCardExpandNodeAction slotInfoAction = new OpenCardExpandNodeAction(Messages
						.getString("P11CAT.Info.SlotInfo"), 1, openDefaultCardAction, //$NON-NLS-1$
						new SlotInfoPanel(info), EnableAction.EnableCondition.ST_SLOT_SELECTED_NO_ERROR);
		info.registerActionAtSlotTable(slotInfoAction);

		OpenCardExpandNodeAction tokenInfoAction = new OpenCardExpandNodeAction(Messages
						.getString("P11CAT.Info.TokenInfo"), 2, openDefaultCardAction, //$NON-NLS-1$
						new TokenInfoPanel(info), EnableAction.EnableCondition.ST_SLOT_SELECTED_NO_ERROR);
		info.registerActionAtSlotTable(tokenInfoAction);

		// Array order matches the indices 0, 1 and 2 given to the three actions above.
		addActions(new OpenCardExpandNodeAction[]
		{ cryptokiInfoAction, slotInfoAction, tokenInfoAction });
		toolBar.addButton(openDefaultCardAction, "/messagebox_info.png"); //$NON-NLS-1$

		JMenu menu = new JMenu(openDefaultCardAction);
		menu.add(cryptokiInfoAction);
		menu.add(slotInfoAction);
		menu.add(tokenInfoAction);
		menuBar.add(menu);
	}
}
