package p11cat.controller.task;

import java.util.Vector;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.ObjectTableModel;
import p11cat.view.objMng.ObjectTable;

/**
 * Task class which handles deleting of one or multiple objects from token. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class DeleteObjectsTask extends AbstractTask<Integer> {
    /** Table model of Object table from where objects are deleted */
    private ObjectTableModel objectTableModel;
    
    /** Vector of handles to PKCS#11 objects which 
     * need to be deleted from token
     */
    private Vector<Long> hObjects = new Vector<Long>();
    
    /** Handles whose destroy call failed; their rows stay in the table */
    private Vector<Long> failedObjects = new Vector<Long>();
    
    /**
     * Constructor
     * @param objectTable Object table from which objects are deleted
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     */
    public DeleteObjectsTask(StatusInfo statusInfo, ObjectTable objectTable) {
        super(statusInfo);
        // The model is cast, so the table must hold an ObjectTableModel.
        this.objectTableModel = (ObjectTableModel)objectTable.getModel();
        
        // Rows are read and marked on the calling thread when the task is built, before any
        // background work.
        int[] selectedRows = objectTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            // View indices differ from model indices when the table is sorted or filtered, so each
            // row is converted first.
            int row = objectTable.convertRowIndexToModel(selectedRows[i]);
            // Marked rows are removed in done(); a row whose delete fails is unmarked first.
            objectTableModel.setObjectMarked(row, true); // mark object as deleted
            long hObject = objectTableModel.getObjectHandle(row);
            hObjects.addElement(hObject); // add deleted object to vector
        }
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls destroyObject in {@link P11 class} for every object handle 
     * from vector {@link #hObjects}. Returns number of deleted objects.
     */
    protected Integer doInBackground() {
        int deletedObjects = 0;
        
        for (int i = 0; i < hObjects.size(); i++) {
            // One failing handle does not stop the loop. Its exception is published, which also
            // stops taskFinished.
            try {
                P11.destroyObject(hObjects.elementAt(i).longValue());
                deletedObjects++;
            } catch (Exception e) {
                failedObjects.addElement(hObjects.elementAt(i));
                publish(e);
            }
        }
        
        // The count of successful deletes is returned, for example 3 of 4 handles.
        return deletedObjects;
    }
    
    /**
     * Unmarks the rows whose delete failed and removes the destroyed ones, also when an
     * exception was published and taskFinished is not called.
     */
    public void done() {
        for (int row = 0; row < objectTableModel.getRowCount(); row++) {
            if (failedObjects.contains(objectTableModel.getObjectHandle(row))) {
                objectTableModel.setObjectMarked(row, false);
            }
        }
        objectTableModel.removeMarkedObjects();
        super.done();
    }
    
    /**
     * Implementation of {@link AbstractTask#taskFinished(Integer)}.
     * Prints status message; done() has already removed the marked objects.
     */
    public void taskFinished(Integer objectsCount) throws Exception {
        // This runs only when no exception was published.
        if (objectsCount.intValue() > 0) {
            Object[] arguments = {objectsCount};
            // Unlike process(), this does not fall back to the selected slot when the active id is
            // -1.
            long slotSource = statusInfo.getActiveSlotId();
            statusInfo.printInfo(Messages.getString("P11CAT.Message.DeleteObj", arguments), slotSource);
        }
    }
}
