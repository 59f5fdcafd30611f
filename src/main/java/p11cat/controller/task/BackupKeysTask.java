package p11cat.controller.task;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;

/**
 * Task class which handles PKCS#11 extrnal or internal keys backup. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class BackupKeysTask extends AbstractVoidTask {
    /** Backup filename */
    private String filename;
    
    /** Backup external keys, if true, or internal keys */
    private boolean isExternal;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param backupFilename Backup filename
     * @param isExternal Backup external keys, if true, or internal keys
     */
    public BackupKeysTask(StatusInfo statusInfo, String backupFilename, boolean isExternal) {
        super(statusInfo);
        this.filename = backupFilename;
        this.isExternal = isExternal;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method backupKeys in P11 class in order to backup PKCS#11
     * keys and publishes number of backed up keys.
     */
    protected Void doInBackground() throws Exception {
        if (isExternal) {
            // 1 selects external keys
            int backedUpExtKeysCount = P11.backupKeys(filename, 1, null);
            // The count fills the message's first placeholder, and the filename fills
            // the second.
            Object[] arguments = {backedUpExtKeysCount, filename};
            publish(Messages.getString("P11CAT.Message.BackupExtKeys", arguments));
        } else {
            // 0 selects internal keys
            int backedUpIntKeysCount = P11.backupKeys(filename, 0, null);
            Object[] arguments = {backedUpIntKeysCount, filename};
            publish(Messages.getString("P11CAT.Message.BackupIntKeys", arguments));
        }
        return null;
    }
}
