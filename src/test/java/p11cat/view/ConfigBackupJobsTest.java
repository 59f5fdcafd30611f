/*
 * Runs configuration and backup jobs through the open window against slot 2 and checks the results
 * in the status log and in P11. The tests run in @Order and depend on each other. BeforeAll opens
 * one window and prepares one token. Keys, backup files in the shared temporary directory and
 * configuration changes from earlier tests are inputs to later ones. Each test logs out at its end
 * so that the next one can log in as whoever it needs.
 */
package p11cat.view;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import p11cat.Constants;
import p11cat.Constants.Attr;
import p11cat.Gui;
import p11cat.Messages;
import p11cat.P11;
import p11cat.controller.OpenCardExpandNodeAction;
import p11cat.controller.task.BackupKeysTask;
import p11cat.controller.task.RestoreKeysTask;
import p11cat.model.Attribute;
import p11cat.model.AttributeTableModel;
import p11cat.model.ObjectTableModel;
import p11cat.model.SlotTableModel;
import p11cat.view.configMng.ConfigMngPanel;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * The configuration and backup/restore jobs from the window against the HSM stand-in on slot 2:
 * the three configuration tables, key backup and restore, backup info, configuration backup and
 * restore, and the rules they rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigBackupJobsTest extends WindowTest
{
	/**
	 * Slot 2 is the slot whose configuration and backups are exercised; the window lists three
	 * slots.
	 */
	static final int SLOT = 2;
	/**
	 * The standard PKCS#11 code of CKM_AES_KEY_GEN, passed to P11.generateKey.
	 */
	static final long AES_KEY_GEN = 0x1080;
	/**
	 * Static, so one directory lives for the whole class. The .bak files written in one test are
	 * still there for the restore and info tests.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception
	{
		openWindow();
		prepareToken(SLOT, "so-1234", "user-1234");
	}

	/**
	 * Puts the PIN into the named login panel's pinField and runs that panel's command through the
	 * shared helper.
	 */
	static void login(String className, String pin) throws Exception
	{
		command(panel(className), "pinField", pin);
	}

	static void loginUser() throws Exception
	{
		login("LoginUserPanel", "user-1234");
		// A user login shows as "00000002" in the slot table's login column, the same form as
		// AuthState.getHexString.
		assertEquals("00000002", Gui.onEdt(() -> slots.getModel().getValueAt(SLOT, SlotTableModel.COLUMN_LOGIN_STATUS)));
	}

	/** The table model of the Configuration node on that handle. */
	static AttributeTableModel config(long handle) throws Exception
	{
		// Each configuration node panel keeps its table model in a private field "model", and the
		// model keeps its object handle in "hObject". The match on the handle picks the local,
		// global or slot table.
		for (OpenCardExpandNodeAction node : Gui.<OpenCardExpandNodeAction[]>field(Gui.find(frame, ConfigMngPanel.class), "actions"))
		{
			AttributeTableModel model = Gui.field(node.getNodePanel(), "model");
			if (Gui.<Long>field(model, "hObject") == handle)
				return model;
		}
		throw new AssertionError("no configuration table " + handle);
	}

	/**
	 * Finds the row by attribute name and fails the test if the attribute is not listed.
	 */
	static int row(AttributeTableModel model, Attr attr)
	{
		for (int r = 0; r < model.getRowCount(); r++)
			if (model.getAttributeByIndex(r).getName().equals(attr.toString()))
				return r;
		throw new AssertionError("no row " + attr);
	}

	static String value(AttributeTableModel model, Attr attr) throws Exception
	{
		// The value cell holds the Attribute object, not a string, so its value is read through
		// getValue on the event thread.
		return Gui.onEdt(() -> ((Attribute) model.getValueAt(row(model, attr), AttributeTableModel.COLUMN_VALUE)).getValue());
	}

	static boolean editable(AttributeTableModel model, Attr attr) throws Exception
	{
		return Gui.onEdt(() -> model.isCellEditable(row(model, attr), AttributeTableModel.COLUMN_VALUE));
	}

	/** Edits a value cell as the table editor does: the cell shows the current value first. */
	static void set(AttributeTableModel model, Attr attr, String value) throws Exception
	{
		// Reading first mirrors the editor showing the current value before the edit. settle
		// afterwards lets the write task finish before the next step.
		value(model, attr);
		Gui.onEdt(() -> {model.setValueAt(value, row(model, attr), AttributeTableModel.COLUMN_VALUE); return null;});
		Gui.settle();
	}

	/** How many status rows contain the text (call it on the event thread). */
	static int logged(String text)
	{
		StatusTable table = Gui.find(frame, StatusTable.class);
		int n = 0;
		for (int r = 0; r < table.getRowCount(); r++)
			n += String.valueOf(table.getValueAt(r, 2)).contains(text) ? 1 : 0;
		return n;
	}

	static void waitLogged(String key, Object... args) throws Exception
	{
		// Builds the exact logged text from the message key and arguments, then polls until a row
		// holds it.
		String text = Messages.getString(key, args);
		Gui.waitFor(text, () -> logged(text) > 0);
	}

	/** Runs a backup/restore action of the menu and picks the file in its file chooser. */
	static void withFile(String actionKey, File file) throws Exception
	{
		// Finds the menu item by its label text and asserts it is enabled for the current login,
		// since a disabled action would never show the chooser.
		Action action = Gui.button(frame.getJMenuBar(), Messages.getString(actionKey)).getAction();
		assertTrue(Gui.onEdt(() -> action.isEnabled()), actionKey);
		Gui.withDialog(() -> action.actionPerformed(null), d -> {
			JFileChooser chooser = Gui.find(d, JFileChooser.class);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	static long key(String label) throws Exception
	{
		// Generates an AES key with only a label in the template and returns its handle.
		return P11.generateKey(AES_KEY_GEN, "CKA_LABEL=" + label);
	}

	static File file(String name)
	{
		return new File(dir, name);
	}

	@Test
	@Order(1)
	void configurationLocalPathWithoutLoginAndGlobalSettingsSurviveRestart() throws Exception
	{
		// the local configuration is the module's own: it reads with nobody logged in, without error rows
		selectSlot(SLOT);
		// The local configuration path is the file named by P11CAT_HSM_CFG. It reads with nobody
		// logged in and without error rows.
		assertEquals(System.getenv("P11CAT_HSM_CFG"), value(config(Constants.LOCAL_CONFIG_HANDLE), Attr.CKA_UTIMACO_CFG_PATH));
		assertEquals(0, Gui.onEdt(() -> logged("CKR_")));
		loginAdmin();
		assertEquals(System.getenv("P11CAT_HSM_CFG"), value(config(Constants.LOCAL_CONFIG_HANDLE), Attr.CKA_UTIMACO_CFG_PATH));
		AttributeTableModel global = config(Constants.GLOBAL_CONFIG_HANDLE);
		assertEquals("CK_FALSE", value(global, Attr.CKA_CFG_CHECK_VALIDITY_PERIOD));
		assertTrue(editable(global, Attr.CKA_CFG_CHECK_VALIDITY_PERIOD));
		set(global, Attr.CKA_CFG_CHECK_VALIDITY_PERIOD, "CK_TRUE");
		set(global, Attr.CKA_CFG_AUTH_PLAIN_MASK, "0x30");
		// The log message echoes the value as typed ("0x30"), so waiting on it shows the write
		// went through.
		waitLogged("P11CAT.Message.SetAttribute", Attr.CKA_CFG_AUTH_PLAIN_MASK.toString(), "0x30");

		// Restart finalises and reinitialises PKCS#11. Waiting for three slot rows shows the slot
		// list has been rebuilt.
		Gui.onEdt(() -> {Gui.button(frame, Messages.getString("P11CAT.Restart")).doClick(); return null;});
		Gui.waitFor("the slot list", () -> slots.getRowCount() == 3);
		value(config(Constants.LOCAL_CONFIG_HANDLE), Attr.CKA_UTIMACO_CFG_PATH);
		assertEquals(0, Gui.onEdt(() -> logged("CKR_")));
		selectSlot(SLOT);
		loginAdmin();
		AttributeTableModel after = config(Constants.GLOBAL_CONFIG_HANDLE);
		assertEquals("CK_TRUE", value(after, Attr.CKA_CFG_CHECK_VALIDITY_PERIOD));
		// Decoding compares the mask as a number, so the test passes however the value is spelled
		// after restart.
		assertEquals(0x30L, Long.decode(value(after, Attr.CKA_CFG_AUTH_PLAIN_MASK)));
		logout();
	}

	@Test
	@Order(2)
	void slotConfigurationEditableBySoOnlyWhileSlotsAllowed() throws Exception
	{
		login("LoginSOPanel", "so-1234");
		AttributeTableModel slot = config(Constants.SLOT_CONFIG_HANDLE);
		// With slots not allowed, even the SO cannot edit slot settings.
		assertFalse(editable(slot, Attr.CKA_CFG_SECURE_IMPORT));
		logout();
		loginAdmin();
		set(config(Constants.GLOBAL_CONFIG_HANDLE), Attr.CKA_CFG_ALLOW_SLOTS, "CK_TRUE");
		logout();

		login("LoginSOPanel", "so-1234");
		// After the administrator allows slots, the SO may edit slot settings.
		assertTrue(editable(slot, Attr.CKA_CFG_SECURE_IMPORT));
		// The backup password hash stays non-editable even so.
		assertFalse(editable(slot, Attr.CKA_CFG_SLOT_BACKUP_PASS_HASH));
		set(slot, Attr.CKA_CFG_SECURE_IMPORT, "CK_TRUE");
		assertEquals("CK_TRUE", value(slot, Attr.CKA_CFG_SECURE_IMPORT));
		// The write went to the slot configuration only; the global value is unchanged.
		assertEquals("CK_FALSE", value(config(Constants.GLOBAL_CONFIG_HANDLE), Attr.CKA_CFG_SECURE_IMPORT), "only the slot changed");
		logout();
	}

	@Test
	@Order(3)
	void keysBackupOfInternalAndExternalKeys() throws Exception
	{
		// int1 and int2 are made before external keys are enforced, and ext1 after. The backups
		// below expect counts of 2 internal keys and 1 external key.
		loginUser();
		key("int1");
		key("int2");
		logout();
		loginAdmin();
		set(config(Constants.GLOBAL_CONFIG_HANDLE), Attr.CKA_CFG_ENFORCE_EXT_KEYS, "CK_TRUE");
		logout();
		loginUser();
		key("ext1");

		withFile("P11CAT.BackupRestore.Keys.BackupInt", file("int.bak"));
		waitLogged("P11CAT.Message.BackupIntKeys", 2, file("int.bak").getPath());
		withFile("P11CAT.BackupRestore.Keys.BackupExt", file("ext.bak"));
		waitLogged("P11CAT.Message.BackupExtKeys", 1, file("ext.bak").getPath());
		logout();
	}

	@Test
	@Order(4)
	void keysRestoreToExternalAndInternalAfterDeleting() throws Exception
	{
		loginUser();
		// Destroying every object leaves the slot empty, so the later count of three comes from
		// the restores alone.
		for (long h : P11.getObjectHandles())
			P11.destroyObject(h);
		assertEquals(0, P11.getObjectHandles().length);

		// Restoring the internal backup as external and the external backup as internal crosses
		// both directions. The logged counts are 2 and 1.
		withFile("P11CAT.BackupRestore.Keys.RestoreExt", file("int.bak"));
		waitLogged("P11CAT.Message.RestoreIntKeysToExt", 2, file("int.bak").getPath());
		withFile("P11CAT.BackupRestore.Keys.RestoreInt", file("ext.bak"));
		waitLogged("P11CAT.Message.RestoreExtKeysToInt", 1, file("ext.bak").getPath());

		ObjectTablePanel objects = Gui.find(frame, ObjectTablePanel.class);
		ObjectTableModel table = (ObjectTableModel) objects.getObjectTable().getModel();
		Gui.onEdt(() -> {objects.fillObjectTable(); return null;});
		// The object table is refilled and polled until all three keys appear. The labels are
		// compared as a sorted set because row order is not fixed.
		Gui.waitFor("the restored keys", () -> table.getRowCount() == 3);
		Set<Object> labels = Gui.onEdt(() -> {
			Set<Object> s = new TreeSet<Object>();
			for (int r = 0; r < 3; r++)
				s.add(String.valueOf(table.getValueAt(r, ObjectTableModel.COLUMN_LABEL)));
			return s;
		});
		assertEquals(Set.of("int1", "int2", "ext1"), labels);
		logout();
	}

	@Test
	@Order(5)
	void configurationBackupAndRestoreUnderSo() throws Exception
	{
		login("LoginSOPanel", "so-1234");
		// The backup captures CKA_CFG_SECURE_IMPORT as CK_TRUE on the slot, as set in the previous
		// tests. The restore must bring that value back after it is cleared here.
		withFile("P11CAT.BackupRestore.Config.Backup", file("cfg.bak"));
		waitLogged("P11CAT.Message.BackupConfig", file("cfg.bak").getPath());
		AttributeTableModel slot = config(Constants.SLOT_CONFIG_HANDLE);
		set(slot, Attr.CKA_CFG_SECURE_IMPORT, "CK_FALSE");
		// Reads through P11 to confirm the write reached the HSM, not only the table.
		assertEquals("CK_FALSE", P11.getAttributeValue(Constants.SLOT_CONFIG_HANDLE, Attr.CKA_CFG_SECURE_IMPORT.toString()));

		withFile("P11CAT.BackupRestore.Config.Restore", file("cfg.bak"));
		waitLogged("P11CAT.Message.RestoreConfig", file("cfg.bak").getPath());
		assertEquals("CK_TRUE", value(slot, Attr.CKA_CFG_SECURE_IMPORT));
		logout();
	}

	/** The rows of the backup info table after showing that file. */
	static Map<String, String> info(File file) throws Exception
	{
		CommandNodePanel panel = panel("BackupInfoPanel");
		Table table = Gui.field(panel, "table");
		command(panel, "fileField", file.getPath());
		Gui.waitFor("the backup info", () -> table.getModel().getRowCount() > 0);
		return Gui.onEdt(() -> {
			Map<String, String> m = new HashMap<String, String>();
			for (int r = 0; r < table.getModel().getRowCount(); r++)
				m.put((String) table.getModel().getValueAt(r, 0), (String) table.getModel().getValueAt(r, 1));
			return m;
		});
	}

	@Test
	@Order(6)
	void backupInfoOfKeyAndConfigBackupsAndOfOtherFile() throws Exception
	{
		Map<String, String> keys = info(file("int.bak"));
		assertEquals("keys", keys.get("kind"));
		assertEquals(String.valueOf(SLOT), keys.get("slot"));
		assertEquals("2", keys.get("keys"));
		assertEquals("2", keys.get("internal"));
		assertEquals("0", keys.get("external"));
		// The backup time is written as "yyyy-mm-dd hh:mm:ss".
		assertTrue(keys.get("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), keys.get("time"));

		Map<String, String> cfg = info(file("cfg.bak"));
		assertEquals("config", cfg.get("kind"));
		assertEquals(String.valueOf(SLOT), cfg.get("slot"));
		assertTrue(Integer.parseInt(cfg.get("settings")) > 13, cfg.get("settings"));

		File other = file("notes.txt");
		// Text that merely starts like a backup yields an error row and no kind.
		Files.writeString(other.toPath(), "kind=keys\n--\n");
		Map<String, String> none = info(other);
		assertTrue(none.get("error").contains("not a backup file"), none.toString());
		assertNull(none.get("kind"));
	}

	@Test
	@Order(7)
	void externalInternalCountingFollowsSlotThenGlobalAndRestoreMark() throws Exception
	{
		// restored to external: int1, int2; restored into the HSM: ext1; the global setting enforces external keys
		loginUser();
		// ext2 is made while the global setting enforces external keys. The slot setting then
		// turns enforcement off, so int3 is made internal: the slot value takes precedence over
		// the global one.
		key("ext2");
		logout();
		login("LoginSOPanel", "so-1234");
		set(config(Constants.SLOT_CONFIG_HANDLE), Attr.CKA_CFG_ENFORCE_EXT_KEYS, "CK_FALSE");
		assertEquals("CK_TRUE", value(config(Constants.GLOBAL_CONFIG_HANDLE), Attr.CKA_CFG_ENFORCE_EXT_KEYS));
		logout();
		loginUser();
		key("int3");
		// The external keys are int1 and int2, restored as external, plus ext2, giving 3. The
		// internal keys are ext1, restored inside, plus int3, giving 2.
		new BackupKeysTask(Gui.statusInfo(frame), file("ext3.bak").getPath(), true).execute();
		waitLogged("P11CAT.Message.BackupExtKeys", 3, file("ext3.bak").getPath());
		new BackupKeysTask(Gui.statusInfo(frame), file("int3.bak").getPath(), false).execute();
		waitLogged("P11CAT.Message.BackupIntKeys", 2, file("int3.bak").getPath());
		assertEquals("3", info(file("ext3.bak")).get("external"));

		// a configuration backup or another file is no key backup: nothing restored
		int refused = Gui.onEdt(() -> logged("HSM_RestoreKeys: CKR_DATA_INVALID"));
		for (String name : new String[] {"cfg.bak", "notes.txt"})
			new RestoreKeysTask(Gui.statusInfo(frame), file(name).getPath(), false).execute();
		Gui.waitFor("two refusals", () -> logged("HSM_RestoreKeys: CKR_DATA_INVALID") == refused + 2);
		// Neither refused file added objects, so the five keys from before remain.
		assertEquals(5, P11.getObjectHandles().length);
		logout();
	}

	@Test
	@Order(8)
	void whoMayEditWhichConfiguration() throws Exception
	{
		String allow = Attr.CKA_CFG_ALLOW_SLOTS.toString();
		loginUser();
		// A user can edit neither table. A direct write through P11 is refused with
		// CKR_USER_NOT_LOGGED_IN.
		assertFalse(editable(config(Constants.GLOBAL_CONFIG_HANDLE), Attr.CKA_CFG_ALLOW_SLOTS));
		assertFalse(editable(config(Constants.SLOT_CONFIG_HANDLE), Attr.CKA_CFG_SECURE_IMPORT));
		Exception e = assertThrows(Exception.class, () -> P11.setAttributeValue(Constants.GLOBAL_CONFIG_HANDLE, allow, "CK_FALSE"));
		assertTrue(e.getMessage().contains("CKR_USER_NOT_LOGGED_IN"), e.getMessage());
		logout();

		loginAdmin();
		AttributeTableModel local = config(Constants.LOCAL_CONFIG_HANDLE);
		// The local configuration path is read-only even for the administrator, in the table and
		// through P11.
		assertFalse(editable(local, Attr.CKA_UTIMACO_CFG_PATH));
		e = assertThrows(Exception.class, () -> P11.setAttributeValue(Constants.LOCAL_CONFIG_HANDLE, Attr.CKA_UTIMACO_CFG_PATH.toString(), "/tmp/x.cfg"));
		assertTrue(e.getMessage().contains("CKR_ATTRIBUTE_READ_ONLY"), e.getMessage());
		set(config(Constants.GLOBAL_CONFIG_HANDLE), Attr.CKA_CFG_ALLOW_SLOTS, "CK_FALSE");
		logout();

		login("LoginSOPanel", "so-1234");
		AttributeTableModel slot = config(Constants.SLOT_CONFIG_HANDLE);
		assertFalse(editable(slot, Attr.CKA_CFG_SECURE_IMPORT));
		e = assertThrows(Exception.class, () -> P11.setAttributeValue(Constants.SLOT_CONFIG_HANDLE, Attr.CKA_CFG_SECURE_IMPORT.toString(), "CK_FALSE"));
		assertTrue(e.getMessage().contains("CKR_ATTRIBUTE_READ_ONLY"), e.getMessage());
		assertEquals("CK_TRUE", value(slot, Attr.CKA_CFG_SECURE_IMPORT), "the slot value still reads");
		logout();
	}
}
