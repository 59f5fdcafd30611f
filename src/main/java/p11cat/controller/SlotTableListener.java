package p11cat.controller;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import p11cat.view.SlotTable;

/**
 * Implementation of {@link ListSelectionListener} used to
 * catch slot change events.
 * 
 */
public class SlotTableListener implements ListSelectionListener {
    /** Slot table, which holds information for this class */
    private SlotTable parent;    
    
    /** Action which opens default token card for token of this slot */
    private OpenCardAction openDefaultCardAction;

    /** 
     * Constructor.
     * @param parent Slot table, which holds information for this class
     * @param openDefaultCardAction Action which opens default token card 
     * for token of this slot
     */ 
    public SlotTableListener(SlotTable parent, OpenCardAction openDefaultCardAction) {
        // The table and the action are kept so each selection change refreshes that table and
        // opens the card for the new slot.
        this.parent = parent;
        this.openDefaultCardAction = openDefaultCardAction;
    }

    /**
     * Implementation of {@link ListSelectionListener}.
     * @param e ListSelectionEvent sent by Swing table.
     */ 
    public void valueChanged(ListSelectionEvent e) {
        // do not handle event when selection has not yet ended
        if (!e.getValueIsAdjusting()) {
            // The slot view is updated before the card action runs, so the action sees the newly
            // selected slot.
            parent.updateAfterSlotChange();
            // A null event is passed, so the action must not read its ActionEvent.
            openDefaultCardAction.actionPerformed(null);
        }
    }
}
