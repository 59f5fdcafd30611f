package p11cat.controller.task;

import p11cat.StatusInfo;
import p11cat.view.slotMng.SlotMngPanel;

/**
 * Abstract task class for all tasks, which manage
 * slot. It handles updating of slot and collapsing 
 * slot tree nodes. 
 * 
 */
public abstract class AbstractSlotMngTask extends AbstractVoidTask {
    
    /** Slot management panel used as parent */
    private SlotMngPanel slotMngPanel;
    
    /** Should slot be updated after task is finished */
    private boolean updateSlot;

    /**
     * Constructur.
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param slotMngPanel Slot management panel used as parent
     * @param updateSlot Should slot be updated after task is finished
     */
    public AbstractSlotMngTask(StatusInfo statusInfo, SlotMngPanel slotMngPanel, boolean updateSlot) {
        super(statusInfo);
        this.slotMngPanel = slotMngPanel;
        this.updateSlot = updateSlot;
    }

    /**
     * Implementation of {@link AbstractTask#taskFinished(Void)}. Updates slot, if requested,
     * and collapses all nodes.
     */
    public void taskFinished(Void result) throws Exception {
        // The status is refreshed before the tree collapses, for tasks that change slot state.
        if (updateSlot) statusInfo.update();
        // The tree is collapsed even when no update was requested.
        slotMngPanel.collapseAll();
    }
}
