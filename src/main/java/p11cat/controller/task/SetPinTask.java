package p11cat.controller.task;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.AuthState;
import p11cat.view.slotMng.SlotMngPanel;

/**
 * Background task that changes the PIN of whoever is logged in on the active slot, reporting
 * progress through publish.
 */
public class SetPinTask extends AbstractSlotMngTask
{

	private long loginStatus;
	private long slotId;
	private String oldPassword;
	private String newPassword;

	public SetPinTask(StatusInfo statusInfo, SlotMngPanel slotMngPanel, String oldPassword, String newPassword)
	{
		super(statusInfo, slotMngPanel, false);
		// Login status and slot are captured at construction, so later changes to statusInfo do
		// not affect this run.
		this.loginStatus = statusInfo.getLoginStatus();
		this.slotId = statusInfo.getActiveSlotId();
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	@Override
	protected Void doInBackground() throws Exception 
	{
		// When no role is logged in (status 0), a session is opened here and closed again in the
		// finally block; a session with a role logged in stays open, so the login stays.
		AuthState authState = new AuthState(this.loginStatus);
		try
		{
			// open session if no user, SO etc is logged in
			if(authState.isZero())
			{
				P11.openSession(this.slotId);
				this.publish(Messages.getString("P11CAT.Message.SessionOpened"));
			}
			
			// set PIN value
			P11.setPin(this.oldPassword, this.newPassword);
			// More than one of these checks can be true, so one status may publish several
			// messages.
			if(authState.isAdmin())
				this.publish(Messages.getString("P11CAT.Message.SetPinGeneric"));
			if(authState.isSO())
				this.publish(Messages.getString("P11CAT.Message.SetPinSO"));
			if(authState.isUser())
				this.publish(Messages.getString("P11CAT.Message.SetPinUser"));
		
			// let p11cat update the status info
			this.statusInfo.setLoginStatus(P11.getAuthState());
		}
		catch (Exception ex)
		{
			// Failures are published to the UI instead of being thrown, so the task itself always
			// finishes normally.
			this.publish(ex);
		}
		finally
		{
			if(authState.isZero())
			{
				P11.closeSession();
				this.publish(Messages.getString("P11CAT.Message.SessionClosed"));		
			}
		}
		
		return null;
	}

}
