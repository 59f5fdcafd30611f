/*
 * Shows the library-wide information from P11.getInfo as a table, rebuilt on each call to init,
 * and reports any failure through the shared StatusInfo instead of throwing.
 */
package p11cat.view.info;

import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.InfoTableModel;

public class CryptokiInfoPanel extends InfoNodePanel
{
	private static final long serialVersionUID = 8294278224548923589L;

	private StatusInfo statusInfo;

	public CryptokiInfoPanel(final StatusInfo statusInfo)
	{
		super();
		this.statusInfo = statusInfo;
	}

	@Override
	public void init()
	{
		try
		{
			setModel(new InfoTableModel(P11.getInfo(), null));
		}
		catch (Exception e)
		{
			// no slot is involved here
			statusInfo.printException(e, -1L);
		}

	}
}
