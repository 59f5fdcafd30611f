package p11cat.controller.task;

import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.InfoTableModel;
import p11cat.view.Table;

/**
 * Task class which handles PKCS#11 backup info. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class BackupInfoTask extends AbstractTask<String> {
    /** Backup filename */
    private String filename;
    
    /** Table which info is shown in */
    private Table infoTable;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param infoTable {@link Table} for showing the info
     * @param backupFilename Backup filename
     */
    public BackupInfoTask(StatusInfo statusInfo, Table infoTable, String backupFilename) {
        super(statusInfo);
        this.filename = backupFilename;
        this.infoTable = infoTable;
    }
    
    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method getBackupInfo in P11 class in order to retrieve backup info and 
     * returns {@link String}.
     */
    protected String doInBackground() {
        // The info text is returned without checks; InfoTableModel receives it unchanged, null
        // included.
        return P11.getBackupInfo(filename);
    }
    
    /**
     * Shows backup info in {@link Table}
     */
    public void taskFinished(String backupInfo) { 
        // The second constructor argument is always null here.
        InfoTableModel infoTableModel = new InfoTableModel(backupInfo, null);
        infoTable.setModel(infoTableModel);
        // Column widths are recomputed after the model is swapped, since the new model may have
        // other content.
        infoTable.adjustColumnWidth();
    }
}
