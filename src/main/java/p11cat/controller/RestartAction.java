package p11cat.controller;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import p11cat.Messages;
import p11cat.view.MainPanel;

/**
 * Action used to restart P11CAT, using the init() and clear() methods in
 * MainPanel
 * 
 */
public class RestartAction extends AbstractAction
{
	private static final long serialVersionUID = 4810364803813861383L;
	private MainPanel mainPanel;
	/**
	 * Two separate flags, so finishing one task cannot re-enable restart while the other is still
	 * running.
	 */
	private boolean isSlotListTaskRunning = false;
	private boolean isObjectTableTaskRunning = false;
	
	/**
	 * Updates whether the action is enabled or not based on whether a SlotList
	 * or ObjectTable task is running or not
	 */
	private void updateEnabled()
	{
		// Restart is allowed only when neither background task is running.
		setEnabled(!isSlotListTaskRunning && !isObjectTableTaskRunning);
	}
	
	public RestartAction(MainPanel mainPanel)
	{
		super(Messages.getString("P11CAT.Restart"));
		this.mainPanel = mainPanel;
	}
	
	public void setIsSlotListTaskRunning(boolean isTaskRunning)
	{
		this.isSlotListTaskRunning = isTaskRunning;
		updateEnabled();
	}
	
	public void setIsObjectTableTaskRunning(boolean isTaskRunning)
	{
		this.isObjectTableTaskRunning = isTaskRunning;
		updateEnabled();
	}
	
	public void actionPerformed(ActionEvent ev)
	{
		// Clears before rebuilding so that init starts from an empty panel.
		mainPanel.clear();
		mainPanel.init();
	}
}
