package p11cat.controller.task;

import p11cat.StatusInfo;

/**
 * Abstract task class for all tasks without 
 * result, i.e. with Void result.
 * 
 */
public abstract class AbstractVoidTask extends AbstractTask<Void> {
    /**
     * Subclasses override only doInBackground; the empty taskFinished below leaves nothing to do
     * with the null result.
     */
    public AbstractVoidTask(StatusInfo statusInfo) {
        super(statusInfo);
    }
    
    /**
     * Implementation of {@link AbstractTask#taskFinished(Void)}.
     */
    public void taskFinished(Void result) throws Exception {}
}
