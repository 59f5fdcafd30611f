package p11cat.controller.task;

import java.util.List;

import javax.swing.SwingWorker;

import p11cat.Constants;
import p11cat.StatusInfo;
import p11cat.model.Message;

/**
 * Abstract all tasks in P11CAT GUI.
 * 
 * @param <X> Type of task result
 */
public abstract class AbstractTask<X> extends SwingWorker<X, Object> {
    /** Was there an error published during doInBackground method */ 
    private boolean errorPublished = false;
    
    /** {@link StatusInfo} subclass fw. helper for handling statuses */ 
    protected StatusInfo statusInfo;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     */ 
    public AbstractTask(StatusInfo statusInfo) {
        this.statusInfo = statusInfo;
        // The wait cursor is set at construction, not at execute(). done() restores it, so a task
        // built but never executed leaves the wait cursor on.
        statusInfo.setWaitCursor();
    }
    
    /**
     * Process published messages. 
     */
    protected void process(List<Object> messages) {
        // Messages are tied to the active slot. They fall back to the selected slot when the
        // active id is -1.
        long slotIdSource = statusInfo.getActiveSlotId();
        if (slotIdSource == -1L) slotIdSource = statusInfo.getSelectedSlotId(); 

        for (int i = 0; i < messages.size(); i++) {
            Object msgObj = messages.get(i);
            // Plain strings are always info. Error Messages and Exceptions set errorPublished,
            // which stops taskFinished later. Any other object type is dropped without a message.
            if (msgObj instanceof String) {
                statusInfo.printInfo((String)msgObj, slotIdSource);
            } else if (msgObj instanceof Message) {
                Message msg = (Message)msgObj;
                if (msg.getMessageType().equals(Constants.MessageType.INFO)) {
                    statusInfo.printInfo(msg.getMessageText(), slotIdSource);
                } else {
                    statusInfo.printError(msg.getMessageText(), slotIdSource);
                    errorPublished = true;
                }
            } else if (msgObj instanceof Exception) {
                statusInfo.printException((Exception)msgObj, slotIdSource);
                errorPublished = true;
            }
        }
    }

    /**
     * Process the result of task execution.
     * If error is published during doInBackground method
     * taskFinished is not invoked and published errors 
     * cause error message to be shown in output panel and
     * application status line.
     * Errors and results are shown in context of slotIdSource.
     */
    public void done() {
        try {
            // get() rethrows a failure from doInBackground as ExecutionException, which the
            // generic catch below prints.
            X result = get();
            // One published error cancels result handling, even if other steps succeeded.
            if (!errorPublished) taskFinished(result);
        } catch (InterruptedException ignore) {
        } catch (Exception e) {
            long slotIdSource = statusInfo.getActiveSlotId();
            if (slotIdSource == -1L) slotIdSource = statusInfo.getSelectedSlotId();
            statusInfo.printException(e, slotIdSource);
        } finally {
            // The cursor is reset on success, failure and interruption alike.
            statusInfo.setDefaultCursor();
        }
    }

    /**
     * This method should be overriden in order to handle 
     * result of task.
     * 
     * @param result Result of task execution
     * @throws Exception An error occured
     */
    public abstract void taskFinished(X result) throws Exception;

}
