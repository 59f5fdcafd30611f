package p11cat.view;

import javax.swing.JPanel;

/**
 * Abstract superclass of node-specific panels.
 */
public abstract class NodePanel extends JPanel {

	/**
	 * Keeps serialized forms of node panels compatible across builds.
	 */
	private static final long serialVersionUID = -9146366590904627410L;

	/**
	 * Initializes the panel.
	 */
	public abstract void init();
}
