package p11cat.controller;

import java.awt.event.ActionEvent;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.AuthState;
import p11cat.view.SlotTable;
import p11cat.view.StatusTable;
import p11cat.view.login.LoginLogoutButton;

/**
 * Action that logs the user out
 * 
 */
public class LogoutAction extends EnableAction
{
	private static final long serialVersionUID = 5956190324738618883L;
	private StatusInfo statusInfo;
	private OpenCardAction openDefaultCardAction;
	private LoginLogoutButton loginLogoutButton;
	
	public LogoutAction(StatusInfo statusInfo, OpenCardAction openDefaultCardAction, LoginLogoutButton loginLogoutButton)
	{
		super(Messages.getString("P11CAT.Logout.Button"), EnableCondition.ST_LOGIN);
		this.statusInfo = statusInfo;
		this.openDefaultCardAction = openDefaultCardAction;
		this.loginLogoutButton = loginLogoutButton;
		
		statusInfo.registerActionAtSlotTable(this);
	}
	
	/**
	 * Log out the session and clean up application, by performing logout from
	 * token and showing messages in the status panel
	 * @param printToStatusTable Whether messages about the result of the logout
	 * should be printed.
	 */
	public void logout(boolean printToStatusTable)
	{
		// Logout comes before the new AuthState is read, and the session is closed only after that
		// read, because reading the state needs the open session.
		P11.logout();
		long activeSlotId = statusInfo.getActiveSlotId();
		if(printToStatusTable)
		{
			// Print which roles were logged out:
			AuthState oldAuthState = new AuthState(statusInfo.getLoginStatus());
			// These are separate checks, not else-ifs, so one message is printed for every role
			// that was set.
			if(oldAuthState.isAdmin())
			{
				statusInfo.printInfo(Messages.getString("P11CAT.Message.LogoutGeneric"), activeSlotId);
			}
			if(oldAuthState.isSO())
			{
				statusInfo.printInfo(Messages.getString("P11CAT.Message.LogoutSO"), activeSlotId);
			}
			if(oldAuthState.isUser())
			{
				statusInfo.printInfo(Messages.getString("P11CAT.Message.LogoutUser"), activeSlotId);
			}
			
			// Show the new AuthState:
			try
			{
				// If the query fails, the exception is printed and the previous SlotTable state is
				// shown instead.
				SlotTable.setCurrentAuthState(P11.getAuthState());
			}
			catch(Exception ex)
			{
				statusInfo.printException(ex, activeSlotId);
			}
			AuthState newAuthState = new AuthState(SlotTable.getCurrentAuthState());
			Object[] args = {newAuthState.getHexString() };
			statusInfo.printInfo(Messages.getString("P11CAT.Message.NewAuthState", args), activeSlotId);
		}
		
		P11.closeSession();
		
		if(printToStatusTable)
		{
			statusInfo.printInfo(Messages.getString("P11CAT.Message.SessionClosed"), activeSlotId);
		}
		
		// Update the slot table (not logged in):
		statusInfo.setLoginStatus(0L);
		// Update the login/logout button text
		loginLogoutButton.switchToLogin();

		// Open the default card after logging out:
		this.openDefaultCardAction.actionPerformed(null);
	}
	
	/**
	 * Log out the session and clean up application, by performing logout from token
	 * This method is used when restarting the application and thus uses a different status table variable and doesn't use the openDefaultCardAction
	 */
	public void logoutAtRestart(StatusTable statusTable, long loginStatus, long slotID)
	{
		// Same order as logout(): log out, read the new state, then close the session.
		P11.logout();
		
		// Print which roles were logged out:
		AuthState oldAuthState = new AuthState(loginStatus);
		if(oldAuthState.isAdmin())
		{
			statusTable.printInfo(Messages.getString("P11CAT.Message.LogoutGeneric"), slotID);
		}
		if(oldAuthState.isSO())
		{
			statusTable.printInfo(Messages.getString("P11CAT.Message.LogoutSO"), slotID);
		}
		if(oldAuthState.isUser())
		{
			statusTable.printInfo(Messages.getString("P11CAT.Message.LogoutUser"), slotID);
		}
		
		// Show the new AuthState:
		try
		{
			SlotTable.setCurrentAuthState(P11.getAuthState());
		}
		catch(Exception ex)
		{
			statusTable.printException(ex, slotID);
		}
		AuthState newAuthState = new AuthState(SlotTable.getCurrentAuthState());
		Object[] args = {newAuthState.getHexString() };
		statusTable.printInfo(Messages.getString("P11CAT.Message.NewAuthState", args), slotID);
		
		P11.closeSession();

		statusTable.printInfo(Messages.getString("P11CAT.Message.SessionClosed"), slotID);
		
		// Update the login/logout button text:
		loginLogoutButton.switchToLogin();
	}

	/**
	 * Invoking the action is the same as logging out
	 * 
	 * @param ev
	 */
	public void actionPerformed(ActionEvent ev)
	{
		logout(true);
	}
}
