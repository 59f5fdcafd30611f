package p11cat.controller.task;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.Message;
import p11cat.model.P11Object;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Task class which handles secret key generation on token. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class GenKeyTask extends AbstractP11ObjectTask {
    /** PKCS#11 mechanism by which secret key is generated */
    private long mech;
    
    /** String representation of secret key generation mechanism */
    private String mechStr;
    
    /** Attributes of secret key */
    private String keyAttr;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param objectTablePanel Object table panel used as parent
     * @param mech PKCS#11 mechanism by which secret key is generated
     * @param mechStr String representation of secret key generation mechanism
     * @param keyAttr Attributes of secret key
     */
    public GenKeyTask(StatusInfo statusInfo, ObjectTablePanel objectTablePanel, long mech, String mechStr, String keyAttr) {
        super(statusInfo, objectTablePanel);
        this.mech = mech;
        this.mechStr = mechStr;
        this.keyAttr = keyAttr;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method generateKey in P11 class in order to generate secret key.
     * If key is created, array of one {@link P11Object} is returned
     * If secret key cannot be generated, error id published.
     */
    protected P11Object[] doInBackground() throws Exception {
        // A return of 0 is the only failure signal checked; exceptions pass on to done().
        long hGenKey = P11.generateKey(mech, keyAttr);
        P11Object[] resultObjects = null;
        Object[] arguments = {mechStr};
        // On a zero handle the error Message is published, errorPublished is set, and taskFinished
        // is skipped.
        if (hGenKey == 0L) {
            String info = Messages.getString("P11CAT.Message.GenKeyError", arguments);
            publish(new Message(Constants.MessageType.ERROR, info));
        } else {
            // The table receives one object for the new secret key.
            resultObjects = new P11Object[1];
            resultObjects[0] = new P11Object(hGenKey);
            // mechStr fills the message placeholder in both outcomes.
            publish(Messages.getString("P11CAT.Message.GenKey", arguments));
        }
        return resultObjects;
    }
}
