/*
 * Drives the window's object management jobs through its Swing components and checks each result
 * by reading the token back through P11. The class sets up one window, prepares slot 1 with a user
 * logged in, and has the openssl command write certificate and key files into a temporary
 * directory. The tests run in their declared order and share static handles. Generation records
 * aesKey and the RSA pair, the key file import records fileKey and certificate import records
 * certDer; later tests edit, delete or read those objects. The helpers job, chooseFile and
 * templateDialog start work on the event thread and wait for a new status row before anything is
 * checked.
 */
package p11cat.view;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import p11cat.Gui;
import p11cat.Messages;
import p11cat.P11;
import p11cat.model.Attribute;
import p11cat.model.AttributeTableModel;
import p11cat.model.ObjectTableModel;
import p11cat.view.objMng.ObjectTable;
import p11cat.view.objMng.ObjectTablePanel;

/**
 * The object management jobs from the window against the HSM stand-in, with a user logged in on
 * slot 1: object table, attributes, delete, generate, keys from files, import and export.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObjectJobsTest extends WindowTest
{
	@TempDir
	static Path dir;
	static ObjectTablePanel objects;
	static ObjectTable table;
	/**
	 * Each test stores handles here for later tests to reuse. certDer relies on its starting value
	 * of 0 to keep only the first certificate imported in test 4.
	 */
	static long aesKey, fileKey, rsaPub, rsaPrv, certDer;

	@BeforeAll
	static void start() throws Exception
	{
		openWindow();
		// Slot 1 gets the SO and user PINs given here. The user PIN is then entered in the login
		// panel, and the auth state 0x2 must hold before any object job runs.
		prepareToken(1, "so-1111", "user-1111");
		command(panel("LoginUserPanel"), "pinField", "user-1111");
		assertEquals(0x2L, P11.getAuthState());
		objects = Gui.find(frame, ObjectTablePanel.class);
		table = objects.getObjectTable();
		// Clicking the object management button on the event thread shows the object table, and
		// settle waits for the resulting updates.
		Gui.onEdt(() -> {Gui.button(frame, Messages.getString("P11CAT.ObjMng")).doClick(); return null;});
		Gui.settle();

		// Makes a self-signed certificate c.pem with its key ck.pem, a DER copy c.der, a PKCS#12
		// bundle protected by p12-pass, and separate RSA and EC private keys. The subject name
		// comes back as the label of certificates imported in tests 4 and 5.
		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ck.pem", "-out", "c.pem", "-subj", "/CN=p11cat test", "-days", "2");
		openssl("x509", "-in", "c.pem", "-outform", "DER", "-out", "c.der");
		openssl("pkcs12", "-export", "-inkey", "ck.pem", "-in", "c.pem", "-out", "c.p12", "-passout", "pass:p12-pass");
		openssl("genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:2048", "-out", "rsa.pem");
		openssl("genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:P-256", "-out", "ec.pem");
	}

	static void openssl(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(args));
		// The program name is put in front, so callers pass only the openssl arguments.
		cmd.add(0, "openssl");
		// Running in the temporary directory makes relative file names resolve there. Merging
		// stderr puts the error text into the message shown on a nonzero exit code.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is read before waitFor, so the process cannot block on a full output pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	static String file(String name) {return dir.resolve(name).toString();}

	static String status() throws Exception {return String.join("\n", Gui.statusRows(frame));}

	/** Runs a job on the event thread and waits for its status row and its table update. */
	static void job(Gui.EdtCall<?> start) throws Exception
	{
		// The row count taken before the job lets the wait below notice this job's own new status
		// row rather than an earlier one.
		int rows = Gui.statusRows(frame).size();
		Gui.onEdt(start);
		Gui.waitFor("the job's status row", () -> Gui.find(frame, StatusTable.class).getRowCount() > rows);
		Gui.settle();
	}

	/** The handles of the selected rows of the object table, in view order. */
	static long[] selected() throws Exception
	{
		// Selected view rows are converted to model rows before handles are read, so sorting the
		// table does not change which objects are returned.
		return Gui.onEdt(() -> Arrays.stream(table.getSelectedRows())
				.mapToLong(r -> ((ObjectTableModel) table.getModel()).getObjectHandle(table.convertRowIndexToModel(r))).toArray());
	}

	static void select(long... handles) throws Exception
	{
		Gui.onEdt(() -> {
			table.clearSelection();
			ObjectTableModel m = (ObjectTableModel) table.getModel();
			// Each model row whose handle is among the given ones is selected at its view index.
			// Handles that have no row are skipped without error.
			for (int r = 0; r < m.getRowCount(); r++)
				for (long h : handles)
					if (m.getObjectHandle(r) == h)
						table.addRowSelectionInterval(table.convertRowIndexToView(r), table.convertRowIndexToView(r));
			return null;
		});
		Gui.settle();
	}

	static String attr(long h, String name) throws Exception {return P11.getAttributeValue(h, name);}

	/**
	 * Returns a ',-,' separated string whose first three fields are the object class, the key or
	 * certificate type and the label; the tests compare it exactly or by prefix.
	 */
	static String basic(long h) throws Exception {return P11.getObjectBasicInfo(h);}

	/** Answers the file chooser that the action's button opens with that file. */
	static void chooseFile(AbstractButton button, String path) throws Exception
	{
		// The status row count is taken before the chooser opens, so the wait below only ends on a
		// row added by this action.
		int rows = Gui.statusRows(frame).size();
		Gui.withDialog(button::doClick, d -> {
			JFileChooser fc = Gui.find(d, JFileChooser.class);
			// Setting the file and approving it closes the chooser as a user's pick would, which
			// lets the action continue.
			fc.setSelectedFile(new File(path));
			fc.approveSelection();
		});
		Gui.waitFor("the job's status row", () -> Gui.find(frame, StatusTable.class).getRowCount() > rows);
		Gui.settle();
	}

	/** Adds attributes (name, value, ...) in the template dialog of an attribute panel and presses OK; returns the rows it opened with. */
	static int templateDialog(Component attrPanel, String... entries) throws Exception
	{
		// A one-element array lets the dialog callback pass the opening row count back out of the
		// lambda.
		int[] rows = new int[1];
		Gui.withDialog(Gui.button(attrPanel, Messages.getString("P11CAT.AttributeList.ButtonText"))::doClick, d -> {
			try
			{
				AttrTemplatePanel tp = Gui.find(d, AttrTemplatePanel.class);
				JComboBox<?> combo = Gui.field(tp, "comboBox");
				AttributeTableModel m = Gui.field(tp, "model");
				// The count is taken before anything is added, so a reopened dialog reports the
				// rows the attribute field already held.
				rows[0] = m.getRowCount();
				// Entries come as name and value pairs. The name is chosen in the combo box, Add
				// appends a row, and the value is written into that last row.
				for (int i = 0; i < entries.length; i += 2)
				{
					// If no combo item matches the name, the earlier selection stays and Add
					// appends that attribute instead.
					for (int j = 0; j < combo.getItemCount(); j++)
						if (combo.getItemAt(j).toString().equals(entries[i]))
							combo.setSelectedIndex(j);
					Gui.button(tp, Messages.getString("P11CAT.ButtonText.Add")).doClick();
					m.setValueAt(entries[i + 1], m.getRowCount() - 1, AttributeTableModel.COLUMN_VALUE);
				}
				Gui.button(d, Messages.getString("P11CAT.ButtonText.Ok")).doClick();
			}
			catch (Exception e)
			{
				// The callback cannot throw checked exceptions, so they are wrapped to fail the
				// test.
				throw new RuntimeException(e);
			}
		});
		return rows[0];
	}

	@Test
	@Order(1)
	void generateSecretKeysWithDefaultsAndTemplates() throws Exception
	{
		CommandNodePanel gen = panel("GenKeyPanel");
		String[] types = {"CKK_AES", "CKK_DES", "CKK_DES2", "CKK_DES3"};
		// Each of the four key types is generated twice, first with defaults and then with a
		// template that sets a label and CKA_EXTRACTABLE. The AES template also sets
		// CKA_VALUE_LEN=16, so eight keys result.
		for (int i = 0; i < types.length; i++)
			for (String template : new String[] {null, "CKA_LABEL=tmpl-" + i + ",-,CKA_EXTRACTABLE=CK_TRUE" + (i == 0 ? ",-,CKA_VALUE_LEN=16" : "")})
			{
				// The loop index is copied into an effectively final local so the event-thread
				// lambda can use it.
				int mech = i;
				JTextField field = Gui.field(Gui.field(gen, "keyAttrPanel"), "attrListField");
				Gui.onEdt(() -> {
					gen.init();
					Gui.<JComboBox<?>>field(gen, "mechComboBox").setSelectedIndex(mech);
					// For every type but AES the template is typed straight into the field. The
					// AES template is built in the attribute dialog below instead.
					if (template != null && mech > 0)
						field.setText(template);
					return null;
				});
				if (template != null && mech == 0)
				{
					// made in the attribute dialog; reopened, it shows the three rows and OK keeps them
					assertEquals(0, templateDialog(Gui.field(gen, "keyAttrPanel"), "CKA_LABEL", "tmpl-0", "CKA_EXTRACTABLE", "CK_TRUE", "CKA_VALUE_LEN", "16"));
					assertEquals(template, Gui.onEdt(() -> field.getText()));
					// Reopening the dialog with no new entries must report the three rows at
					// opening and leave the field text unchanged after OK.
					assertEquals(3, templateDialog(Gui.field(gen, "keyAttrPanel")));
					assertEquals(template, Gui.onEdt(() -> field.getText()));
				}
				// Calling executeCommand with null runs the job the way the panel's button would,
				// and the new key becomes the only selected row.
				job(() -> {gen.executeCommand(null); return null;});
				long[] sel = selected();
				assertEquals(1, sel.length, status());
				// With defaults the label is empty and CKA_EXTRACTABLE is false. For AES the
				// default CKA_VALUE_LEN is 32, and the template lowers it to 16.
				assertEquals("CKO_SECRET_KEY,-," + types[i] + ",-," + (template == null ? "" : "tmpl-" + i) + ",-,", basic(sel[0]));
				assertEquals(template == null ? "CK_FALSE" : "CK_TRUE", attr(sel[0], "CKA_EXTRACTABLE"));
				if (i == 0)
					assertEquals(template == null ? "32" : "16", attr(sel[0], "CKA_VALUE_LEN"));
				// Only the default AES key is kept. Test 6 expects its length of 32, and test 10
				// expects its value to read as empty.
				if (i == 0 && template == null)
					aesKey = sel[0];
			}
		// The last message comes from DES3, the final type in the loop.
		assertTrue(status().contains(Messages.getString("P11CAT.Message.GenKey", new Object[] {"DES3"})));

		// opening the node again keeps a typed list
		JTextField field = Gui.field(Gui.field(gen, "keyAttrPanel"), "attrListField");
		// init runs after the text has been set, which checks that init does not reset a field
		// that already holds text.
		Gui.onEdt(() -> {field.setText("CKA_LABEL=kept"); gen.init(); return null;});
		assertEquals("CKA_LABEL=kept", Gui.onEdt(() -> field.getText()));
	}

	@Test
	@Order(2)
	void generateKeyPairsWithDefaultsAndTemplates() throws Exception
	{
		CommandNodePanel gen = panel("GenKeyPairPanel");
		// Each case holds the mechanism index, the public and private templates, the expected key
		// type, an attribute to read on the public key with its expected value, and the label
		// prefix.
		String[][] cases = {
				{"0", null, null, "CKK_RSA", "CKA_MODULUS_BITS", "2048", ""},
				{"0", "CKA_LABEL=rsa-pub,-,CKA_MODULUS_BITS=1024", "CKA_LABEL=rsa-prv", "CKK_RSA", "CKA_MODULUS_BITS", "1024", "rsa-"},
				{"1", null, null, "CKK_EC", "CKA_EC_PARAMS", "0x06082a8648ce3d030107", ""},
				{"1", "CKA_LABEL=ec-pub,-,CKA_EC_PARAMS=0x06052b81040022", "CKA_LABEL=ec-prv", "CKK_EC", "CKA_EC_PARAMS", "0x06052b81040022", "ec-"}};
		for (String[] c : cases)
		{
			// Set-up and run happen in one event-thread call, and job waits for the status row.
			job(() -> {
				gen.init();
				Gui.<JComboBox<?>>field(gen, "mechComboBox").setSelectedIndex(Integer.parseInt(c[0]));
				if (c[1] != null)
				{
					Gui.<JTextField>field(Gui.field(gen, "pubKeyAttrPanel"), "attrListField").setText(c[1]);
					Gui.<JTextField>field(Gui.field(gen, "prvKeyAttrPanel"), "attrListField").setText(c[2]);
				}
				gen.executeCommand(null);
				return null;
			});
			long[] sel = selected();
			// A key pair job leaves both new keys selected, public key first and private key
			// second, as the index checks assume.
			assertEquals(2, sel.length, status());
			assertTrue(basic(sel[0]).startsWith("CKO_PUBLIC_KEY,-," + c[3] + ",-," + (c[1] == null ? "" : c[6] + "pub") + ",-,0x"), basic(sel[0]));
			assertTrue(basic(sel[1]).startsWith("CKO_PRIVATE_KEY,-," + c[3] + ",-," + (c[1] == null ? "" : c[6] + "prv") + ",-,0x"), basic(sel[1]));
			assertEquals(attr(sel[0], "CKA_ID"), attr(sel[1], "CKA_ID"), "one id for both keys");
			assertEquals(c[5], attr(sel[0], c[4]));
			// Only the default RSA pair is kept, and test 7 deletes it.
			if (c == cases[0])
			{
				rsaPub = sel[0];
				rsaPrv = sel[1];
			}
		}
	}

	@Test
	@Order(3)
	void keysFromFilesAndANonKeyFile() throws Exception
	{
		String value = "0x000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
		// The key file holds one name=value per line after a '#' line. Its 32-byte CKA_VALUE must
		// read back unchanged, which test 10 relies on before it makes the key sensitive.
		Files.writeString(dir.resolve("aes.key"), "# AES key\nCKA_KEY_TYPE=CKK_AES\nCKA_LABEL=from file\nCKA_VALUE=" + value + "\n");
		JButton keyButton = Gui.find(Gui.nodePanel(frame, "GenKeyFromFilePanel"), JButton.class);
		chooseFile(keyButton, file("aes.key"));
		long[] sel = selected();
		assertEquals("CKO_SECRET_KEY,-,CKK_AES,-,from file,-,", basic(sel[0]));
		assertEquals(value, attr(sel[0], "CKA_VALUE"));
		fileKey = sel[0];

		JButton pairButton = Gui.find(Gui.nodePanel(frame, "GenKeyPairFromFilePanel"), JButton.class);
		for (String[] c : new String[][] {{"rsa.pem", "CKK_RSA"}, {"ec.pem", "CKK_EC"}})
		{
			chooseFile(pairButton, file(c[0]));
			sel = selected();
			assertEquals(2, sel.length, status());
			assertTrue(basic(sel[0]).startsWith("CKO_PUBLIC_KEY,-," + c[1]), basic(sel[0]));
			assertTrue(basic(sel[1]).startsWith("CKO_PRIVATE_KEY,-," + c[1]), basic(sel[1]));
		}

		// A file with a label but no key is refused, and so is a certificate PEM given to the key
		// pair action. The row count taken before shows that neither adds an object.
		Files.writeString(dir.resolve("label.txt"), "CKA_LABEL=no key here\n");
		int rows = Gui.onEdt(() -> table.getRowCount());
		chooseFile(keyButton, file("label.txt"));
		assertTrue(status().contains("not a key file"), status());
		chooseFile(pairButton, file("c.pem"));
		assertTrue(status().contains("not a PEM private key"), status());
		assertEquals(rows, (int) Gui.onEdt(() -> table.getRowCount()));
	}

	@Test
	@Order(4)
	void importCertificateDerAndPemThenExportDer() throws Exception
	{
		CommandNodePanel imp = panel("ImportCertPanel");
		// The same certificate is imported once from DER and once from PEM. Each import adds the
		// certificate and a public key, both labelled with the subject common name.
		for (String f : new String[] {"c.der", "c.pem"})
		{
			job(fill(imp, "fileField", file(f)));
			long[] sel = selected();
			assertTrue(basic(sel[0]).startsWith("CKO_CERTIFICATE,-,CKC_X_509,-,p11cat test,-,0x"), basic(sel[0]));
			assertTrue(basic(sel[1]).startsWith("CKO_PUBLIC_KEY,-,CKK_RSA,-,p11cat test,-,0x"), basic(sel[1]));
			if (certDer == 0)
				certDer = sel[0];
		}
		// Exporting the certificate imported from DER must reproduce c.der byte for byte, and
		// openssl must then be able to parse the exported file.
		select(certDer);
		chooseFile(Gui.button(objects, Messages.getString("P11CAT.ObjMng.ExportCert")), file("out.der"));
		assertArrayEquals(Files.readAllBytes(dir.resolve("c.der")), Files.readAllBytes(dir.resolve("out.der")));
		openssl("x509", "-inform", "DER", "-in", "out.der", "-noout", "-subject");
	}

	@Test
	@Order(5)
	void importP12WithRightAndWrongPassword() throws Exception
	{
		CommandNodePanel imp = panel("ImportP12Panel");
		// The row count taken before the wrong-password import shows that the failed job adds no
		// object.
		int rows = Gui.onEdt(() -> table.getRowCount());
		job(fill(imp, "fileField", file("c.p12"), "pwdField", "wrong"));
		assertTrue(status().contains("PKCS#12 password incorrect"), status());
		assertEquals(rows, (int) Gui.onEdt(() -> table.getRowCount()));
		job(fill(imp, "fileField", file("c.p12"), "pwdField", "p12-pass"));
		long[] sel = selected();
		// The right password adds a certificate, a public key and a private key, in that order.
		// The certificate and the private key share one CKA_ID.
		assertEquals(3, sel.length, status());
		assertTrue(basic(sel[0]).startsWith("CKO_CERTIFICATE,-,CKC_X_509,-,p11cat test,-,0x"), basic(sel[0]));
		assertTrue(basic(sel[1]).startsWith("CKO_PUBLIC_KEY,-,CKK_RSA"));
		assertTrue(basic(sel[2]).startsWith("CKO_PRIVATE_KEY,-,CKK_RSA"));
		assertEquals(attr(sel[0], "CKA_ID"), attr(sel[2], "CKA_ID"));
	}

	@Test
	@Order(6)
	void attributesListEditAndRefusal() throws Exception
	{
		// Opens the default AES key from test 1 in the attribute list.
		select(aesKey);
		Gui.onEdt(() -> {Gui.button(objects, Messages.getString("P11CAT.ObjMng.ListAttr")).doClick(); return null;});
		Gui.settle();
		// The attribute card is found by its simple class name among all Card components.
		Card list = Gui.findAll(frame, Card.class).stream().filter(c -> c.getClass().getSimpleName().equals("ListAttrPanel")).findFirst().get();
		AttributeTableModel m = (AttributeTableModel) Gui.<AttributeTable>field(list, "table").getModel();
		List<String> names = Gui.onEdt(() -> {
			List<String> n = new ArrayList<String>();
			for (int r = 0; r < m.getRowCount(); r++)
				n.add(m.getValueAt(r, 0) + ":" + m.getValueAt(r, 1) + "=" + ((Attribute) m.getValueAt(r, 2)).getValue());
			return n;
		});
		assertTrue(names.contains("CKA_CLASS:CK_OBJECT_CLASS=CKO_SECRET_KEY"), names.toString());
		assertTrue(names.contains("CKA_VALUE_LEN:CK_ULONG=32"), names.toString());
		assertTrue(names.contains("CKA_KEY_GEN_MECHANISM:CK_MECHANISM_TYPE=CKM_AES_KEY_GEN"), names.toString());
		assertTrue(names.contains("CKA_VALUE:BYTE_ARRAY="), names.toString());

		// Setting values in the model writes them to the token. The label and CKA_ENCRYPT change,
		// but the key type is refused as read-only, stays CKK_AES, and the refusal appears as a
		// status row.
		Gui.onEdt(() -> {
			for (int r = 0; r < m.getRowCount(); r++)
				if (m.getValueAt(r, 0).equals("CKA_LABEL"))
					m.setValueAt("role=signing", r, AttributeTableModel.COLUMN_VALUE);
				else if (m.getValueAt(r, 0).equals("CKA_ENCRYPT"))
					m.setValueAt("CK_FALSE", r, AttributeTableModel.COLUMN_VALUE);
				else if (m.getValueAt(r, 0).equals("CKA_KEY_TYPE"))
					m.setValueAt("CKK_DES", r, AttributeTableModel.COLUMN_VALUE);
			return null;
		});
		assertEquals("role=signing", attr(aesKey, "CKA_LABEL"));
		assertEquals("CK_FALSE", attr(aesKey, "CKA_ENCRYPT"));
		assertEquals("CKK_AES", attr(aesKey, "CKA_KEY_TYPE"));
		assertTrue(status().contains(Messages.getString("P11CAT.Message.SetAttribute", new Object[] {"CKA_LABEL", "role=signing"})));
		assertTrue(status().contains("C_SetAttributeValue: CKR_ATTRIBUTE_READ_ONLY"), status());

		// Going back to the object table shows the new label in the row that is still selected.
		Gui.onEdt(() -> {Gui.button(list, Messages.getString("P11CAT.ButtonText.BackObjTable")).doClick(); return null;});
		Gui.settle();
		assertEquals("role=signing", Gui.onEdt(() -> table.getValueAt(table.getSelectedRow(), ObjectTableModel.COLUMN_LABEL)));
	}

	@Test
	@Order(7)
	void deleteAsksAndNoKeepsTheObjects() throws Exception
	{
		// Deletes the default RSA pair from test 2. Answering No first must leave both the rows
		// and the token unchanged.
		select(rsaPub, rsaPrv);
		int rows = Gui.onEdt(() -> table.getRowCount());
		JButton delete = (JButton) Gui.button(objects, Messages.getString("P11CAT.ObjMng.Delete"));
		Gui.withDialog(delete::doClick, d -> Gui.button(d, Gui.no()).doClick());
		Gui.settle();
		assertEquals(rows, (int) Gui.onEdt(() -> table.getRowCount()));
		assertEquals("CKK_RSA", attr(rsaPrv, "CKA_KEY_TYPE"));

		Gui.withDialog(delete::doClick, d -> Gui.button(d, Gui.yes()).doClick());
		// The wait polls the row count until both rows have gone. Afterwards the token's handle
		// list must hold as many objects as the table.
		Gui.waitFor("the deleted rows", () -> table.getRowCount() == rows - 2);
		assertTrue(status().contains(Messages.getString("P11CAT.Message.DeleteObj", new Object[] {2})));
		long[] left = P11.getObjectHandles();
		assertFalse(Arrays.stream(left).anyMatch(h -> h == rsaPub || h == rsaPrv));
		assertEquals(left.length, rows - 2);

		// one of two objects is already gone from the token: only its row stays, unmarked
		List<Long> two = new ArrayList<Long>();
		// Picks two secret keys other than aesKey and fileKey, and destroys the second directly
		// through P11, so the window does not know it is gone.
		for (long h : left)
			if (h != aesKey && h != fileKey && basic(h).startsWith("CKO_SECRET_KEY"))
				two.add(h);
		P11.destroyObject(two.get(1));
		select(two.get(0), two.get(1));
		// Deleting both removes the first row and reports CKR_OBJECT_HANDLE_INVALID for the
		// second. The second row stays, and no row may remain marked.
		Gui.withDialog(delete::doClick, d -> Gui.button(d, Gui.yes()).doClick());
		Gui.waitFor("the deleted row", () -> table.getRowCount() == rows - 3);
		assertTrue(status().contains("C_DestroyObject: CKR_OBJECT_HANDLE_INVALID"), status());
		ObjectTableModel m = (ObjectTableModel) table.getModel();
		List<Long> listed = new ArrayList<Long>();
		for (int r = 0; r < rows - 3; r++)
		{
			int row = r;
			listed.add(Gui.onEdt(() -> m.getObjectHandle(row)));
			assertFalse(Gui.onEdt(() -> m.isObjectMarked(row)), "row " + r + " stays marked");
		}
		assertFalse(listed.contains(two.get(0)));
		assertTrue(listed.contains(two.get(1)));
	}

	@Test
	@Order(8)
	void objectTableListsEveryObjectOnceAfterPauseAndResume() throws Exception
	{
		// The panel's pause button switches between pausing and resuming the table load, as its
		// tool tip shows.
		JButton pause = Gui.field(objects, "button");
		JToolBar progress = Gui.field(objects, "progressToolBar");
		// a slow key generation holds the library while the table starts loading, so the pause comes first
		Thread slow = new Thread(() -> {
			try {P11.generateKeyPair(0L, "CKA_MODULUS_BITS=3072", null);}
			catch (Exception e) {throw new RuntimeException(e);}
		});
		slow.start();
		// The short sleep gives the generating thread time to start before the object management
		// button starts loading the table.
		Thread.sleep(200);
		Gui.onEdt(() -> {
			Gui.button(frame, Messages.getString("P11CAT.ObjMng")).doClick();
			pause.doClick();
			return null;
		});
		assertEquals(Messages.getString("P11CAT.ButtonToolTip.Resume"), Gui.onEdt(() -> pause.getToolTipText()));
		slow.join();
		Gui.settle();
		// Once the generation has ended, the paused table still has no rows and the progress bar
		// stays visible.
		assertEquals(0, (int) Gui.onEdt(() -> table.getRowCount()));
		assertTrue(Gui.onEdt(() -> progress.isVisible()));
		// Resuming must finish the load. Each token object must then be listed exactly once, which
		// is checked by comparing sorted handle lists.
		Gui.onEdt(() -> {pause.doClick(); return null;});
		Gui.waitFor("the loaded table", () -> !progress.isVisible());
		long[] handles = P11.getObjectHandles();
		ObjectTableModel m = (ObjectTableModel) table.getModel();
		List<Long> listed = Gui.onEdt(() -> {
			List<Long> l = new ArrayList<Long>();
			for (int r = 0; r < m.getRowCount(); r++)
				l.add(m.getObjectHandle(r));
			return l;
		});
		assertEquals(Arrays.stream(handles).boxed().sorted().toList(), listed.stream().sorted().toList());
		int row = listed.indexOf(aesKey);
		// The aesKey row shows the label set in test 6, and its fourth column is empty.
		assertEquals(Arrays.asList("CKO_SECRET_KEY", "CKK_AES", "role=signing", ""),
				Gui.onEdt(() -> Arrays.asList(m.getValueAt(row, 0), m.getValueAt(row, 1), m.getValueAt(row, 2), m.getValueAt(row, 3))));
	}

	@Test
	@Order(9)
	void valueSpellingsBothWays() throws Exception
	{
		// Each case is an attribute, the value written and the value read back. Hex comes back in
		// lower case, and a '#' prefix is read as hex. A ',-,' inside a label comes back with the
		// dash as a space. Numbers written with 0x or with a leading 0 (octal) come back in
		// decimal, for example 010 as 8.
		String[][] cases = {
				{"CKA_ID", "0x0A0b", "0x0a0b"}, {"CKA_ID", "#0102", "0x0102"}, {"CKA_ID", "", ""},
				{"CKA_LABEL", "a=b,-,c", "a=b, ,c"}, {"CKA_START_DATE", "20260101", "20260101"},
				{"CKA_CERTIFICATE_CATEGORY", "0x2", "2"}, {"CKA_CERTIFICATE_CATEGORY", "010", "8"},
				{"CKA_TRUSTED", "CK_TRUE", "CK_TRUE"}};
		for (String[] c : cases)
		{
			P11.setAttributeValue(certDer, c[0], c[1]);
			assertEquals(c[2], attr(certDer, c[0]), c[0] + "=" + c[1]);
		}
		// The label was stored as 'a=b, ,c', so the ',-,' separators of basic stay unambiguous.
		assertEquals("CKO_CERTIFICATE,-,CKC_X_509,-,a=b, ,c,-,", basic(certDer));
		// The RSA public key's exponent reads back as 0x-prefixed hex.
		assertEquals("0x010001", attr(rsaPubFromList(), "CKA_PUBLIC_EXPONENT"));
		// Each bad spelling must throw: a non-constant boolean, a negative number, hex without a
		// prefix, a non-hex digit, a short date and an unknown name.
		for (String[] bad : new String[][] {{"CKA_TRUSTED", "true"}, {"CKA_CERTIFICATE_CATEGORY", "-1"},
				{"CKA_ID", "0102"}, {"CKA_ID", "0xG12"}, {"CKA_START_DATE", "2026"}, {"CKA_NOPE", "1"}})
			assertThrows(Exception.class, () -> P11.setAttributeValue(certDer, bad[0], bad[1]), bad[0] + "=" + bad[1]);
		// Each ',-,' separated entry of the full list must contain exactly one '=', including the
		// label whose own value holds an '='.
		String list = P11.getAttributeValueList(certDer);
		for (String entry : list.split(",-,"))
			assertEquals(2, entry.split("=", -1).length, entry);
	}

	/**
	 * Returns the first RSA public key in the handle list. It is needed because rsaPub no longer
	 * exists once test 7 has run.
	 */
	static long rsaPubFromList() throws Exception
	{
		for (long h : P11.getObjectHandles())
			if (basic(h).startsWith("CKO_PUBLIC_KEY,-,CKK_RSA"))
				return h;
		throw new AssertionError("no RSA public key");
	}

	@Test
	@Order(10)
	void sensitiveValuesUnreadableAndFixedAttributesReadOnly() throws Exception
	{
		// The last RSA private key in the handle list is used, and prv stays 0 if there is none.
		long prv = 0;
		for (long h : P11.getObjectHandles())
			if (basic(h).startsWith("CKO_PRIVATE_KEY,-,CKK_RSA"))
				prv = h;
		// Sensitive values read as empty strings while the modulus does not. The attribute list
		// names the hidden attributes with no '=' and no value.
		assertEquals("", attr(aesKey, "CKA_VALUE"));
		assertEquals("", attr(prv, "CKA_PRIVATE_EXPONENT"));
		assertFalse(attr(prv, "CKA_MODULUS").isEmpty());
		List<String> entries = Arrays.asList(P11.getAttributeValueList(prv).split(",-,"));
		assertTrue(entries.contains("CKA_PRIVATE_EXPONENT") && entries.contains("CKA_PRIME_1"), entries.toString());
		assertTrue(entries.contains("CKA_SENSITIVE=CK_TRUE"), entries.toString());

		// Every pair must be refused as read-only. The class, length, extractable and token
		// attributes are tried on aesKey, the modulus size on an RSA public key, and clearing
		// CKA_SENSITIVE on the private key.
		String[][] refused = {{"CKA_CLASS", "CKO_DATA"}, {"CKA_VALUE_LEN", "16"}, {"CKA_MODULUS_BITS", "1024"},
				{"CKA_SENSITIVE", "CK_FALSE"}, {"CKA_EXTRACTABLE", "CK_TRUE"}, {"CKA_TOKEN", "CK_FALSE"}};
		for (String[] r : refused)
		{
			long h = r[0].equals("CKA_MODULUS_BITS") ? rsaPubFromList() : r[0].equals("CKA_SENSITIVE") ? prv : aesKey;
			Exception e = assertThrows(Exception.class, () -> P11.setAttributeValue(h, r[0], r[1]));
			assertEquals("C_SetAttributeValue: CKR_ATTRIBUTE_READ_ONLY", e.getMessage(), r[0]);
		}
		assertFalse(attr(fileKey, "CKA_VALUE").isEmpty());
		// Turning CKA_SENSITIVE on is allowed, and from then on the value reads as empty.
		P11.setAttributeValue(fileKey, "CKA_SENSITIVE", "CK_TRUE");
		assertEquals("", attr(fileKey, "CKA_VALUE"), "a key made sensitive hides its value");
	}

	@Test
	@Order(11)
	void templatesRefuseUnknownNamesAndEmptyValuesKeepDefaults() throws Exception
	{
		// A template with an unknown attribute name or a non-numeric size must fail, and the
		// handle count shows that nothing was created.
		int count = P11.getObjectHandles().length;
		Exception e = assertThrows(Exception.class, () -> P11.generateKey(4224L, "CKA_LABEL=x,-,CKA_NOPE=1"));
		assertTrue(e.getMessage().contains("CKA_NOPE"), e.getMessage());
		assertThrows(Exception.class, () -> P11.generateKeyPair(0L, "CKA_MODULUS_BITS=big", null));
		assertEquals(count, P11.getObjectHandles().length, "nothing is created from a bad template");

		// An empty value keeps the default length of 32, and the defaults make the key sensitive
		// and a token object.
		long h = P11.generateKey(4224L, "CKA_VALUE_LEN=,-,CKA_LABEL=kept");
		assertEquals("32", attr(h, "CKA_VALUE_LEN"));
		assertEquals("CKO_SECRET_KEY,-,CKK_AES,-,kept,-,", basic(h));
		assertEquals("CK_TRUE", attr(h, "CKA_SENSITIVE"));
		assertEquals("CK_TRUE", attr(h, "CKA_TOKEN"));
	}
}
