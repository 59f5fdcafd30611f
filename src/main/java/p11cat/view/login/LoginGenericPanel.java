/*
 * Login node that performs a generic login from the user name and credential entered in an
 * AuthPanel. login joins the two with a comma, passes the result to P11.loginGeneric, stores the
 * returned state in SlotTable and sets the generic flag there. It then prints one line for each
 * role the new AuthState reports, plus the hex state whenever it is non-zero.
 */
package p11cat.view.login;

import javax.swing.BoxLayout;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.controller.OpenCardAction;
import p11cat.model.AuthState;
import p11cat.view.SlotTable;

class LoginGenericPanel extends LoginNodePanel
{

	private static final long serialVersionUID = -1328161704210775376L;
	private AuthPanel authPanel;

	public LoginGenericPanel(final StatusInfo statusInfo, final OpenCardAction openDefaultCardAction)
	{
		super(statusInfo, openDefaultCardAction);

		authPanel = new AuthPanel(statusInfo, this);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(authPanel);
	}

	@Override
	public void init()
	{
		authPanel.init();
	}

	@Override
	public long login() throws Exception
	{
		String userName = authPanel.getUserName();
		String authToken = authPanel.getAuthToken();

		// Example: user name op and a key file k.p12 with password pw send "op,k.p12#pw".
		SlotTable.setCurrentAuthState(P11.loginGeneric(userName + ',' + authToken));
		SlotTable.setGeneric(true);
		// The state is read back from SlotTable, so the value returned is the one SlotTable now
		// holds.
		long authState = SlotTable.getCurrentAuthState();
		AuthState newAuthState = new AuthState(authState);
		String newAuthStateStr = newAuthState.getHexString();

		Object[] userNameArr =
		{ userName };
		Object[] newAuthStateArr =
		{ newAuthStateStr };

		// print messages depending on the authentication state returned
		// by the login
		long slotId = statusInfo.getSelectedSlotId();

		// The three role checks are independent, so a state with several roles prints several
		// lines.
		if (newAuthState.isSO())
		{
			statusInfo.printInfo(Messages.getString(
							"P11CAT.Message.LoginSOAsGeneric", userNameArr), slotId); //$NON-NLS-1$
		}

		if (newAuthState.isUser())
		{
			statusInfo.printInfo(Messages.getString(
							"P11CAT.Message.LoginUserAsGeneric", userNameArr), slotId); //$NON-NLS-1$
		}

		if (newAuthState.isAdmin())
		{
			statusInfo.printInfo(Messages.getString("P11CAT.Message.LoginGeneric", userNameArr), //$NON-NLS-1$
							slotId);
		}

		if (!newAuthState.isZero())
		{
			statusInfo.printInfo(
							Messages.getString("P11CAT.Message.NewAuthState", newAuthStateArr), //$NON-NLS-1$
							slotId);
		}

		return authState;
	}

}
