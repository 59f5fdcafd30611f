package p11cat.controller.task;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;

/**
 * Task class which handles PKCS#11 configuration backup. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class BackupConfigTask extends AbstractVoidTask {
    /** Backup filename */
    private String filename;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param backupFilename Backup filename
     */
    public BackupConfigTask(StatusInfo statusInfo, String backupFilename) {
        super(statusInfo);
        this.filename = backupFilename;
    }
    
    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method backupConfig in P11 class in order to backup PKCS#11
     * configuration and publishes info message.
     */
    protected Void doInBackground() throws Exception {
        // If backupConfig throws, no message is published and done() reports the exception.
        P11.backupConfig(filename); 
        Object[] arguments = {filename};
        // The filename fills the message's first placeholder.
        publish(Messages.getString("P11CAT.Message.BackupConfig", arguments));
        return null;
    }
}
