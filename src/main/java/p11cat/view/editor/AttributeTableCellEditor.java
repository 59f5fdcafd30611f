/*
 * Edits cells of an attribute table. For an Attribute value whose data type is one of six
 * enumerated kinds, it returns a combo box editor that is built on first use, reused afterwards
 * and preselected with the attribute's current value; other values use the inherited text field.
 * getTableCellEditorComponent records the attribute being edited, and getCellEditorValue reads the
 * matching combo box from that record, so the two calls must come in that order. Picking an item
 * in any combo box ends editing on this outer editor.
 */
package p11cat.view.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import p11cat.Constants;
import p11cat.model.Attribute;

public class AttributeTableCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = -1072225586721025867L;

	/**
	 * Set by getTableCellEditorComponent and null when the edited value was not an Attribute; it
	 * decides whether getCellEditorValue reads a combo box or the text field.
	 */
	private Attribute currentAttribute;

	private DefaultCellEditor booleanCellEditor;
	private JComboBox booleanComboBox;
	private DefaultCellEditor objClassCellEditor;
	private JComboBox objClassComboBox;
	private DefaultCellEditor certTypeCellEditor;
	private JComboBox certTypeComboBox;
	private DefaultCellEditor keyTypeCellEditor;
	private JComboBox keyTypeComboBox;
	private DefaultCellEditor mechTypeCellEditor;
	private JComboBox mechTypeComboBox;
	private DefaultCellEditor hwFeatureCellEditor;
	private JComboBox hwFeatureComboBox;

	/**
	 * Inserts before the first item whose string form sorts after the new one, otherwise appends,
	 * so a list filled only through this method stays sorted. Example: with items "A" and "C",
	 * adding "B" stops at index 1, since "C".compareTo("B") > 0; adding "D" finds no larger item
	 * and is appended. The order is case sensitive, and value must not be null.
	 */
	private void addToComboBox(JComboBox comboBox, Object value) {
		String v = value.toString();
		// keep the items sorted by their string form
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			if (comboBox.getItemAt(i).toString() .compareTo(v) > 0) {
				// item at correct position
				comboBox.insertItemAt(value, i);
				return;
			}
		}
		comboBox.addItem(value);
	}

	/**
	 * The listener calls stopCellEditing on the enclosing editor, not on the inner
	 * DefaultCellEditor, so a selection commits through the editor the table actually uses.
	 */
	private DefaultCellEditor createCellEditor(JComboBox comboBox) {
		DefaultCellEditor cellEditor = new DefaultCellEditor(comboBox);
		comboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				stopCellEditing();
			}
		});
		return cellEditor;
	}

	/**
	 * Matches by string form, so when value is null or matches no item, the box keeps the
	 * selection left from an earlier edit.
	 */
	private void preselectComboBoxValue(JComboBox box, String value) {
		if (value == null)
			return;
		for (int i = 0; i < box.getItemCount(); ++i) {
			if (value.equals(box.getItemAt(i).toString())) {
				box.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * The two boolean items are added directly in a fixed order instead of through the sorting
	 * helper.
	 */
	private DefaultCellEditor getBooleanCellEditor(String value) {
		if (booleanCellEditor == null) {
			booleanComboBox = new JComboBox();
			booleanComboBox.addItem("CK_FALSE");
			booleanComboBox.addItem("CK_TRUE");
			booleanCellEditor = createCellEditor(booleanComboBox);
		}
		preselectComboBoxValue(booleanComboBox, value);
		return booleanCellEditor;
	}

	private DefaultCellEditor getObjClassCellEditor(String value) {
		if (objClassCellEditor == null) {
			objClassComboBox = new JComboBox();
			// Enum constants appear sorted by their string form rather than in declaration order.
			for (Constants.ObjClass oc : Constants.ObjClass.values())
				addToComboBox(objClassComboBox, oc);
			objClassCellEditor = createCellEditor(objClassComboBox);
		}
		preselectComboBoxValue(objClassComboBox, value);
		return objClassCellEditor;
	}
	
	private DefaultCellEditor getCertTypeCellEditor(String value) {
		if (certTypeCellEditor == null) {
			certTypeComboBox = new JComboBox();
			for (Constants.CertType certType : Constants.CertType.values())
				addToComboBox(certTypeComboBox, certType);
			certTypeCellEditor = createCellEditor(certTypeComboBox);
		}
		preselectComboBoxValue(certTypeComboBox, value);
		return certTypeCellEditor;
	}
	
	private DefaultCellEditor getKeyTypeCellEditor(String value) {
		if (keyTypeCellEditor == null) {
			keyTypeComboBox = new JComboBox();
			for (Constants.KeyType keyType : Constants.KeyType.values())
				addToComboBox(keyTypeComboBox, keyType);
			keyTypeCellEditor = createCellEditor(keyTypeComboBox);
		}
		preselectComboBoxValue(keyTypeComboBox, value);
		return keyTypeCellEditor;
	}
	
	private DefaultCellEditor getMechTypeCellEditor(String value) {
		if (mechTypeCellEditor == null) {
			mechTypeComboBox = new JComboBox();
			for (Constants.Mechanism mechanism : Constants.Mechanism
					.values())
				addToComboBox(mechTypeComboBox, mechanism);
			mechTypeCellEditor = createCellEditor(mechTypeComboBox);
		}
		preselectComboBoxValue(mechTypeComboBox, value);
		return mechTypeCellEditor;
	}
	
	private DefaultCellEditor getHwFeatureCellEditor(String value) {
		if (hwFeatureCellEditor == null) {
			hwFeatureComboBox = new JComboBox();
			for (Constants.HwFeature hwf : Constants.HwFeature.values())
				addToComboBox(hwFeatureComboBox, hwf);
			hwFeatureCellEditor = createCellEditor(hwFeatureComboBox);
		}
		preselectComboBoxValue(hwFeatureComboBox, value);
		return hwFeatureCellEditor;
	}
	
	public AttributeTableCellEditor() {
		super(new JTextField());
		// A single click starts editing, where the text field editor would otherwise wait for a
		// double click.
		clickCountToStart = 1;
	}

	public Object getCellEditorValue() {
		if (currentAttribute != null) {
			// The combo box read here is not null, because getTableCellEditorComponent created it
			// for the same data type before editing began.
			switch (currentAttribute.getDataType()) {
			case CK_BBOOL:
				return booleanComboBox.getSelectedItem().toString();
			case CK_OBJECT_CLASS:
				return objClassComboBox.getSelectedItem().toString();
			case CK_CERTIFICATE_TYPE:
				return certTypeComboBox.getSelectedItem().toString();
			case CK_KEY_TYPE:
				return keyTypeComboBox.getSelectedItem().toString();
			case CK_MECHANISM_TYPE:
				return mechTypeComboBox.getSelectedItem().toString();
			case CK_HW_FEATURE:
				return hwFeatureComboBox.getSelectedItem().toString();
			}
		}
		// Covers non-Attribute cells and every data type without a combo box, returning the text
		// field's content.
		return super.getCellEditorValue();
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// Cleared first so that an attribute left from an earlier edit can't steer
		// getCellEditorValue.
		currentAttribute = null;
		if (value instanceof Attribute) {
			currentAttribute = (Attribute) value;
			String prefValue = currentAttribute.getValue();
			switch (currentAttribute.getDataType()) {
			case CK_BBOOL:
				// the supplied value is ignored in this case ...
				return getBooleanCellEditor(prefValue)
						.getTableCellEditorComponent(table, value, isSelected,
								row, column);
			case CK_OBJECT_CLASS:
				return getObjClassCellEditor(prefValue)
						.getTableCellEditorComponent(table, value, isSelected,
								row, column);
			case CK_CERTIFICATE_TYPE:
				return getCertTypeCellEditor(prefValue)
						.getTableCellEditorComponent(table, value, isSelected,
								row, column);
			case CK_KEY_TYPE:
				return getKeyTypeCellEditor(prefValue)
						.getTableCellEditorComponent(table, value, isSelected,
								row, column);
			case CK_MECHANISM_TYPE:
				return getMechTypeCellEditor(prefValue)
						.getTableCellEditorComponent(table, value, isSelected,
								row, column);
			case CK_HW_FEATURE:
				return getHwFeatureCellEditor(prefValue)
						.getTableCellEditorComponent(table, value, isSelected,
								row, column);
			default:
				// The cast holds because the constructor passed a JTextField; the field shows the
				// attribute's value string rather than the cell object itself.
				JTextField textComp = (JTextField) getComponent();
				if (textComp != null)
					textComp.setText(prefValue);
				return getComponent();
			}
		}
		// Values that are not Attributes go to the plain text field editor.
		return super.getTableCellEditorComponent(table, value, isSelected, row,
				column);
	}
}
