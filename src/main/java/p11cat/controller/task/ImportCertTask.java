package p11cat.controller.task;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.Message;
import p11cat.model.P11Object;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Task class which handles import of PKCS#11 x509 certificate from file. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class ImportCertTask extends AbstractP11ObjectTask {
    /** File with certificate */
    private String filename;
    
    /** Attributes of certificate */
    private String certAttr;
    
    /** Attributes of public key */
    private String pubKeyAttr;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param objectTablePanel Object table panel used as parent
     * @param filename File with certificate
     * @param certAttr Attributes of certificate
     * @param pubKeyAttr Attributes of public key
     */
    public ImportCertTask(StatusInfo statusInfo, ObjectTablePanel objectTablePanel, String filename, String certAttr, String pubKeyAttr) {
        super(statusInfo, objectTablePanel);
        this.filename = filename;
        this.certAttr = certAttr;
        this.pubKeyAttr = pubKeyAttr;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method importCert in P11 class in order to import certificate.
     * If certificate is successfully imported returns array of two 
     * {@link P11Object}s - cert and pubkey. If error occures, error is published.
     */
    protected P11Object[] doInBackground() throws Exception {
        // Success needs two non-zero handles, in the order cert and public key.
        long[] hImportObjects = P11.importCert(filename, certAttr, pubKeyAttr);
        P11Object[] resultObjects = null;
        Object[] arguments = {filename};
        // The length is checked before the handles are indexed, so a short or null array never
        // throws here. It is reported as an error instead.
        if (hImportObjects == null || 
                hImportObjects.length != 2 || 
                hImportObjects[0] == 0L || 
                hImportObjects[1] == 0L) {
            String info = Messages.getString("P11CAT.Message.ImportCertError", arguments);
            // The error Message stops taskFinished, so nothing is added to the table.
            publish(new Message(Constants.MessageType.ERROR, info));
        } else {
            resultObjects = new P11Object[2];
            // The handle order from importCert is kept in the table.
            resultObjects[0] = new P11Object(hImportObjects[0]);
            resultObjects[1] = new P11Object(hImportObjects[1]);
            // The filename fills the message's first placeholder.
            publish(Messages.getString("P11CAT.Message.ImportCert", arguments));
        }
        return resultObjects;
    }
}
