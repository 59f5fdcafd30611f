package p11cat.controller.task;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.Message;
import p11cat.model.P11Object;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Task class which handles secret key generation 
 * from value in file. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class GenKeyFromFileTask extends AbstractP11ObjectTask {
    /** File with secret key value */
    private String filename;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param objectTablePanel Object table panel used as parent
     * @param filename File with secret key value
     */
    public GenKeyFromFileTask(StatusInfo statusInfo, ObjectTablePanel objectTablePanel, String filename) {
        super(statusInfo, objectTablePanel);
        this.filename = filename;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method generateKeyFromFile in P11 class in order to generate secret key from value 
     * in file.
     * If key is successfully created, returns array of one {@link P11Object}.
     * If secret key generation has failed, an error is published.
     */
    protected P11Object[] doInBackground() throws Exception {
        // The returned handle is the only success signal checked.
        long hGenKey = P11.generateKeyFromFile(filename);
        P11Object[] resultObjects = null;
        Object[] arguments = {filename};
        // A handle of 0 is treated as failure. Publishing the error Message stops taskFinished, so
        // the null result is never added to the table.
        if (hGenKey == 0L) {
            String info = Messages.getString("P11CAT.Message.GenKeyFromFileError", arguments);
            publish(new Message(Constants.MessageType.ERROR, info));
        } else {
            // The table receives exactly one object wrapping the new key handle.
            resultObjects = new P11Object[1];
            resultObjects[0] = new P11Object(hGenKey);
            // The success message is published only after the result array is built.
            publish(Messages.getString("P11CAT.Message.GenKeyFromFile", arguments));
        }
        return resultObjects;
    }
}
