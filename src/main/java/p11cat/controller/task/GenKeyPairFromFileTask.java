package p11cat.controller.task;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.Message;
import p11cat.model.P11Object;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Task class which handles keypair generation 
 * from values in file. 
 * Running of this task is activated by its action or panel.
 * 
 */
public class GenKeyPairFromFileTask extends AbstractP11ObjectTask {
    /** File with keypair values */
    private String filename;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param objectTablePanel Object table panel used as parent
     * @param filename File with keypair values
     */
    public GenKeyPairFromFileTask(StatusInfo statusInfo, ObjectTablePanel objectTablePanel, String filename) {
        super(statusInfo, objectTablePanel);
        this.filename = filename;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method generateKeyPairFromFile in P11 class in order to generate keypair from values 
     * in file.
     * If keypair is successfully created, returns array of two {@link P11Object}s.
     * If keypair generation has failed, an error is published.
     */
    protected P11Object[] doInBackground() throws Exception {
        // The call must return exactly two non-zero handles for the pair to count as created.
        long[] hGenKeys = P11.generateKeyPairFromFile(filename);
        P11Object[] resultObjects = null;
        Object[] arguments = {filename};
        // A null array, a wrong length or any zero handle is failure. The || tests stop at the
        // first true check, so a short array is never indexed.
        if (hGenKeys == null || hGenKeys.length != 2 || hGenKeys[0] == 0L|| hGenKeys[1] == 0L) {
            String info = Messages.getString("P11CAT.Message.GenKeyPairFromFileError", arguments);
            publish(new Message(Constants.MessageType.ERROR, info));
        } else {
            // The order of the two handles is kept when they are added to the table.
            resultObjects = new P11Object[2];
            resultObjects[0] = new P11Object(hGenKeys[0]);
            resultObjects[1] = new P11Object(hGenKeys[1]);
            // The filename fills the message's first placeholder.
            publish(Messages.getString("P11CAT.Message.GenKeyPairFromFile", arguments));
        }
        return resultObjects;
    }
}
