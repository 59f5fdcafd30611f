/*
 * Runs the window's token jobs in declared order, each test building on the state the previous one
 * left. The tests check the start message and slot list, the info panels and version dialog, and
 * then a full cycle on slot 0: token initialisation, SO and user PIN set-up and changes, logins
 * with wrong and right PINs, a key-file login and SO deletion. A restart comes last. Steps are
 * driven through panel fields with command or through buttons on the event thread, and checked
 * through the slot table's init and login columns and the status rows.
 */
package p11cat.view;

import static org.junit.jupiter.api.Assertions.*;


import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import p11cat.Constants.InitStatus;
import p11cat.Gui;
import p11cat.Messages;
import p11cat.model.SlotTableModel;
import p11cat.view.login.LoginLogoutButton;
import p11cat.view.login.LoginPanel;

/**
 * The token jobs from the window against the HSM stand-in, as a user runs them: start, info,
 * logins, token and PIN management, restart.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TokenJobsTest extends WindowTest
{
	@BeforeAll
	static void start() throws Exception
	{
		openWindow();
	}

	@Test
	@Order(1)
	void startListsSlotsAndSelectionShowsDescription() throws Exception
	{
		assertTrue(Gui.statusRows(frame).get(0).contains(Messages.getString("P11CAT.Message.P11Initialized")));
		// Slot 2 starts with an uninitialised token.
		assertEquals(InitStatus.FALSE, cell(2, SlotTableModel.COLUMN_TOKEN_INIT));
		selectSlot(1);
		// Selecting a slot shows its description in the status bar label.
		assertEquals("HSM stand-in slot 1", Gui.onEdt(() -> Gui.find(Gui.find(frame, StatusBar.class), JLabel.class).getText()));
	}

	@Test
	@Order(2)
	void infoTablesAndVersions() throws Exception
	{
		selectSlot(0);
		for (InfoNodePanelCheck check : new InfoNodePanelCheck[] {
				new InfoNodePanelCheck(Gui.nodePanel(frame, "CryptokiInfoPanel"), "libraryDescription"),
				new InfoNodePanelCheck(Gui.nodePanel(frame, "SlotInfoPanel"), "slotDescription"),
				new InfoNodePanelCheck(Gui.nodePanel(frame, "TokenInfoPanel"), "serialNumber")})
			check.run();

		JMenuItem versions = (JMenuItem) Gui.button(frame.getJMenuBar(), Messages.getString("P11CAT.About.VersionInfo"));
		Gui.withDialog(versions::doClick, dialog -> {
			// The version dialog must name both the library and the device description. It is then
			// disposed so the test can continue.
			String msg = (String) Gui.find(dialog, JOptionPane.class).getMessage();
			assertTrue(msg.contains("libp11cat 1.0"), msg);
			assertTrue(msg.contains("HSM stand-in"), msg);
			dialog.dispose();
		});
	}

	/**
	 * Checks that an info panel, after init, has a row whose first column is the key and whose
	 * second column is not empty.
	 */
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
		selectSlot(0);
		LoginPanel login = Gui.find(frame, LoginPanel.class);
		// The login button shows the login card, and the admin login that follows must hide it
		// again.
		Gui.onEdt(() -> {Gui.find(frame, LoginLogoutButton.class).doClick(); return null;});
		assertTrue(Gui.onEdt(() -> login.isVisible()));
		loginAdmin();
		assertEquals("20000000", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));
		assertFalse(Gui.onEdt(() -> login.isVisible()), "a login shows the default card");

		// Mismatched SO PINs are refused with a status message and leave the token uninitialised.
		// The matching pair then initialises it.
		command(panel("InitTokenPanel"), "labelField", "token0", "soPinField", "so-1234", "confirmSOPinField", "so-9999");
		assertTrue(lastStatus().contains(Messages.getString("P11CAT.Error.InitToken.PinNotMatched")));
		assertEquals(InitStatus.FALSE, cell(0, SlotTableModel.COLUMN_TOKEN_INIT));
		command(panel("InitTokenPanel"), "labelField", "token0", "soPinField", "so-1234", "confirmSOPinField", "so-1234");
		// The slot table is polled, because the init column is not checked directly after the
		// command.
		Gui.waitFor("the token", () -> InitStatus.TRUE.equals(slots.getModel().getValueAt(0, SlotTableModel.COLUMN_TOKEN_INIT)));
		logout();
		assertEquals("00000000", cell(0, SlotTableModel.COLUMN_LOGIN_STATUS));

		// A wrong SO PIN closes the session and leaves the slot logged out, and the right PIN then
		// logs the SO in.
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

		// The user and the SO each log in again with their changed PINs, which proves each change
		// took effect.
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
		// Deleting the SO asks for confirmation. Answering Yes clears both the token init and PIN
		// init columns of slot 0.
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
		// After the restart the wait ends once all three slots are listed again. The last init
		// message must come after the finalise message in the status rows.
		Gui.waitFor("the slot list", () -> slots.getRowCount() == 3);
		String rows = String.join("\n", Gui.statusRows(frame));
		assertTrue(rows.contains(Messages.getString("P11CAT.Message.P11Finalized")));
		assertTrue(rows.lastIndexOf(Messages.getString("P11CAT.Message.P11Initialized")) > rows.indexOf(Messages.getString("P11CAT.Message.P11Finalized")));
	}
}
