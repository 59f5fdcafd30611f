package p11cat.controller.task;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.Message;

/**
 * Task class which handles PKCS#11 external or internal keys restore. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class RestoreKeysTask extends AbstractVoidTask {
    /** Backup filename */
    private String filename;
    
    /** Restore to external or internal slot */
    private boolean toExternal;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param backupFilename Backup filename
     * @param isExternal Restore to external, if true, or internal slot
     */
    public RestoreKeysTask(StatusInfo statusInfo, String backupFilename, boolean isExternal) {
        super(statusInfo);
        this.filename = backupFilename;
        this.toExternal = isExternal;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method restoreKeys in P11 class in order to restore PKCS#11
     * keys to selected slot.
     */
    protected Void doInBackground() throws Exception {
        if (toExternal) {
            // 1 selects restore to external slot
            int[] restoredKeysCount = P11.restoreKeys(filename, 1);
            // A missing or wrongly sized result is published as an error, which stops
            // taskFinished.
            if (restoredKeysCount == null || restoredKeysCount.length != 2) {
                String info = Messages.getString("P11CAT.Message.RestoreKeysError");
                publish(new Message(Constants.MessageType.ERROR, info));
            } else {
                // Zero counts are not reported. A result of {0, 0} publishes nothing at all.
                if (restoredKeysCount[0] > 0) {
                    Object[] arguments = {restoredKeysCount[0], filename};
                    publish(Messages.getString("P11CAT.Message.RestoreExtKeysToExt", arguments));
                }
                if (restoredKeysCount[1] > 0) {
                    Object[] arguments = {restoredKeysCount[1], filename};
                    publish(Messages.getString("P11CAT.Message.RestoreIntKeysToExt", arguments));
                }
            }
        } else {
            // 0 selects restore to internal slot
            int[] restoredKeysCount = P11.restoreKeys(filename, 0);
            // A null result or one whose length is not 2 is reported as the same error.
            if (restoredKeysCount == null || restoredKeysCount.length != 2) {
                String info = Messages.getString("P11CAT.Message.RestoreKeysError");
                publish(new Message(Constants.MessageType.ERROR, info));
            } else {
                // Counts of zero are skipped, so only categories that were actually restored are
                // reported.
                if (restoredKeysCount[0] > 0) {
                    Object[] arguments = {restoredKeysCount[0], filename};
                    publish(Messages.getString("P11CAT.Message.RestoreExtKeysToInt", arguments));
                }
                if (restoredKeysCount[1] > 0) {
                    Object[] arguments = {restoredKeysCount[1], filename};
                    publish(Messages.getString("P11CAT.Message.RestoreIntKeysToInt", arguments));
                }
            }
        }
        return null;
    }
}
