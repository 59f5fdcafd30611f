package p11cat.controller.task;

import p11cat.StatusInfo;
import p11cat.model.P11Object;
import p11cat.view.CardPanel;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Abstract task class for all tasks, which create 
 * P11 object as a result of task execution.
 * It handles retrieving of exceptions.
 * 
 */
public abstract class AbstractP11ObjectTask extends AbstractTask<P11Object[]> {
    
    /** Object table panel used as parent */
    private ObjectTablePanel objectTablePanel = null;
    
    /**
     * Constructor.
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param objectTablePanel Object table panel used as parent
     */
    public AbstractP11ObjectTask(StatusInfo statusInfo, ObjectTablePanel objectTablePanel) {
        super(statusInfo);
        this.objectTablePanel = objectTablePanel;
    }

    /**
     * Implementation of {@link AbstractTask#taskFinished(P11Object[])}. If task is finished 
     * without any errors, this method adds {@link P11Object} to {@link ObjectTableModel} and
     * shows {@link ObjectTablePanel}.
     * 
     * @param objects Array of {@link P11Object} - result of task.
     */
    public void taskFinished(P11Object[] objects) throws Exception {
        // A null result means the task failed or produced nothing; the table and the card are left
        // unchanged.
        if (objects != null && objectTablePanel != null) {
            objectTablePanel.addCreatedObjectsToTable(objects);
            // This cast holds only while the panel's parent is a CardPanel. Any other parent
            // throws ClassCastException, which done() reports.
            CardPanel cardPanel = (CardPanel)objectTablePanel.getParent();
            cardPanel.showCard(objectTablePanel);
        }
    }
}
