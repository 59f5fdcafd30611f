package p11cat.view.objMng;

import javax.swing.JButton;

import p11cat.StatusInfo;
import p11cat.controller.GenKeyFromFileAction;
import p11cat.view.NodePanel;

/**
 *
 * Class to contain view code for Gen Key From File panel.
 *
 */
class GenKeyFromFilePanel extends NodePanel {
	private static final long serialVersionUID = -3472549161044968334L;

	/**
     * Sole class constructor
     *
     * @param statusInfo
     *            used for updating status messages
     * @param objectTablePanel
     *            the existing object table
     */
	public GenKeyFromFilePanel(StatusInfo statusInfo, ObjectTablePanel objectTablePanel) {
        // The button's action does all the work; this panel only hosts it, which is why init() has
        // nothing to reset.
        add(new JButton(new GenKeyFromFileAction(statusInfo, objectTablePanel)));
	}

	/* (non-Javadoc)
	 * @see p11cat.view.NodePanel#init()
	 */
	@Override
	public void init() {
    	// no fields to reset
    }
}
