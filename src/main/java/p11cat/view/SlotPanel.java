package p11cat.view;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;

import p11cat.Messages;
import p11cat.P11;
import p11cat.controller.OpenCardAction;
import p11cat.controller.RestartAction;
import p11cat.model.Slot;

/**
 * GUI component that embeds a SlotTable in a scrollbar.
 */
public class SlotPanel extends JPanel implements PropertyChangeListener, ActionListener {

	/**
	 * Keeps serialized forms of this panel compatible across builds.
	 */
	private static final long serialVersionUID = 3558782264031267027L;
	
	private StatusTable statusTable;
	
	/**
	 * Tool bar showing the progress bar.
	 */
	private JToolBar progressToolBar;
	
	/**
	 * Panel for showing progress information.
	 */
	private JProgressBar progressBar;
	
	/**
	 * Slot view on left-hand side of the application.
	 */
	private SlotTable slotTable;
	
	/**
	 * Button for starting or stopping the slot discovery process.
	 */
	private JButton button;
	
	/**
	 * Task that gets the slot list.
	 */
	private SlotListTask slotListTask = null;

	/**
	 * Slot ID list.
	 */
	private long[] slotList = null;
	
	/**
	 * Index of the current slot ID.
	 */
	private int index = 0;
	
	/**
	 * Held by a task while it works on slotList and index.
	 */
	private final Object taskLock = new Object();
	
	private RestartAction restartAction;
	
	/**
	 * Task that gets the list of slot IDs and converts them to Slot objects.
	 */
	class SlotListTask extends SwingWorker<Void, Object> {

		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		protected Void doInBackground() {

			// A paused task may still be converting a slot; the next task waits until it has stopped.
			synchronized (taskLock) {
				// initialize progress property
				setProgress(0);

				// get slot list
				if (slotList == null) {
					// A failure is published and shown in the status table, and the list stays null,
					// so no slots are added.
					try {
						slotList = P11.getSlotList();
					} catch (Exception e) {
						publish(e);
					}
				}

				// convert all slot IDs to Slot instances
				if (slotList != null) {
				
					// Checks for cancellation before each slot, so pausing stops between slots and
					// index stays at the next unconverted one.
					while (index < slotList.length && !isCancelled()) {

						Slot slot = new Slot(slotList[index]);

						index++;
						// Percentage of slots done, e.g. with 3 slots progress goes 33, 66, 100;
						// integer division rounds down.
						setProgress(100 * index / slotList.length);

						publish(slot);
					}
				}
			}

			return null;
		}

		/*
		 * intermediate result. Executed in Swing Event Dispatch Thread
		 */
		@Override
		protected void process(List<Object> objects) {
			
			// Objects arrive in the order they were published, so slots are added in slot list
			// order.
			for (int i = 0; i < objects.size(); i++) {
				
				Object obj = objects.get(i);
				
				if (obj instanceof Slot) {
					
					// add slot to table
					slotTable.addSlot((Slot)obj);
					
				} else if (obj instanceof Exception) {
					
					statusTable.printException((Exception)obj);
				}
			}
		}
		
		/*
		 * Executed in Swing Event Dispatch Thread
		 */
		@Override
		public void done() {
			// After a pause the progress bar stays visible, so the resume button can still be
			// pressed.
			if (!slotListTask.isCancelled()) {
				// hide the progress bar
				progressToolBar.setVisible(false);
			}		
			// signal end of slot discovery
			restartAction.setIsSlotListTaskRunning(false);
		}
	}
	
	/**
	 * Executes the slot list discovery task.
	 */
	private void executeSlotListTask() {
		progressToolBar.setVisible(true);
		switchButton(true);
		slotListTask = new SlotListTask();
		slotListTask.addPropertyChangeListener(this);
		// Set before execute(), so the restart action is blocked before the background work can
		// begin.
		restartAction.setIsSlotListTaskRunning(true);		
		slotListTask.execute();
	}
	
	/**
	 * Changes the icon of the pause/resume button.
	 */
	private void switchButton(boolean isPause) {
		if (isPause) {
			button.setIcon(new ImageIcon(getClass().getResource("/player_pause.png")));	
			button.setToolTipText(Messages.getString("P11CAT.ButtonToolTip.Pause"));
		} else {
			button.setIcon(new ImageIcon(getClass().getResource("/player_play.png")));
			button.setToolTipText(Messages.getString("P11CAT.ButtonToolTip.Resume"));
		}
	}
	
	/**
	 * GUI component that embeds a SlotTable in a scrollbar.
	 * @param openCardAction the action for opening the default card
	 * @param restartAction the restart action, informed while slot discovery is running
	 * @param statusTable table for status messages
	 * @param statusBar status bar for showing information about the currently selected token
	 */
	public SlotPanel(OpenCardAction openCardAction, RestartAction restartAction, StatusTable statusTable, StatusBar statusBar) {
		
		this.restartAction = restartAction;
		this.statusTable = statusTable;
		this.setLayout(new BorderLayout(0, 0));
		
		// progress bar
		progressToolBar = new JToolBar();
		progressToolBar.setFloatable(false);
		progressToolBar.setVisible(false);
		
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);

		button = new JButton();
		button.addActionListener(this);
		// Starts in the pause state, since discovery begins as soon as init is called with true.
		switchButton(true);
		
		progressToolBar.add(progressBar);
		progressToolBar.add(button);
		
		//set up slot table
		slotTable = new SlotTable(openCardAction, statusTable, statusBar);
		JScrollPane scrollPane = new JScrollPane(slotTable);
		scrollPane.setPreferredSize(slotTable.getPreferredSize());
		
		// put everything together
		this.add(progressToolBar, BorderLayout.NORTH);
		this.add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Initializes the slot panel.
	 * @param p11Init whether PKCS#11 is initialized; if so, slot discovery is started
	 */
	public void init(boolean p11Init) {
		// Resetting the list and the index makes the next task fetch the slot list again from the
		// start, once a paused task has stopped.
		synchronized (taskLock) {
			slotList = null;
			index = 0;
		}
		progressBar.setValue(0);
		progressToolBar.setVisible(false);
		slotTable.init(p11Init);
		if (p11Init) {
			// get the list of slots
			executeSlotListTask();
		}
	}
	
	/**
	 * Returns the slot table attached to the slot panel.
	 */
	public SlotTable getSlotTable() {
		return slotTable;
	}

	/**
	 * Updates the progress bar continuously until slot discovery is finished.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only progress events are used; the SwingWorker state events are ignored.
		if (event.getPropertyName().equals("progress")) {
			int progress = (Integer) event.getNewValue();
			progressBar.setValue(progress);
		}
	}
	
	/**
	 * Implements pausing and resuming slot discovery.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A finished or cancelled task counts as done, so the button restarts discovery at the
		// saved index; otherwise it cancels the running task.
		if (slotListTask.isDone()) {
			executeSlotListTask();
			switchButton(true);
		}
		else { 
			slotListTask.cancel(true);
			switchButton(false);
		}
	}
	
	
}
