package p11cat.controller.task;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.view.slotMng.SlotMngPanel;

/**
 * Task class which handles init pin.  
 * Running of this task is activated by its action or panel. 
 * 
 */
public class InitPinTask extends AbstractSlotMngTask {
    /** User PIN to be set */
    private String userPin;
    
    /**
     * Constructur.
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param slotMngPanel Slot management panel used as parent
     * @param userPin User PIN
     */
    public InitPinTask(StatusInfo statusInfo, SlotMngPanel slotMngPanel, String userPin) {
        // The flag true makes taskFinished refresh the status so the new PIN state shows.
        super(statusInfo, slotMngPanel, true);
        this.userPin = userPin;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method initPin in {@link P11} class in order to init PIN
     * Returns {@link Void}
     */
    protected Void doInBackground() throws Exception {
        // If initPin throws, no message is published and done() reports the exception.
        P11.initPin(userPin); 
        // This message is published only after initPin returns.
        publish(Messages.getString("P11CAT.Message.InitPin"));
        return null;
    }
}
