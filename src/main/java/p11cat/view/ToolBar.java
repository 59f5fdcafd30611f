/*
 * A fixed, non-floatable tool bar with rollover buttons that show their text under the icon and
 * take a minimum maximum width.
 */
package p11cat.view;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class ToolBar extends JToolBar {

	private static final long serialVersionUID = -3222940627826287299L;

	public ToolBar() {
		super();
		setBorderPainted(true);
		setRollover(true);
		setFloatable(false);
	}

	public void addButton(JButton button) {
		button.setVerticalTextPosition(AbstractButton.BOTTOM);
		button.setHorizontalTextPosition(AbstractButton.CENTER);

		// The maximum width is at least 100 pixels: a 60-pixel button may stretch to 100, while a
		// 130-pixel button stays at 130.
		int maxWidth = button.getPreferredSize().width < 100 ? 100 : button.getPreferredSize().width;
		button.setMaximumSize(new Dimension(maxWidth, button.getPreferredSize().height));
		add(button);
	}

	public void addButton(Action action, String imagePath) {
		JButton button = new JButton(action);
		// A null path gives a button with no icon. Any other path is loaded as a classpath
		// resource.
		if(imagePath != null) {
			button.setIcon(new ImageIcon(getClass().getResource(imagePath)));
		}
		addButton(button);
	}
}
