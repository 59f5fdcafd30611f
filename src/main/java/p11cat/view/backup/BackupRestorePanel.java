/*
 * Builds the backup and restore command tree and puts the same actions into the tree, the tool bar
 * and a menu. Six backup and restore actions are split into a keys group and a config group, and
 * each group is shown in a BackupRestoreNodePanel. The info node holds a BackupInfoPanel. Each
 * node action is built on the shared openCardAction with its own enable condition.
 */
package p11cat.view.backup;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.BackupConfigAction;
import p11cat.controller.BackupExternalKeysAction;
import p11cat.controller.BackupInternalKeysAction;
import p11cat.controller.EnableAction;
import p11cat.controller.OpenCardAction;
import p11cat.controller.OpenCardExpandNodeAction;
import p11cat.controller.RestoreConfigAction;
import p11cat.controller.RestoreKeysToExternalAction;
import p11cat.controller.RestoreKeysToInternalAction;
import p11cat.view.CmdTreePanel;
import p11cat.view.ToolBar;

public class BackupRestorePanel extends CmdTreePanel {

	private static final long serialVersionUID = 812263679103574056L;

	public BackupRestorePanel(JMenuBar menuBar, ToolBar toolBar, StatusInfo statusInfo) {
		super(Messages.getString("P11CAT.BackupRestore"), true); //$NON-NLS-1$

		addTitlePanel();

		BackupInternalKeysAction backupInternalAction = new BackupInternalKeysAction(statusInfo);
		BackupExternalKeysAction backupExternalAction = new BackupExternalKeysAction(statusInfo);
		RestoreKeysToInternalAction restoreKeysToInternalAction = new RestoreKeysToInternalAction(statusInfo);
		RestoreKeysToExternalAction restoreKeysToExternalAction = new RestoreKeysToExternalAction(statusInfo);
		BackupConfigAction backupConfigAction = new BackupConfigAction(statusInfo);
		RestoreConfigAction restoreConfigAction = new RestoreConfigAction(statusInfo);

		Action[] backupRestoreKeysActions = { backupInternalAction, backupExternalAction, restoreKeysToInternalAction, restoreKeysToExternalAction };
		Action[] backupRestoreConfActions = { backupConfigAction, restoreConfigAction };

		// This one action serves as the parent of all three node actions, the tool bar button and
		// the menu title.
		OpenCardAction openCardAction = new OpenCardAction(this, EnableAction.EnableCondition.ST_IS_P11_INIT);
		statusInfo.registerActionAtSlotTable(openCardAction);

		// The info node is not registered with the slot table, and its condition is ALWAYS_TRUE.
		// The keys node and the config node below are registered.
		OpenCardExpandNodeAction infoNodeAction = new OpenCardExpandNodeAction(
				Messages.getString("P11CAT.BackupRestore.Info"), 0, openCardAction, new BackupInfoPanel(statusInfo), EnableAction.EnableCondition.ALWAYS_TRUE); //$NON-NLS-1$
		OpenCardExpandNodeAction keysNodeAction = new OpenCardExpandNodeAction(
				Messages.getString("P11CAT.BackupRestore.Keys"), 1, openCardAction, new BackupRestoreNodePanel(backupRestoreKeysActions), //$NON-NLS-1$
				EnableAction.EnableCondition.ST_LOGIN_USER_OR_KEYM);
		statusInfo.registerActionAtSlotTable(keysNodeAction);

		OpenCardExpandNodeAction confNodeAction = new OpenCardExpandNodeAction(
				Messages.getString("P11CAT.BackupRestore.Config"), 2, openCardAction, new BackupRestoreNodePanel(backupRestoreConfActions), //$NON-NLS-1$
				EnableAction.EnableCondition.ST_LOGIN_SO);
		statusInfo.registerActionAtSlotTable(confNodeAction);

		// The indices 0, 1 and 2 given above follow the order in which the node actions are passed
		// here.
		addActions(new OpenCardExpandNodeAction[] { infoNodeAction, keysNodeAction, confNodeAction });

		toolBar.addButton(openCardAction, "/ark.png"); //$NON-NLS-1$

		// The menu takes its text and state from openCardAction. It lists the info node and the
		// six actions directly, not the keys and config node actions.
		JMenu menu = new JMenu(openCardAction);
		menu.add(infoNodeAction);
		menu.addSeparator();
		menu.add(backupInternalAction);
		menu.add(backupExternalAction);
		menu.add(restoreKeysToInternalAction);
		menu.add(restoreKeysToExternalAction);
		menu.addSeparator();
		menu.add(backupConfigAction);
		menu.add(restoreConfigAction);

		menuBar.add(menu);
	}
}
