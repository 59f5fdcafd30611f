package p11cat.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import p11cat.Messages;

/**
 * The P11CAT application.
 */
public class P11CAT extends JFrame {

	public static final String P11CAT_VERSION = "3.00";

	private static final long serialVersionUID = 4240683735139155027L;

	private JMenuBar menuBar;
	
	private MainPanel mainPanel;
	
	/**
	 * Sets the passed font as global default.
	 * @param font the font
	 */
	private void setGlobalFont(FontUIResource font) {
		// Replaces every default font entry, so all Swing components created after this call use
		// the given font.
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get (key);
			// Only FontUIResource entries are replaced; entries of any other type stay untouched.
			if (value instanceof FontUIResource) {
				UIManager.put (key, font);
			}
		}
	}
	
	/**
	 * Launches the P11CAT application.
	 */
	public static void main(String[] args) {
		
		// With the single argument "info", JVM and OS properties are printed before the GUI starts
		// anyway.
		if (args.length > 0 && args[0].equals("info")) {
			String osName = System.getProperty("os.name"); 
			String osArch = System.getProperty("os.arch"); 
			String jvmArch = System.getProperty("sun.arch.data.model");
			System.out.println("os.name: " + osName);
			System.out.println("os.arch: " + osArch);
			System.out.println("sun.arch.data.model: " + jvmArch);
			System.out.print(System.getProperties());
		}
		
		// Swing components must be created and changed on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {

					// global look and feel
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					
					// global default locale
					Locale.setDefault(Messages.getLocale());
					
					P11CAT frame = new P11CAT();
					// The frame is shown first with a wait cursor, so the window is visible while
					// PKCS#11 initialization blocks.
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					frame.setVisible(true);
					frame.init();
					frame.setCursor(Cursor.getDefaultCursor());
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Main GUI which includes all the panels and the menu bar.
	 */
	public P11CAT() {
		// Closing also goes through windowClosing, which finalizes PKCS#11 before exiting.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 1000, 750);
		setTitle(Messages.getString("P11CAT.Title.Loading"));
		
		// window icon
   		ArrayList<Image> icons = new ArrayList<Image>();
		icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/p11cat_16.png")));
		icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/p11cat_32.png")));
		setIconImages(icons);
		
		// global font
		setGlobalFont(new FontUIResource("Dialog", Font.PLAIN, 11));
		
		// menubar
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		// content: main panel
		mainPanel = new MainPanel(this, menuBar);
		setContentPane(mainPanel);
		// Only windowClosing acts; the other callbacks are required by the interface and left
		// empty.
		addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) {}
			@Override
			public void windowIconified(WindowEvent e) {}
			@Override
			public void windowDeiconified(WindowEvent e) {}
			@Override
			public void windowDeactivated(WindowEvent e) {}
			@Override
			public void windowClosing(WindowEvent e) {
				mainPanel.close();
			}
			@Override
			public void windowClosed(WindowEvent e) {}
			@Override
			public void windowActivated(WindowEvent e) {}
		});		
		
		// glass pane swallows mouse events while the wait cursor is shown
		getGlassPane().addMouseListener(new MouseAdapter() {});
	}	
	
	/**
	 * Initializes the P11CAT application by activating the main panel.
	 */
	public void init() {
		mainPanel.init();
		// The title with the version number replaces the loading title only after initialization
		// has finished.
		setTitle(Messages.getString("P11CAT.Title", new Object[] {P11CAT_VERSION}));
	}
	
	/**
	 * Activates the wait cursor indicating that a background activity is running.
	 */
	public void setWaitCursor() {
		Component glassPane = getGlassPane();
		// The pane must be visible for both the cursor and the mouse blocking to take effect.
		glassPane.setVisible(true);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	/**
	 * De-activates the wait cursor.
	 */
	public void setDefaultCursor() {
		Component glassPane = getGlassPane();
		glassPane.setCursor(Cursor.getDefaultCursor());
		glassPane.setVisible(false);
	}
}
