package p11cat.controller.task;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;

/**
 * Task class which handles export of PKCS#11 x509 certificate. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class ExportCertTask extends AbstractVoidTask {
    /** Filename to export certificate to */
    private String filename;
    
    /** PKCS#11 handle to certificate object */
    private long hObject;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param exportCertFile Filename to export certificate to
     * @param hObject PKCS#11 handle to certificate object
     */
    public ExportCertTask(StatusInfo statusInfo, String exportCertFile, long hObject) {
        // The handle must point to a certificate object; it is passed to exportCert unchanged.
        super(statusInfo); 
        this.filename = exportCertFile;
        this.hObject = hObject;
    }
    
    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method exportCert in P11 class in order to export certificate.
     */
    protected Void doInBackground() throws Exception {
        // If exportCert throws, no message is published and done() reports the exception.
        P11.exportCert(hObject, filename);
        Object[] arguments = {filename};
        // The filename fills the message's first placeholder.
        publish(Messages.getString("P11CAT.Message.ExportCert", arguments));
        return null;
    }
}
