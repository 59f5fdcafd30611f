/*
 * SO login node: login sends the entered PIN to P11.loginSO, stores the returned state in
 * SlotTable, reads it back, and prints a fixed SO login message and the new state in hex against
 * the selected slot before returning that state.
 */
package p11cat.view.login;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.controller.OpenCardAction;
import p11cat.model.AuthState;
import p11cat.view.SlotTable;

class LoginSOPanel extends SimpleLoginPanel
{
	private static final long serialVersionUID = 7923213001995609317L;

	public LoginSOPanel(final StatusInfo statusInfo, final OpenCardAction openDefaultCardAction)
	{
		super(statusInfo, openDefaultCardAction,
						Messages.getString("P11CAT.Login.SO.LabelPin")); //$NON-NLS-1$
	}

	@Override
	public long login() throws Exception
	{
		SlotTable.setCurrentAuthState(P11.loginSO(getPin()));

		long authState = SlotTable.getCurrentAuthState();
		AuthState newAuthState = new AuthState(authState);
		String newAuthStateStr = newAuthState.getHexString();

		Object[] newAuthStateArr =
		{ newAuthStateStr };
		long slotId = statusInfo.getSelectedSlotId();
		statusInfo.printInfo(Messages.getString("P11CAT.Message.LoginSO"), slotId); //$NON-NLS-1$
		// Unlike the generic login, this line is printed even when the new state is zero.
		statusInfo.printInfo(Messages.getString("P11CAT.Message.NewAuthState", newAuthStateArr), //$NON-NLS-1$
						slotId);

		return authState;
	}

}
