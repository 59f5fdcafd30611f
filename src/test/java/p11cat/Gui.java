package p11cat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import p11cat.view.MainPanel;
import p11cat.view.P11CAT;
import p11cat.view.SlotTable;
import p11cat.view.StatusTable;

/**
 * Test helper: opens the program's window as P11CAT.main does, finds its parts and answers its
 * modal dialogs the way a user would.
 */
public final class Gui
{
	public interface EdtCall<T> {T call() throws Exception;}

	private Gui() {}

	/** The stand-in's state file of the test configuration; deleting it gives new tokens. */
	public static void resetHsm()
	{
		// P11CAT_HSM_CFG must be set. The state file sits next to that configuration file, and a
		// missing file is no error because delete() just returns false.
		new File(System.getenv("P11CAT_HSM_CFG")).toPath().resolveSibling("hsm-test.state").toFile().delete();
	}

	public static P11CAT openWindow() throws Exception
	{
		// Building, showing and initialising all run on the event thread, as Swing requires.
		P11CAT frame = onEdt(() -> {
			P11CAT f = new P11CAT();
			f.setVisible(true);
			f.init();
			// builds each card's command tree, as opening the card from the tool bar does
			for (p11cat.view.CmdTreePanel card : findAll(f, p11cat.view.CmdTreePanel.class))
				card.init();
			return f;
		});
		return frame;
	}

	/** Logs out, finalises PKCS#11 (as Restart and closing do) and disposes the window. */
	public static void closeWindow(P11CAT frame) throws Exception
	{
		onEdt(() -> {
			((MainPanel) frame.getContentPane()).clear();
			frame.dispose();
			return null;
		});
	}

	public static StatusInfo statusInfo(P11CAT frame)
	{
		return new StatusInfo(frame, find(frame, StatusTable.class), find(frame, SlotTable.class));
	}

	public static <T> T onEdt(EdtCall<T> call) throws Exception
	{
		// The lambda cannot assign a local, so the result goes into a list. invokeAndWait returns
		// only after the call has run, so get(0) holds its result, which may be null.
		List<T> result = new ArrayList<T>();
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				try {result.add(call.call());}
				catch (Exception e) {throw new RuntimeException(e);}
			});
		}
		catch (InvocationTargetException e)
		{
			// Inside, checked exceptions were wrapped in a RuntimeException. The caller sees an
			// Exception whose cause is that wrapper around the original.
			throw new Exception(e.getCause());
		}
		return result.get(0);
	}

	/**
	 * Depth first, with root before its children. A JMenu's items sit in its popup rather than
	 * among its components, so they are walked through getMenuComponents.
	 */
	public static <T extends Component> List<T> findAll(Component root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents())
				found.addAll(findAll(c, type));
		if (root instanceof javax.swing.JMenu)
			for (Component c : ((javax.swing.JMenu) root).getMenuComponents())
				found.addAll(findAll(c, type));
		return found;
	}

	public static <T extends Component> T find(Component root, Class<T> type)
	{
		List<T> all = findAll(root, type);
		// Returns null rather than throwing when nothing matches.
		return all.isEmpty() ? null : all.get(0);
	}

	public static AbstractButton button(Component root, String text)
	{
		for (AbstractButton b : findAll(root, AbstractButton.class))
			if (!(b instanceof javax.swing.JMenu) && (text.equals(b.getText()) || text.equals(b.getToolTipText())))
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * The texts come from the look and feel, so they match the dialog buttons in any locale.
	 */
	public static String yes() {return UIManager.getString("OptionPane.yesButtonText");}
	public static String no() {return UIManager.getString("OptionPane.noButtonText");}
	public static String ok() {return UIManager.getString("OptionPane.okButtonText");}

	/**
	 * Runs open on the event thread, waits for the modal dialog it shows, hands the dialog to
	 * answer on the event thread and waits until open has returned.
	 */
	public static void withDialog(Runnable open, Consumer<JDialog> answer) throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater, because open blocks inside the modal dialog until it is answered.
		// invokeAndWait here would never return.
		SwingUtilities.invokeLater(() -> {
			try {open.run();}
			finally {done.countDown();}
		});
		JDialog dialog = null;
		// Polls for up to 200 × 50 ms = 10 s; if several dialogs show, the last one found wins.
		for (int i = 0; i < 200 && dialog == null; i++)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
		}
		if (dialog == null)
			throw new AssertionError("no dialog was shown");
		JDialog shown = dialog;
		onEdt(() -> {answer.accept(shown); return null;});
		if (!done.await(20, TimeUnit.SECONDS))
			throw new AssertionError("the dialog did not return");
	}

	/** The panel of a command tree node, by class name (most of them are package-private). */
	public static p11cat.view.NodePanel nodePanel(Component frame, String className) throws Exception
	{
		for (p11cat.view.CmdTreePanel card : findAll(frame, p11cat.view.CmdTreePanel.class))
			for (p11cat.controller.OpenCardExpandNodeAction node : Gui.<p11cat.controller.OpenCardExpandNodeAction[]>field(card, "actions"))
				if (node.getNodePanel().getClass().getSimpleName().equals(className))
					return node.getNodePanel();
		throw new AssertionError("no panel " + className);
	}

	/** A private field of a panel, for filling in its text fields as a user would. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception
	{
		// getDeclaredField sees only one class's own fields, so superclasses are searched too. The
		// most derived match wins.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			try
			{
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			}
			catch (NoSuchFieldException e) {}
		throw new AssertionError("no field " + name);
	}

	/** Waits up to 30 seconds for a condition that worker tasks make true. */
	public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception
	{
		// Up to 300 × 100 ms = 30 s. The condition runs on the event thread because it reads Swing
		// models.
		for (int i = 0; i < 300; i++)
		{
			if (onEdt(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The text of the status table's rows, oldest first. */
	public static List<String> statusRows(Component frame) throws Exception
	{
		StatusTable table = find(frame, StatusTable.class);
		return onEdt(() -> {
			List<String> rows = new ArrayList<String>();
			for (int r = 0; r < table.getRowCount(); r++)
				rows.add(table.getValueAt(r, 0) + " " + table.getValueAt(r, 2));
			return rows;
		});
	}

	/** Waits until the event thread and the workers it started have nothing left to do. */
	public static void settle() throws Exception
	{
		// Three rounds of a 200 ms sleep, each followed by an empty event-thread call that runs
		// after the events queued before it. Work still running after those 600 ms is not waited
		// for.
		for (int i = 0; i < 3; i++)
		{
			Thread.sleep(200);
			onEdt(() -> null);
		}
	}
}
