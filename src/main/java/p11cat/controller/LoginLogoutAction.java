package p11cat.controller;

import java.awt.event.ActionEvent;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.view.login.LoginLogoutButton;
import p11cat.view.login.LoginPanel;

/**
 * Action that either shows Login panel or performs logout, allowing the logout
 * to occur both from status table and from the main buttons
 * 
 */
public class LoginLogoutAction extends EnableAction
{
	private static final long serialVersionUID = -655295561002959733L;
	private OpenCardAction loginAction;
	private LogoutAction logoutAction;
	
	/**
	 * The same enable condition is used for the wrapper and the login action, so both are
	 * registered and switch on and off together.
	 */
	public LoginLogoutAction(LoginPanel loginPanel, StatusInfo statusInfo, OpenCardAction openDefaultCardAction, LoginLogoutButton loginLogoutButton)
	{
		super(Messages.getString("P11CAT.LoginLogout.MenuText"), EnableCondition.ST_NO_LOGIN_OR_LOGGED_SLOT_SELECTED);
		statusInfo.registerActionAtSlotTable(this);

		// Shows the login card; the menu entry delegates here, so invoking this action never logs
		// out by itself.
		this.loginAction = new OpenCardAction(loginPanel, EnableCondition.ST_NO_LOGIN_OR_LOGGED_SLOT_SELECTED);
		statusInfo.registerActionAtSlotTable(loginAction);
		
		this.logoutAction = new LogoutAction(statusInfo, openDefaultCardAction, loginLogoutButton);
	}

	public OpenCardAction getLoginAction()
	{
		return loginAction;
	}

	public LogoutAction getLogoutAction()
	{
		return logoutAction;
	}

	/**
	 * Invoking the action shows the login panel
	 * 
	 * @param ev
	 */
	public void actionPerformed(ActionEvent ev)
	{
		// Always shows the login panel; logging out goes through getLogoutAction.
		loginAction.actionPerformed(ev);
	}
}
