package p11cat.view.objMng;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.controller.EnableAction;
import p11cat.controller.ObjectTableMouseListener;
import p11cat.controller.RestartAction;
import p11cat.model.AuthState;
import p11cat.model.ObjectTableModel;
import p11cat.model.P11Object;
import p11cat.view.Card;

/**
 * This panel displays the object table for all PKCS#11 objects.
 * <br>
 * <br><i>Panel</i>: <i>Label, TablePanel</i>
 * <br>
 * <br><i>ToolBar Button</i> ----
 * <br>
 * <br><i>Entries of the Menu "Object"</i> ----
 * <br>
 * 
 */
public class ObjectTablePanel extends Card implements PropertyChangeListener, ActionListener
{
	/**
	 * The class ObjectTableTask uses a SwingWorker thread to load
	 * PKCS#11 objects in the background, so that the User can still
	 * use the application, until all objects are loaded.
	 *
	 */
	class ObjectTableTask extends SwingWorker<Void,Object> {
		private boolean noLogin;
		private long slotId;
		
		public ObjectTableTask() {
			// When nobody is logged in the task opens and later closes its own session; with a
			// login the existing session is used.
			noLogin = new AuthState(statusInfo.getLoginStatus()).isZero();
			// The slot is captured at creation so a later change of the active slot does not
			// affect a running load.
			slotId = statusInfo.getActiveSlotId();
		}
		
		/*
		 * Main task. All PKCS#11 object handles are obtained in an array.
		 * With those handles, P11Object objects are created,
		 * and published to be added to the object table.
		 * @see javax.swing.SwingWorker#doInBackground()
		 */
		@Override
		protected Void doInBackground() {
			// A paused task may still be loading an object; the next task waits until it has stopped.
			synchronized (taskLock) {
				// Progress runs 0 to 100 and reaches the progress bar through propertyChange.
				setProgress(0);
			
				// In case the array hObjects is empty,
				// all PKCS#11 object handles are gotten by P11.
				if (hObjects == null || noLogin) {
					// hObjects is kept null only on a fresh fill; on resume the stored handles and
					// index continue where the cancelled run stopped, in a session of this task's own.
					try {
						// Open a session if needed.
						if (noLogin) {
							P11.openSession(slotId);
						}
						// Get object handles.
						if (hObjects == null) {
							hObjects = P11.getObjectHandles();
						}
					}
					catch (Exception e) {
						// Exceptions are published like objects so they are reported on the event
						// thread by process().
						publish(e);
					}
				}
			
				// Fill the objects array with data from the PKCS#11 module.
				if (hObjects != null) {
					while (index < hObjects.length && ! isCancelled()) {
						try {
							P11Object obj = new P11Object(hObjects[index]);
							// Objects are published one by one so rows appear while loading continues.
							publish(obj);
						}
						catch (Exception e) {
							publish(e);
						}
						index++;
						// Example: after 3 of 12 handles, progress is 3*100/12 = 25.
						setProgress(index*100/hObjects.length);
					}
				}
			
				if (noLogin) {
					// The session is closed even after cancellation or an error, matching the
					// openSession above.
					P11.closeSession();
				}
			}
			
			return null;
		}
	   
		/*
		 * Inside the process method the published P11Object objects
		 * are added to the object table and exceptions are printed.
		 * @see #process
		 */
		@Override
		protected void process(List<Object> items) {
			// Get the PKCS#11 object of each of the hObjects,
			// associated with the caller SwingWorker thread,
			// and add the object to the table.
			for (int i = 0; i < items.size(); i++)
			{
				Object o = items.get(i);
				if (o instanceof P11Object) {
					// process() runs on the event thread, so adding rows here is safe for Swing.
					objectTable.addObject((P11Object)o); 
				}
				else if (o instanceof Exception) {
					statusInfo.printException((Exception)o, statusInfo.getActiveSlotId());
				}
			}
		}
		
		/*
		 * Finally, the JToolBar progressToolBar
		 * of the class ObjectTablePanel is made
		 * invisible, if the SwingWorker was not canceled.
		 * @see #progressToolBar
		 */
		@Override
		public void done() {
			// If the objects were loaded sucessfully,
			// i.e. the task was not cancelled,
			// the process JToolBar is made invisible.
			if (! isCancelled())
				progressToolBar.setVisible(false);
			// The restart action is told the task stopped whether it finished or was cancelled.
			restartAction.setIsObjectTableTaskRunning(false);
		}
	}
	private static final long serialVersionUID = -5151133935814753075L;
	
	
	/**
	 * The tool bar for this panel.
	 */
	private JToolBar toolbar;
	
	
	/**
	 * The object table of this panel.
	 */
	private ObjectTable objectTable;
	
	
	/**
	 * The statusInfo object of the P11CAT application.
	 */
	private StatusInfo statusInfo;
	
	
	/**
	 * Stores all EnableAction objects, which were registered
	 * by the registerAction method.
	 * @see #registerAction
	 */
	private Vector<EnableAction> actions = new Vector<EnableAction>();
	
	
	/**
	 * The toolbar, that carries the progress bar and the progress button
	 */
	private JToolBar progressToolBar;
	
	/**
	 * The progress bar
	 */
	private JProgressBar progressBar;
	
	/**
	 * The progress button
	 */
	private JButton button;
	
	/**
	 * The SwingWorker
	 */
	private ObjectTableTask objectTableTask;
	
	/**
	 * Object handles array, used to fill the objects array
	 * @see #fillObjectTable
	 */
	private long [] hObjects = null;
	
	/**
	 * Index of hObjects array for the progress of the doInBackground() method.
	 */
	private int index = 0;
	
	/**
	 * Held by a task while it works on hObjects and index.
	 */
	private final Object taskLock = new Object();
	
	/**
	 * The RestartAction of the MainPanel.
	 */
	private RestartAction restartAction;
	
	
	/**
	 * Starts ObjectTableTask thread to fill the table.
	 * @see #fillObjectTable
	 */
	private void executeObjectTableTask()
	{
		// A SwingWorker can run only once, so each start or resume needs a new task.
		objectTableTask = new ObjectTableTask();
	    objectTableTask.addPropertyChangeListener(this);
	    // The toolbar is shown before execute() so progress events have a visible bar.
	    progressToolBar.setVisible(true);
	    switchButton(true);
	    // Flagged before the task starts so the restart action knows a load is in progress.
	    restartAction.setIsObjectTableTaskRunning(true);
	    objectTableTask.execute();
	}
	
	
	/**
	 * Depending on the boolean parameter, the button is switched
	 * between the pause and the resume buttons.
	 * @param pause boolean value indicating, whether the button
	 * shall be a "pause" or a "resume" button.
	 */
	private void switchButton(boolean pause) {
		if (pause) {
			button.setIcon(new ImageIcon(getClass().getResource("/player_pause.png")));
			button.setToolTipText(Messages.getString("P11CAT.ButtonToolTip.Pause"));
		}
		else {
			button.setIcon(new ImageIcon(getClass().getResource("/player_play.png")));
			button.setToolTipText(Messages.getString("P11CAT.ButtonToolTip.Resume"));
		}
	}
	
	
	/**
	 * Creates the object table panel.
	 * @param statusInfo the StatusInfo object of the P11CAT application.
	 * @param objectMngPanel the object manengement panel, to which this panel belongs.
	 * @param restartAction the RestartAction of the MainPanel. 
	 * @see p11cat.view.MainPanel
	 * @see RestartAction
	 * @see ObjectTablePanel
	 */
	public ObjectTablePanel(StatusInfo statusInfo, ObjectMngPanel objectMngPanel, RestartAction restartAction) {
		// Call the Card constructor.
		super(Messages.getString("P11CAT.ObjMng.ObjTable"), 0);
		
		// Save the StatusInfo object in a local variable.
		this.statusInfo = statusInfo;
		
		// Save the RestartAction object in a local variable.
		this.restartAction = restartAction;
		
		// Create a new ToolBar and add it at the NORTH of this panel.
		toolbar = new JToolBar();
		// The action toolbar stays above the progress toolbar that sits in tablePanel.
		add(toolbar, BorderLayout.NORTH);
		
		// Create a JPanel to display the table.
		JPanel tablePanel = new JPanel();
		
		// Initialize the panel.
		tablePanel.setLayout(new BorderLayout(0,0));
		
		progressToolBar = new JToolBar();
		progressToolBar.setFloatable(false);
		// The range 0..100 matches the SwingWorker progress values.
		progressBar = new JProgressBar(0,100);
	    progressBar.setValue(0);
	    progressBar.setStringPainted(true);
	    button = new JButton();
	    button.addActionListener(this);
	    switchButton(true);
		
		// Add the progress bar to the progress ToolBar
		progressToolBar.add(progressBar);
		// Add the progress button to the progress ToolBar
		progressToolBar.add(button);
		
		// Create the table for this panel.
		objectTable = new ObjectTable(statusInfo);
		
		// Add a ListSelectionListener to the table.
        objectTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{

			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events during a drag are skipped; actions update once the selection
				// settles.
				if (! e.getValueIsAdjusting()) {
					updateToolBar();
				}
			} 
		});
        
        // Add a MouseListener to the table.
        objectTable.addMouseListener(new ObjectTableMouseListener(objectMngPanel));
		
		// Create a JScrollPane, which displayes the table.
		JScrollPane scrollPane = new JScrollPane(objectTable);
		
		// Add the progress ToolBar at the NORTH and the JScrollPane at the CENTER of tablePanel.
		tablePanel.add(progressToolBar, BorderLayout.NORTH);
		tablePanel.add(scrollPane, BorderLayout.CENTER);
		
		// Finally add the JPanel at the CENTER of this panel.
		add(tablePanel, BorderLayout.CENTER);
	}
	
	
	/**
	 * Adds a button with the given action to the panel's toolbar.
	 * @param action the EnableAction object of the button.
	 * @param resourceName the path to the icon resource of the button, or null.
	 */
	public void addToolBarButton(EnableAction action, String resourceName) {
		
		// Add a separator, if the toolbar is not empty.
		if (toolbar.getComponentCount() != 0) {
			// The separator goes only between buttons, never before the first one.
			toolbar.addSeparator();
		}
		
		// Create a new JButton and assign action.
		JButton button = new JButton(action);
		
		// If a path to a resource (image) is given create the icon for the button.
		if (resourceName != null) {
			// getResource returns null for a missing path, and the icon is then empty.
			button.setIcon(new ImageIcon(getClass().getResource(resourceName)));
		}
		
		// Add the button to the toolbar.
		toolbar.add(button);
	}
	
	
	/**
	 * Registers an EnableAction, whose enabled state is
	 * updated by updateToolBar.
	 * @param action the EnableAction object, that shall be
	 * registered at this panel.
	 * @see #updateToolBar
	 */
	public void registerAction(EnableAction action) {
		// Registered actions are enabled by updateToolBar from the table selection; adding the
		// same action twice updates it twice.
		actions.addElement(action);
	}
	
	
	/**
	 * Fills the object table by activating the object table task.
	 */
	public void fillObjectTable() {
	    // Clearing hObjects and index forces a full reload instead of a resume.
	    hObjects = null;
	    index = 0;
	    progressBar.setValue(0);
	    progressToolBar.setVisible(false);
	    objectTable.clear();
	    executeObjectTableTask();
	}
	
	
	/**
	 * Initializes this panel.
	 * Calls updateSelectedObjects, so that all selected
	 * objects are updated.
	 * @see #updateToolBar
	 */
	public void init() {
		// Update the toolbar.
		updateToolBar();
		
		// Update all selected objects.
		objectTable.updateSelectedObjects();
	}
	
	
    /**
     * Invoked when task's progress property changes.
     * @param evt an PropertyChangedEvent object.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Other SwingWorker properties such as state are ignored.
        if ("progress".equals(evt.getPropertyName())) {
            int progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
        }
    }
    
	
	/**
	 * Convenience method, for button handling
	 * @param e the ActionEvent object
	 */
	public void actionPerformed(ActionEvent e) {
		// The button pauses a running task by cancelling it and resumes by starting a new one that
		// continues from index.
		if (objectTableTask.isDone()) {
			executeObjectTableTask();
			switchButton(true);
		}
		else {
			objectTableTask.cancel(true);
			switchButton(false);
		}
	}
	
    
    /**
     * Updates the enabled state of the panel's actions,
     * that were registered in <i>actions</i> with the method
     * registerAction, according to the object table.
     */
    public void updateToolBar() {
    	// For all registered actions do:
    	for (int i = 0; i < actions.size(); i++) {
    		
    		// Set the enable state of the action according
    		// to the object table.
    		actions.elementAt(i).setEnabled(objectTable);
    	}
    }
    
    
    /**
	 * Adds the created new objects to the object table.
	 * @param objects an array with the created new objects.
	 */
	public void addCreatedObjectsToTable(P11Object [] objects) {
		objectTable.addAndSelectObjects(objects);
	}
    
    
    /**
     * Returns the handle of the object, that is selected by
     * the object table.
     * @return the handle of the selected object, or 0, if
     * no object is selected.
     */
    public long getSelectedObjectHandle() {
    	long hObject = 0L;
    	// Get row index of the lowest selected row.
    	int row = objectTable.getSelectedRow();
    	if (row >= 0) {
    		// The selected row is a view index and must be converted before asking the model.
    		ObjectTableModel objectTableModel = (ObjectTableModel) objectTable.getModel();
    		
    		// Get the object handle for the row, that is in the view of the table.
    		hObject = objectTableModel.getObjectHandle(objectTable.convertRowIndexToModel(row));
    	}
    	
    	// Return the handle of the selected row.
    	return hObject;
    }
    
    
    /**
	 * Returns the object table of this panel.
	 * @return the object table of this panel.
	 */
	public ObjectTable getObjectTable() {
		return objectTable;
	}
}
