package p11cat.controller.task;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.model.Message;
import p11cat.model.P11Object;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * Task class which handles import of PKCS#11 x509 certificate from PKCS#12 format. 
 * Running of this task is activated by its action or panel. 
 * 
 */
public class ImportP12Task extends AbstractP11ObjectTask {
    /** File with certificate */
    private String filename;

    /** Password of PKCS#12 file */
    private String password;
    
    /** Attributes of certificate */
    private String certAttr;
    
    /** Attributes of public key */
    private String pubKeyAttr;
    
    /** Attributes of private key */
    private String prvKeyAttr;
    
    /**
     * Constructor
     * @param statusInfo {@link StatusInfo} subclass fw. helper for handling statuses
     * @param objectTablePanel Object table panel used as parent
     * @param filename File with certificate
     * @param password Password of PKCS#12 file
     * @param certAttr Attributes of certificate
     * @param pubKeyAttr Attributes of public key
     * @param prvKeyAttr Attributes of private key
     */
    public ImportP12Task(StatusInfo statusInfo, ObjectTablePanel objectTablePanel, String filename, 
    String password, String certAttr, String pubKeyAttr, String prvKeyAttr) {
        super(statusInfo, objectTablePanel);
        this.filename = filename;
        this.password = password;
        this.certAttr = certAttr;
        this.pubKeyAttr = pubKeyAttr;
        this.prvKeyAttr = prvKeyAttr;
    }

    /**
     * Implementation of {@link SwingWorker#doInBackground()}. Called by {@link SwingWorker}
     * when task is executed.
     * Calls method importP12 in {@link P11} class in order to import certificate from
     * PKCS#12 format.
     * If certificate is successfully imported returns array of three 
     * {@link P11Object}s - cert, pubkey and privkey. If error occures, error is published.
    */
    protected P11Object[] doInBackground() throws Exception {
        // Success needs three non-zero handles, in the order cert, public key and private key.
        long[] hImportObjects = P11.importP12(filename, password, certAttr, pubKeyAttr, prvKeyAttr);
        P11Object[] resultObjects = null;
        Object[] arguments = {filename};
        // Any null array, a length other than 3, or a zero handle fails the whole import. This
        // holds even if some objects were already created on the token.
        if (hImportObjects == null || 
                hImportObjects.length != 3 || 
                hImportObjects[0] == 0L || 
                hImportObjects[1] == 0L || 
                hImportObjects[2] == 0L) {
            String info = Messages.getString("P11CAT.Message.ImportP12Error", arguments);
            // The error Message sets errorPublished, so taskFinished skips adding any objects.
            publish(new Message(Constants.MessageType.ERROR, info));
        } else {
            resultObjects = new P11Object[3];
            // Handle order from importP12 is kept in the table.
            resultObjects[0] = new P11Object(hImportObjects[0]);
            resultObjects[1] = new P11Object(hImportObjects[1]);
            resultObjects[2] = new P11Object(hImportObjects[2]);
            // The filename fills the message placeholder; the password is never put in a message.
            publish(Messages.getString("P11CAT.Message.ImportP12", arguments));
        }
        return resultObjects;
    }
}
