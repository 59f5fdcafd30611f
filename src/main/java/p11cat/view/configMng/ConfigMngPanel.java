/*
 * Builds the configuration management view: one master action opens the card, and three child
 * actions each expand a node whose panel shows an attribute table for local, global or slot
 * configuration. Each table model comes from a private factory that lists its attributes in the
 * order they are added. The master action and the global and slot actions are registered with the
 * status info's slot table, and the same action objects feed the tree, the toolbar button and a
 * menu.
 */
package p11cat.view.configMng;

import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.EnableAction;
import p11cat.controller.OpenCardAction;
import p11cat.controller.OpenCardExpandNodeAction;
import p11cat.model.Attribute;
import p11cat.model.AttributeTableModel;
import p11cat.view.CmdTreePanel;
import p11cat.view.ToolBar;

public class ConfigMngPanel extends CmdTreePanel {

	private static final long serialVersionUID = 6444193755591084194L;

	/**
	 * Holds a single attribute, created through the two-argument factory with false, and bound to
	 * the local configuration handle.
	 */
	private AttributeTableModel createLocalConfigModel(StatusInfo statusInfo) {
		Vector<Attribute> al = new Vector<Attribute>();
		al.addElement(Attribute.attributeFactory(
				Constants.Attr.CKA_UTIMACO_CFG_PATH, false));
		return new AttributeTableModel(Constants.LOCAL_CONFIG_HANDLE, al,
				statusInfo);
	}

	/**
	 * Thirteen attributes for the global configuration handle, added one after another in a fixed
	 * order that the returned model receives unchanged.
	 */
	private AttributeTableModel createGlobalConfigModel(StatusInfo statusInfo) {
		Vector<Attribute> al = new Vector<Attribute>();
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_ALLOW_SLOTS));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_CHECK_VALIDITY_PERIOD));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_AUTH_PLAIN_MASK));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_WRAP_POLICY));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_AUTH_KEYM_MASK));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_SECURE_DERIVATION));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_SECURE_IMPORT));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_SECURE_RSA_COMPONENTS));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_P11R2_BACKWARDS_COMPATIBLE));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_ENFORCE_BLINDING));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_SECURE_SLOT_BACKUP));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_ENFORCE_EXT_KEYS));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_ALLOW_WEAK_DES_KEYS));
		return new AttributeTableModel(Constants.GLOBAL_CONFIG_HANDLE, al,
				statusInfo);
	}

	/**
	 * Matches the global list except that CKA_CFG_ALLOW_SLOTS is left out and
	 * CKA_CFG_SLOT_BACKUP_PASS_HASH, created with the false flag, follows
	 * CKA_CFG_SECURE_SLOT_BACKUP, which again gives thirteen entries.
	 */
	private AttributeTableModel createSlotConfigModel(StatusInfo statusInfo) {
		Vector<Attribute> al = new Vector<Attribute>();
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_CHECK_VALIDITY_PERIOD));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_AUTH_PLAIN_MASK));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_WRAP_POLICY));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_AUTH_KEYM_MASK));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_SECURE_DERIVATION));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_SECURE_IMPORT));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_SECURE_RSA_COMPONENTS));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_P11R2_BACKWARDS_COMPATIBLE));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_ENFORCE_BLINDING));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_SECURE_SLOT_BACKUP));
		al.addElement(Attribute.attributeFactory(
				Constants.Attr.CKA_CFG_SLOT_BACKUP_PASS_HASH, false));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_ENFORCE_EXT_KEYS));
		al.addElement(Attribute
				.attributeFactory(Constants.Attr.CKA_CFG_ALLOW_WEAK_DES_KEYS));
		return new AttributeTableModel(Constants.SLOT_CONFIG_HANDLE, al, statusInfo);
	}

	public ConfigMngPanel(JMenuBar menuBar, ToolBar toolBar, StatusInfo statusInfo) {
		// Passes the localized panel title and true to the tree panel base.
		super(Messages.getString("P11CAT.ConfigMng"), true);

		// The title panel is added before any action is created or registered.
		addTitlePanel();

		// first the action, which opens the master node
		OpenCardAction oca = new OpenCardAction(this,
				EnableAction.EnableCondition.ST_IS_P11_INIT);
		// The master action must exist first, because each child action below receives it as its
		// parent.
		statusInfo.registerActionAtSlotTable(oca);
		// and now the configuration nodes
		OpenCardExpandNodeAction localConfigAct = new OpenCardExpandNodeAction(
				Messages.getString("P11CAT.ConfigMng.Local"), 0, oca,
				new ConfigMngNodePanel(createLocalConfigModel(statusInfo)),
				EnableAction.EnableCondition.ALWAYS_TRUE);
		// The local action uses ALWAYS_TRUE and is not registered, while the global and slot
		// actions carry the ST_LOGIN and ST_LOGIN_SO_OR_USER conditions and are registered with
		// the slot table.
		OpenCardExpandNodeAction globalConfigAct = new OpenCardExpandNodeAction(
				Messages.getString("P11CAT.ConfigMng.Global"), 1, oca,
				new ConfigMngNodePanel(createGlobalConfigModel(statusInfo)),
				EnableAction.EnableCondition.ST_LOGIN);
		statusInfo.registerActionAtSlotTable(globalConfigAct);
		OpenCardExpandNodeAction slotConfigAct = new OpenCardExpandNodeAction(
				Messages.getString("P11CAT.ConfigMng.Slot"), 2, oca,
				new ConfigMngNodePanel(createSlotConfigModel(statusInfo)),
				EnableAction.EnableCondition.ST_LOGIN_SO_OR_USER);
		statusInfo.registerActionAtSlotTable(slotConfigAct);

		// The array order local, global, slot matches the numbers 0, 1 and 2 given to the three
		// actions above.
		addActions(new OpenCardExpandNodeAction[] { localConfigAct,
				globalConfigAct, slotConfigAct });

		// add actions to menu/toolbar
		toolBar.addButton(oca, "/configure.png");
		// Built from the master action, so the menu takes its text and enabled state from that
		// action, and the three child actions become its items.
		JMenu configMenu = new JMenu(oca);
		configMenu.add(localConfigAct);
		configMenu.add(globalConfigAct);
		configMenu.add(slotConfigAct);
		menuBar.add(configMenu);
	}
}
