package p11cat.view;

import java.util.List;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;

import p11cat.Constants.InitStatus;
import p11cat.Gui;
import p11cat.Messages;
import p11cat.model.SlotTableModel;
import p11cat.view.login.LogoutButton;

/**
 * Base of the tests that run the jobs from the window against the HSM stand-in: opens it on a new
 * state file, selects slots and fills in and presses the command panels as a user does.
 */
abstract class WindowTest
{
	/**
	 * Shared by all tests of a class and closed once after them, so the state of one test carries
	 * into the next.
	 */
	static P11CAT frame;
	static SlotTable slots;

	static void openWindow() throws Exception
	{
		Gui.resetHsm();
		frame = Gui.openWindow();
		slots = Gui.find(frame, SlotTable.class);
		// The tests select rows 0 to 2, so they wait until all three slots are listed.
		Gui.waitFor("the slot list", () -> slots.getRowCount() == 3);
	}

	@AfterAll
	static void closeWindow() throws Exception
	{
		Gui.closeWindow(frame);
	}

	static void selectSlot(int row) throws Exception
	{
		Gui.onEdt(() -> {slots.setRowSelectionInterval(row, row); return null;});
		// Lets the reactions to the new selection finish before the next step reads or presses
		// anything.
		Gui.settle();
	}

	static Object cell(int row, int col) throws Exception
	{
		return Gui.onEdt(() -> slots.getModel().getValueAt(row, col));
	}

	/** The command panel of that class name (most are package-private). */
	static CommandNodePanel panel(String className) throws Exception
	{
		return (CommandNodePanel) Gui.nodePanel(frame, className);
	}

	/** Fills a panel's fields (name, text, name, text, ...) and presses its command button. */
	static Gui.EdtCall<Void> fill(CommandNodePanel panel, String... fields)
	{
		// Only builds the call; command runs it on the event thread.
		return () -> {
			panel.init();
			// Fields come in name and text pairs; an odd count throws
			// ArrayIndexOutOfBoundsException at the last name.
			for (int i = 0; i < fields.length; i += 2)
				Gui.<JTextComponent>field(panel, fields[i]).setText(fields[i + 1]);
			panel.executeCommand(null);
			return null;
		};
	}

	static void command(CommandNodePanel panel, String... fields) throws Exception
	{
		Gui.onEdt(fill(panel, fields));
		Gui.settle();
	}

	/** The generic login: chooses the kind of token by its radio button and fills the fields. */
	static void loginGeneric(String radioKey, String... fields) throws Exception
	{
		CommandNodePanel generic = panel("LoginGenericPanel");
		// The text fields belong to the auth panel, not to the login panel itself.
		Object auth = Gui.field(generic, "authPanel");
		Gui.onEdt(() -> {
			generic.init();
			Gui.button(generic, Messages.getString(radioKey)).doClick();
			for (int i = 0; i < fields.length; i += 2)
				((JTextComponent) Gui.field(auth, fields[i])).setText(fields[i + 1]);
			generic.executeCommand(null);
			return null;
		});
		Gui.settle();
	}

	static void loginAdmin() throws Exception
	{
		loginGeneric("P11CAT.Login.Generic.RadioButton.Password", "userNameField", "ADMIN", "passwordField", "secret123");
	}

	static void logout() throws Exception
	{
		Gui.onEdt(() -> {Gui.find(frame, LogoutButton.class).doClick(); return null;});
		Gui.settle();
	}

	static String lastStatus() throws Exception
	{
		List<String> rows = Gui.statusRows(frame);
		// Throws IndexOutOfBoundsException when the status log is empty.
		return rows.get(rows.size() - 1);
	}

	/** Initialises the selected slot's token and its user PIN, as the administrator and the SO do. */
	static void prepareToken(int slot, String soPin, String userPin) throws Exception
	{
		selectSlot(slot);
		loginAdmin();
		// The label comes from the slot number, so slot 1 gets "token1".
		command(panel("InitTokenPanel"), "labelField", "token" + slot, "soPinField", soPin, "confirmSOPinField", soPin);
		Gui.waitFor("the token", () -> InitStatus.TRUE.equals(slots.getModel().getValueAt(slot, SlotTableModel.COLUMN_TOKEN_INIT)));
		// The administrator session ends before the SO logs in with the new SO PIN to set the user
		// PIN.
		logout();
		command(panel("LoginSOPanel"), "pinField", soPin);
		command(panel("InitPinPanel"), "userPinField", userPin, "confirmUserPinField", userPin);
		Gui.waitFor("the user PIN", () -> InitStatus.TRUE.equals(slots.getModel().getValueAt(slot, SlotTableModel.COLUMN_PIN_INIT)));
		logout();
	}
}
