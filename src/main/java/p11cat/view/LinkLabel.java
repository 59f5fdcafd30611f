package p11cat.view;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/**
 * A label that shows its text as a link and opens the link in the desktop's browser on a click,
 * where the desktop has one.
 */
public class LinkLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private final String link;

	public LinkLabel(String link, String text) {
		// JLabel draws the anchor but never follows it; the mouse listener below does the opening.
		super("<html><a href=\"" + link + "\">" + text + "</a></html>");
		this.link = link;
		setToolTipText(link);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openLink();
			}
		});
	}

	private void openLink() {
		// Without a desktop or its browse action a click does nothing. A bad URI or a failed
		// browse only prints a stack trace.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(link));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
