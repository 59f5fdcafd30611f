/*
 * Checks two jobs of the main window. First, starting with "info" must print system properties to
 * standard output and open the window, and its About dialog must show two link labels. Second, a
 * status table with three rows is saved one row per line through a file chooser, then cleared only
 * after the confirmation is answered Yes. Swing work runs through the Gui helpers, and their
 * dialog callbacks answer each modal dialog.
 */
package p11cat.view;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import p11cat.Gui;
import p11cat.Messages;
import p11cat.controller.ClearStatusTableAction;
import p11cat.controller.SaveStatusTableAction;

/** The jobs of the window itself: start with "info", About, saving and clearing the status log. */
class WindowJobsTest
{
	@Test
	void startWithInfoOpensWindowAndAbout() throws Exception
	{
		// The real stream is kept so the finally block can restore it even when the window never
		// appears.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		P11CAT frame = null;
		try
		{
			P11CAT.main(new String[] {"info"});
			String title = Messages.getString("P11CAT.Title", new Object[] {"3.00"});
			// Polls up to 100 times at 100 ms, about ten seconds, for a showing window with the
			// expected title, stopping as soon as one is found.
			for (int i = 0; i < 100 && frame == null; i++)
			{
				Thread.sleep(100);
				for (java.awt.Frame f : java.awt.Frame.getFrames())
					if (f instanceof P11CAT && f.isShowing() && title.equals(f.getTitle()))
						frame = (P11CAT) f;
			}
		}
		finally
		{
			System.setOut(stdout);
		}
		assertNotNull(frame, "the window did not open");
		// The printed line must carry this JVM's own os.name value.
		assertTrue(out.toString().contains("os.name: " + System.getProperty("os.name")));
		assertTrue(frame.getJMenuBar().getMenuCount() > 3);
		assertNotNull(Gui.find(frame, SlotTable.class));
		assertNotNull(Gui.find(frame, StatusTable.class));

		JMenuItem about = (JMenuItem) Gui.button(frame.getJMenuBar(), Messages.getString("P11CAT.About"));
		Gui.withDialog(about::doClick, dialog -> {
			assertEquals(2, Gui.findAll(dialog, LinkLabel.class).size());
			Gui.button(dialog, Gui.ok()).doClick();
		});
		Gui.closeWindow(frame);
	}

	@Test
	void statusLogSavedOneRowPerLineAndClearedAfterYes(@TempDir File dir) throws Exception
	{
		// The table is built on the event thread like any Swing component.
		StatusTable table = Gui.onEdt(StatusTable::new);
		File log = new File(dir, "status.log");
		Gui.onEdt(() -> {
			table.printInfo("first");
			table.printError("second", 1);
			table.printException(new Exception("third"));
			return null;
		});
		Gui.withDialog(() -> new SaveStatusTableAction(table).actionPerformed(null), dialog -> {
			JFileChooser chooser = Gui.find(dialog, JFileChooser.class);
			chooser.setSelectedFile(log);
			chooser.approveSelection();
		});
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("INFO\t") && lines.get(0).endsWith("first"));
		assertTrue(lines.get(1).startsWith("ERROR\t") && lines.get(1).contains("second"));
		// An exception row ends with its message after a colon and space.
		assertTrue(lines.get(2).startsWith("ERROR\t") && lines.get(2).endsWith(": third"));

		ClearStatusTableAction clear = new ClearStatusTableAction(table);
		// Answering No must leave all three rows in place.
		Gui.withDialog(() -> clear.actionPerformed(null), d -> Gui.button(d, Gui.no()).doClick());
		assertEquals(3, table.getRowCount());
		Gui.withDialog(() -> clear.actionPerformed(null), d -> Gui.button(d, Gui.yes()).doClick());
		assertEquals(0, table.getRowCount());
	}
}
