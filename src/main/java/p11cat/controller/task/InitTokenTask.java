package p11cat.controller.task;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.view.slotMng.SlotMngPanel;

/**
 * Task class which handles init token.  
 * Running of this task is activated by its action or panel. 
 * 
 */
public class InitTokenTask extends AbstractSlotMngTask  {
    /** Selected slot ID */
    private long slotId;
    
    /** Token label */
    private String label;
    
    /** SO PIN to login to token */
    private String soPin;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param slotMngPanel Slot management panel used as parent
     * @param label Token label
     * @param soPin SO PIN to login to token
     */
    public InitTokenTask(StatusInfo statusInfo, SlotMngPanel slotMngPanel, String label, String soPin) {
        super(statusInfo, slotMngPanel, true);
        // The slot id is read when the task is built, so a later selection change does not
        // redirect the initialization.
        this.slotId = statusInfo.getSelectedSlotId();
        this.label = label;
        this.soPin = soPin;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method initToken in P11 class in order to initalize token.
     */
    protected Void doInBackground() throws Exception {
        // If initToken throws, no message is published and done() reports the exception.
        P11.initToken(slotId, soPin, label);
        publish(Messages.getString("P11CAT.Message.InitToken"));
        return null;
    }
}
