package p11cat.controller.task;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.view.slotMng.SlotMngPanel;

/**
 * Task class which handles deleting of SO PIN  
 * Running of this task is activated by its action or panel. 
 * 
 */
public class DeleteSOTask extends AbstractSlotMngTask {
    
    /**
     * Constructur.
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param slotMngPanel Slot management panel used as parent
     */
    public DeleteSOTask(StatusInfo statusInfo, SlotMngPanel slotMngPanel) {
        super(statusInfo, slotMngPanel, true);
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method deleteSO in P11 class in order to delete SO PIN.
     * If SO PIN is successfully deleted and token was initialized, 
     * user PIN must be deleted (to prevent diffent state on token 
     * and in {@link StatusInfo}).
     */
    protected Void doInBackground() throws Exception {
        // The flag true makes taskFinished refresh the status after the SO PIN is deleted.
        P11.deleteSO(); 
        publish(Messages.getString("P11CAT.Message.DeleteSO"));
        // The PIN status is read from StatusInfo on the background thread. It still shows the
        // state from before this task, because the refresh happens later in taskFinished.
        if (statusInfo.getPinInitStatus() == Constants.InitStatus.TRUE) {
            // If deleteUser throws, the SO PIN is already gone and done() reports the exception.
            P11.deleteUser(); 
            publish(Messages.getString("P11CAT.Message.DeleteUser"));
        }
        return null;
    }
}
