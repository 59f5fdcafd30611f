/*
 * Holds one slot's state: its id, the token and PIN initialization status, the login status, and
 * the exception from the last failed status read. The single-argument constructor queries P11
 * right away, while the four-argument one only stores the values it is given. Failures do not
 * throw; they set both statuses to ERROR and keep the exception for later reporting.
 */
package p11cat.model;

import p11cat.Constants;
import p11cat.P11;

/************************************************************************************************************************************
 * Information about a single slot.
 ***********************************************************************************************************************************/
public class Slot
{
	private Long slotId;
	private Constants.InitStatus tokenInitStatus;
	private Constants.InitStatus pinInitStatus;
	private long loginStatus;
	private Exception initException = null;
	
	public Slot(long slotId)
	{
		this.slotId = slotId;
		// 0 is the state AuthState.isZero reads as nobody logged in.
		this.loginStatus = 0;
		
		// Never throws; a failed query shows up as ERROR statuses plus getInitException.
		this.updateTokenAndPinInitStatus();
	}
	
	/**
	 * Makes no native call and leaves initException null.
	 */
	public Slot(long slotId, Constants.InitStatus tokenInitStatus, Constants.InitStatus pinInitStatus, long loginStatus)
	{
		this.slotId = slotId;
		this.tokenInitStatus = tokenInitStatus;
		this.pinInitStatus = pinInitStatus;
		this.loginStatus = loginStatus;
	}
	
	
	/**
	 * Returns false only when the call throws. A result array of the wrong length, for example
	 * three flags, sets both statuses to ERROR but still returns true and clears initException.
	 */
	public boolean updateTokenAndPinInitStatus()
	{
		try 
		{
			// get the initialization flags for this slot 
			boolean[] initFlags = P11.getTokenAndPinInitStatus(this.slotId);
			if(initFlags.length == 2)
			{
				this.tokenInitStatus = initFlags[0] ? Constants.InitStatus.TRUE: Constants.InitStatus.FALSE;
				this.pinInitStatus = initFlags[1] ? Constants.InitStatus.TRUE: Constants.InitStatus.FALSE;
			}
			else
			{
				this.tokenInitStatus = Constants.InitStatus.ERROR;
				this.pinInitStatus = Constants.InitStatus.ERROR;
			}
			
			// Clears any earlier failure, so getInitException reports only the most recent query.
			this.initException = null;
			return true;
		} 
		catch (Exception ex)
		{
			this.tokenInitStatus = Constants.InitStatus.ERROR;
			this.pinInitStatus = Constants.InitStatus.ERROR;
			// Kept so the caller can report why both statuses are ERROR.
			this.initException = ex;
			return false;
		}
	}
		
	public Long getSlotId() {return slotId;}
	
	public Constants.InitStatus getTokenInitStatus() {return tokenInitStatus;}
	public void setTokenInitStatus(Constants.InitStatus tokenInitStatus) {this.tokenInitStatus = tokenInitStatus;}
	
	public Constants.InitStatus getPinInitStatus() {return pinInitStatus;}
	public void setPinInitStatus(Constants.InitStatus pinInitStatus) {this.pinInitStatus = pinInitStatus;}

	public Exception getInitException() { return initException;}
	
	public long getLoginStatus() {return this.loginStatus;}
	public void setLoginStatus(long loginStatus) {this.loginStatus = loginStatus;}	
	
}
