package p11cat.view;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import p11cat.Constants.InitStatus;
import p11cat.Gui;
import p11cat.Messages;
import p11cat.model.SlotTableModel;
import p11cat.view.login.LogoutButton;

/**
 * The token jobs from the window against the HSM stand-in, as a user runs them: start, info,
 * logins, token and PIN management, restart.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TokenJobsTest
{
	static P11CAT frame;
	static SlotTable slots;

	@BeforeAll
	static void start() throws Exception
	{
		Gui.resetHsm();
		frame = Gui.openWindow();
		slots = Gui.find(frame, SlotTable.class);
		Gui.waitFor("the slot list", () -> slots.getRowCount() == 3);
	}

	@AfterAll
	static void stop() throws Exception
	{
		Gui.closeWindow(frame);
	}

	static void select(int row) throws Exception
	{
		Gui.onEdt(() -> {slots.setRowSelectionInterval(row, row); return null;});
		Gui.settle();
	}

	static Object cell(int row, int col) throws Exception
	{
		return Gui.onEdt(() -> slots.getModel().getValueAt(row, col));
	}

	/** Fills a panel's fields (name, text, name, text, ...) and presses its command button. */
	static void command(CommandNodePanel panel, String... fields) throws Exception
	{
		Gui.onEdt(() -> {
			panel.init();
			for (int i = 0; i < fields.length; i += 2)
				((JTextComponent) Gui.field(panel, fields[i])).setText(fields[i + 1]);
			panel.executeCommand(null);
			return null;
		});
		Gui.settle();
	}

	/** The command panel of that class name (most are package-private). */
	static CommandNodePanel panel(String className) throws Exception
	{
		return (CommandNodePanel) node(className);
	}

	static NodePanel node(String className) throws Exception
	{
		return Gui.nodePanel(frame, className);
	}

	static String lastStatus() throws Exception
	{
		List<String> rows = Gui.statusRows(frame);
		return rows.get(rows.size() - 1);
	}

	static void logout() throws Exception
	{
		Gui.onEdt(() -> {Gui.find(frame, LogoutButton.class).doClick(); return null;});
		Gui.settle();
	}

	static void loginAdmin() throws Exception
	{
		loginGeneric("P11CAT.Login.Generic.RadioButton.Password", "userNameField", "ADMIN", "passwordField", "secret123");
	}

	/** The generic login: chooses the kind of token by its radio button and fills the fields. */
	static void loginGeneric(String radioKey, String... fields) throws Exception
	{
		CommandNodePanel generic = panel("LoginGenericPanel");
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

	@Test
	@Order(1)
	void startListsSlotsAndSelectionShowsDescription() throws Exception
	{
		assertTrue(Gui.statusRows(frame).get(0).contains(Messages.getString("P11CAT.Message.P11Initialized")));
		assertEquals(InitStatus.FALSE, cell(2, SlotTableModel.COLUMN_TOKEN_INIT));
		select(1);
		assertEquals("HSM stand-in slot 1", Gui.onEdt(() -> Gui.find(Gui.find(frame, StatusBar.class), JLabel.class).getText()));
	}

	@Test
	@Order(2)
	void infoTablesAndVersions() throws Exception
	{
		select(0);
		for (InfoNodePanelCheck check : new InfoNodePanelCheck[] {
				new InfoNodePanelCheck(node("CryptokiInfoPanel"), "libraryDescription"),
				new InfoNodePanelCheck(node("SlotInfoPanel"), "slotDescription"),
				new InfoNodePanelCheck(node("TokenInfoPanel"), "serialNumber")})
			check.run();

		JMenuItem versions = (JMenuItem) Gui.button(frame.getJMenuBar(), Messages.getString("P11CAT.About.VersionInfo"));
		Gui.withDialog(versions::doClick, dialog -> {
			String msg = (String) Gui.find(dialog, JOptionPane.class).getMessage();
			assertTrue(msg.contains("libp11cat 1.0"), msg);
			assertTrue(msg.contains("HSM stand-in"), msg);
			dialog.dispose();
		});
	}

	record InfoNodePanelCheck(NodePanel panel, String key)
	{
		void run() throws Exception
		{
			Table table = Gui.onEdt(() -> {panel.init(); return Gui.find(panel, Table.class);});
			boolean found = Gui.onEdt(() -> {
				for (int r = 0; r < table.getRowCount(); r++)
					if (key.equals(table.getValueAt(r, 0)) && !"".equals(table.getValueAt(r, 1)))
						return true;
				return false;
			});
			assertTrue(found, key);
		}
	}

	@Test
	@Order(3)
	void tokenAndPinManagementWithLogins() throws Exception
	{
		select(0);
		loginAdmin();
		assertEquals("20000000", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));

		command(panel("InitTokenPanel"), "labelField", "token0", "soPinField", "so-1234", "confirmSOPinField", "so-9999");
		assertTrue(lastStatus().contains(Messages.getString("P11CAT.Error.InitToken.PinNotMatched")));
		assertEquals(InitStatus.FALSE, cell(0, SlotTableModel.COLUMN_TOKEN_INIT));
		command(panel("InitTokenPanel"), "labelField", "token0", "soPinField", "so-1234", "confirmSOPinField", "so-1234");
		Gui.waitFor("the token", () -> InitStatus.TRUE.equals(slots.getModel().getValueAt(0, SlotTableModel.COLUMN_TOKEN_INIT)));
		logout();
		assertEquals("00000000", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));

		command(panel("LoginSOPanel"), "pinField", "wrong-pin");
		assertTrue(lastStatus().contains(Messages.getString("P11CAT.Message.SessionClosed")));
		assertTrue(String.join("\n", Gui.statusRows(frame)).contains("C_Login: CKR_PIN_INCORRECT"));
		assertEquals("00000000", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));
		command(panel("LoginSOPanel"), "pinField", "so-1234");
		assertEquals("00000200", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));

		command(panel("InitPinPanel"), "userPinField", "user-1234", "confirmUserPinField", "user-1234");
		Gui.waitFor("the user PIN", () -> InitStatus.TRUE.equals(slots.getModel().getValueAt(0, SlotTableModel.COLUMN_PIN_INIT)));
		command(panel("SetPinPanel"), "oldPinField", "so-1234", "newPinField", "so-5678", "confirmNewPinField", "so-5678");
		assertEquals("00000200", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS), "the SO stays logged in");
		logout();

		command(panel("LoginUserPanel"), "pinField", "user-1234");
		assertEquals("00000002", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));
		command(panel("SetPinPanel"), "oldPinField", "user-1234", "newPinField", "user-5678", "confirmNewPinField", "user-5678");
		Gui.settle();
		logout();
		command(panel("LoginUserPanel"), "pinField", "user-5678");
		assertEquals("00000002", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));
		logout();
		command(panel("LoginSOPanel"), "pinField", "so-5678");
		assertEquals("00000200", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));
		logout();

		// generic login with the key file, then delete the SO and the user
		String key = System.getProperty("user.dir") + "/stubs/hsm/admin_key.pem";
		loginGeneric("P11CAT.Login.Generic.RadioButton.KeyFile", "userNameField", "ADMIN_KEY", "keyfileField", key, "keyfilePwdField", "keypass");
		assertEquals("20000000", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));
		CommandNodePanel deleteSO = panel("DeleteSOPanel");
		Gui.withDialog(() -> deleteSO.executeCommand(null), d -> Gui.button(d, Gui.yes()).doClick());
		Gui.waitFor("the deleted SO", () -> InitStatus.FALSE.equals(slots.getModel().getValueAt(0, SlotTableModel.COLUMN_TOKEN_INIT)));
		assertEquals(InitStatus.FALSE, cell(0, SlotTableModel.COLUMN_PIN_INIT));
		logout();
	}

	@Test
	@Order(4)
	void restartFinalisesAndListsSlotsAgain() throws Exception
	{
		Gui.onEdt(() -> {Gui.button(frame, Messages.getString("P11CAT.Restart")).doClick(); return null;});
		Gui.waitFor("the slot list", () -> slots.getRowCount() == 3);
		String rows = String.join("\n", Gui.statusRows(frame));
		assertTrue(rows.contains(Messages.getString("P11CAT.Message.P11Finalized")));
		assertTrue(rows.lastIndexOf(Messages.getString("P11CAT.Message.P11Initialized")) > rows.indexOf(Messages.getString("P11CAT.Message.P11Finalized")));
	}
}
