/*
 * Shows information for the slot selected in StatusInfo, rebuilt on each init call; the id is read
 * once, so a failure is reported against the same slot that was queried.
 */
package p11cat.view.info;

import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.InfoTableModel;

class SlotInfoPanel extends InfoNodePanel
{

	private static final long serialVersionUID = -4993598295893999398L;

	private StatusInfo statusInfo;

	public SlotInfoPanel(final StatusInfo statusInfo)
	{
		super();
		this.statusInfo = statusInfo;
	}

	@Override
	public void init()
	{
		long slotId = statusInfo.getSelectedSlotId();
		try
		{
			setModel(new InfoTableModel(P11.getSlotInfo(slotId), null));
		}
		catch (Exception e)
		{
			statusInfo.printException(e, slotId);
		}
	}
}
