package p11cat.view.login;

import java.awt.event.ActionEvent;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.controller.OpenCardAction;
import p11cat.view.CommandNodePanel;

/**
 * Base for login nodes: opens a session on the selected slot, then calls login().
 */
abstract class LoginNodePanel extends CommandNodePanel
{
	private static final long serialVersionUID = 5570193023176083078L;

	private OpenCardAction openDefaultCardAction;

	protected StatusInfo statusInfo;

	public LoginNodePanel(final StatusInfo statusInfo, final OpenCardAction openDefaultCardAction)
	{
		super();
		this.statusInfo = statusInfo;
		this.openDefaultCardAction = openDefaultCardAction;
	}

	/**
	 * Must be implemented by the derived class. Performs the login.
	 * 
	 * @return the logged in authentication state.
	 * @throws Exception
	 */
	public abstract long login() throws Exception;

	/**
	 * try to login prints all info and error messages
	 */
	@Override
	public void executeCommand(final ActionEvent event)
	{
		long slotId = statusInfo.getSelectedSlotId();
		try
		{
			// The session must be open before login() runs, as login goes through it.
			P11.openSession(slotId);
			statusInfo.printInfo(Messages.getString("P11CAT.Message.SessionOpened"), slotId); //$NON-NLS-1$

			long authState = login();

			statusInfo.setLoginStatus(authState);
			
			// Only runs after a successful login: the default card is shown, as after a logout.
			openDefaultCardAction.actionPerformed(event);
		}
		catch (Exception e)
		{
			statusInfo.printException(e, slotId);
			// Any failure, in opening or in login, closes the session, so no half-open session
			// remains.
			P11.closeSession();
			statusInfo.printInfo(Messages.getString("P11CAT.Message.SessionClosed"), slotId); //$NON-NLS-1$
		}
	}

}
