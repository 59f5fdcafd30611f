package p11cat.controller.task;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.Message;
import p11cat.model.P11Object;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Task class which handles keypair generation on token. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class GenKeyPairTask extends AbstractP11ObjectTask {
    /** PKCS#11 mechanism by which keypair is generated */
    private long mech;
    
    /** String representation of keypair generation mechanism */
    private String mechStr;
    
    /** Attributes of public key */
    private String pubKeyAttr;
    
    /** Attributes of private key */
    private String prvKeyAttr;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param objectTablePanel Object table panel used as parent
     * @param mech PKCS#11 mechanism by which keypair is generated
     * @param mechStr String representation of keypair generation mechanism
     * @param pubKeyAttr Attributes of public key
     * @param prvKeyAttr Attributes of private key
     */
    public GenKeyPairTask(StatusInfo statusInfo, ObjectTablePanel objectTablePanel, long mech, String mechStr, String pubKeyAttr, String prvKeyAttr) {
        super(statusInfo, objectTablePanel);
        this.mech = mech;
        this.mechStr = mechStr;
        this.pubKeyAttr = pubKeyAttr;
        this.prvKeyAttr = prvKeyAttr;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method generateKeyPair in P11 class in order to generate keypair.
     * Returns array of two {@link P11Object}.
     * If keypair cannot be generated, error id published.
     */
    protected P11Object[] doInBackground() throws Exception {
        // The attribute strings are passed unchanged; this code does not parse them.
        long[] hGenKeys = P11.generateKeyPair(mech, pubKeyAttr, prvKeyAttr);
        P11Object[] resultObjects = null;
        Object[] arguments = {mechStr};
        // The checks run in order, so indexing happens only after the length is confirmed to be 2.
        // Any zero handle marks the generation as failed.
        if (hGenKeys == null || hGenKeys.length != 2 || hGenKeys[0] == 0L || hGenKeys[1] == 0L) {
            String info = Messages.getString("P11CAT.Message.GenKeyPairError", arguments);
            // Publishing an error Message sets errorPublished, so taskFinished is skipped and the
            // null result is never used.
            publish(new Message(Constants.MessageType.ERROR, info));
        } else {
            resultObjects = new P11Object[2];
            // The two handles are wrapped in returned order and then added to the table.
            resultObjects[0] = new P11Object(hGenKeys[0]);
            resultObjects[1] = new P11Object(hGenKeys[1]);
            // Both the success and the error message name the mechanism through mechStr, not the
            // file.
            publish(Messages.getString("P11CAT.Message.GenKeyPair", arguments));
        }
        return resultObjects;
    }
}
