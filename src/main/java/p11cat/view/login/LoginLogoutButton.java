/*
 * Toolbar button for logging in. It creates a LoginLogoutAction that receives this button, exposes
 * that action's login and logout actions, and through switchToLogin installs the login action
 * together with the encrypted icon.
 */
package p11cat.view.login;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import p11cat.StatusInfo;
import p11cat.controller.LoginLogoutAction;
import p11cat.controller.LogoutAction;
import p11cat.controller.OpenCardAction;

public class LoginLogoutButton extends JButton
{


	private static final long serialVersionUID = -1465119011492920710L;
	private LoginLogoutAction loginLogoutAction;
	private ImageIcon loginLogoutIcon;

	public LoginLogoutButton(final LoginPanel loginPanel, final StatusInfo statusInfo, final OpenCardAction openDefaultCardAction)
	{
		this.loginLogoutAction = new LoginLogoutAction(loginPanel, statusInfo, openDefaultCardAction, this);
		this.loginLogoutIcon = new ImageIcon(getClass().getResource("/encrypted.png")); 
		switchToLogin();
	}

	public OpenCardAction getLoginAction()
	{
		return loginLogoutAction.getLoginAction();
	}

	public LogoutAction getLogoutAction()
	{
		return loginLogoutAction.getLogoutAction();
	}
	
	public void switchToLogin()
	{
		// setAction copies the action's properties, including its icon, so the fixed icon has to
		// be applied after it.
		setAction(getLoginAction());
		setIcon(loginLogoutIcon);
	}
}
