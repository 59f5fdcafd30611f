/*
 * Builds the Login section: a login/logout toolbar button whose login action is the parent of
 * three expandable nodes for SO, user and generic login, each backed by its own panel. The same
 * actions fill the tree, the Login menu and the toolbar, and every node action is registered with
 * StatusInfo's slot table along with its enable condition. The logout action is added to the menu
 * and, through a separate LogoutButton, to this panel.
 */
package p11cat.view.login;

import java.awt.BorderLayout;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.EnableAction;
import p11cat.controller.LogoutAction;
import p11cat.controller.OpenCardAction;
import p11cat.controller.OpenCardExpandNodeAction;
import p11cat.view.CmdTreePanel;
import p11cat.view.ToolBar;

public class LoginPanel extends CmdTreePanel
{


	private static final long serialVersionUID = -2441608252540657094L;

	public LoginPanel(final JMenuBar menuBar, final ToolBar toolBar, final StatusInfo statusInfo,
					final OpenCardAction openDefaultCardAction)
	{
		super(Messages.getString("P11CAT.Login"), true); //$NON-NLS-1$
		addTitlePanel();

		// The button is created first because the login and logout actions used below come from
		// its LoginLogoutAction.
		LoginLogoutButton loginLogoutButton = new LoginLogoutButton(this, statusInfo, openDefaultCardAction);
		
		OpenCardAction loginAction = loginLogoutButton.getLoginAction(); 
		LogoutAction logoutAction = loginLogoutButton.getLogoutAction();

		// The panels receive openDefaultCardAction rather than loginAction; LoginGenericPanel
		// hands it to LoginNodePanel, which fires it after a successful login.
		LoginSOPanel loginSOPanel = new LoginSOPanel(statusInfo, openDefaultCardAction);
		LoginUserPanel loginUserPanel = new LoginUserPanel(statusInfo, openDefaultCardAction);
		LoginGenericPanel loginGenericPanel = new LoginGenericPanel(statusInfo,
						openDefaultCardAction);

		OpenCardExpandNodeAction loginSOAction = new OpenCardExpandNodeAction(Messages
						.getString("P11CAT.Login.SO"), 0, loginAction, loginSOPanel, //$NON-NLS-1$
						EnableAction.EnableCondition.ST_NO_LOGIN_AND_TOKEN_INIT);
		statusInfo.registerActionAtSlotTable(loginSOAction);

		OpenCardExpandNodeAction loginUserAction = new OpenCardExpandNodeAction(Messages
						.getString("P11CAT.Login.User"), 1, loginAction, loginUserPanel, //$NON-NLS-1$
						EnableAction.EnableCondition.ST_NO_LOGIN_AND_PIN_INIT);
		statusInfo.registerActionAtSlotTable(loginUserAction);

		OpenCardExpandNodeAction loginGenericAction = new OpenCardExpandNodeAction(Messages
						.getString("P11CAT.Login.Generic"), 2, loginAction, //$NON-NLS-1$
						loginGenericPanel, EnableAction.EnableCondition.ALWAYS_TRUE);
		statusInfo.registerActionAtSlotTable(loginGenericAction);

		// Array order matches the indices 0, 1 and 2 given to the three actions above.
		addActions(new OpenCardExpandNodeAction[]
		{ loginSOAction, loginUserAction, loginGenericAction });

		toolBar.addButton(loginLogoutButton);
		
		JMenu menu = new JMenu(loginAction);
		menu.add(loginSOAction);
		menu.add(loginUserAction);
		menu.addSeparator();
		menu.add(loginGenericAction);
		menu.addSeparator();
		menu.add(logoutAction);
		menuBar.add(menu);


		JPanel logoutPanel = new JPanel();
		LogoutButton logoutButton = new LogoutButton(logoutAction);
		logoutPanel.add(logoutButton);
		add(logoutPanel, BorderLayout.AFTER_LINE_ENDS);
	}
}
