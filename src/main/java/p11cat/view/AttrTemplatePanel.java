/*
 * Lets the user build an attribute template: a table of chosen attributes plus a combo box of
 * those still available. init fills the combo from attrArray, loads the table from a file, then
 * drops from the combo every attribute already in the table, so each attribute sits in exactly one
 * of the two places. Add moves the selected combo entry into the table, Delete moves selected rows
 * back with default values, and getAttributeList serialises the table. The Add button is enabled
 * only while the combo has entries, and Delete only while rows are selected.
 */
package p11cat.view;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.model.Attribute;
import p11cat.model.AttributeTableModel;

public class AttrTemplatePanel extends JPanel implements ActionListener
{
	private static final long		serialVersionUID		= 6061184150536967984L;

	private static final String		CMD_DELETE				= "Delete";				//$NON-NLS-1$
	private static final String		CMD_ADD					= "Add";				//$NON-NLS-1$

	private JComboBox				comboBox;
	private JButton					deleteButton;
	private JButton					addButton;

	private AttributeTable			table;
	private AttributeTableModel		model;

	/**
	 * Defaults to every known attribute; setAttrArray must be called before init for a narrower
	 * set to appear in the combo.
	 */
	private Constants.Attr[]		attrArray				= Constants.Attr.values();

	private JToolBar createToolBar()
	{
		JToolBar toolBar = new JToolBar();

		deleteButton = new JButton(Messages.getString("P11CAT.ButtonText.Delete")); //$NON-NLS-1$
		deleteButton.setIcon(new ImageIcon(getClass().getResource("/editdelete.png"))); //$NON-NLS-1$
		deleteButton.setActionCommand(CMD_DELETE);
		deleteButton.addActionListener(this);
		deleteButton.setEnabled(false);

		addButton = new JButton(Messages.getString("P11CAT.ButtonText.Add")); //$NON-NLS-1$
		addButton.setIcon(new ImageIcon(getClass().getResource("/filenew.png"))); //$NON-NLS-1$
		addButton.setActionCommand(CMD_ADD);
		addButton.addActionListener(this);

		comboBox = new JComboBox();

		toolBar.add(comboBox);
		toolBar.add(addButton);
		toolBar.addSeparator();
		toolBar.add(deleteButton);

		return toolBar;
	}

	/**
	 * Keeps the combo sorted by name by inserting before the first entry whose name compares
	 * greater, e.g. CKA_ID goes between CKA_CLASS and CKA_LABEL; if none is greater it is
	 * appended.
	 */
	private void addAttrToComboBox(Attribute attribute)
	{
		boolean notAdded = true;

		for (int i = 0; (i < comboBox.getItemCount()) && notAdded; i++)
		{
			String item = ((Attribute) comboBox.getItemAt(i)).getName();
			if (item.compareTo(attribute.getName()) > 0)
			{
				comboBox.insertItemAt(attribute, i);
				notAdded = false;
			}
		}
		if (notAdded)
		{
			comboBox.addItem(attribute);
		}
		// Whenever CKA_LABEL is placed in the combo it becomes the selection, so it is the default
		// choice for Add.
		if (attribute.getName().equals(Constants.Attr.CKA_LABEL.toString()))
		{
			comboBox.setSelectedItem(attribute);
		}
	}
	/**
	 * Pointer, mask and byte-pointer attributes are never offered; every other type gets a fresh
	 * attribute set to its default value.
	 */
	private void addAttrToComboBox(Constants.Attr attr)
	{
		switch (attr.getDataType())
		{
		case CK_MECHANISM_TYPE_PTR:
		case CK_ATTRIBUTE_PTR:
		case ULONG_MASK:
		case BYTE_PTR:
			break;
		default:
			Attribute newAttr = Attribute.attributeFactory(attr);
			newAttr.setDefaultValue();
			addAttrToComboBox(newAttr);
		}
	}
	public AttrTemplatePanel(StatusInfo statusInfo)
	{
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		add(createToolBar(), BorderLayout.NORTH);

		model = new AttributeTableModel(null, statusInfo);

		table = new AttributeTable();
		table.init(model);

		// Add selection listener to enable delete Button
		table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
				{
					deleteButton.setEnabled(table.getSelectedRowCount() > 0);
				}
			}
		});

		add(new JScrollPane(table), BorderLayout.CENTER);
	}
	public void setAttrArray(Constants.Attr[] attrArray)
	{
		this.attrArray = attrArray;
	}
	public boolean init(String filePath)
	{
		// The combo is rebuilt from scratch so repeated init calls do not duplicate entries.
		comboBox.removeAllItems();
		for (int i = 0; i < attrArray.length; i++)
		{
			addAttrToComboBox(attrArray[i]);
		}

		// If the model fails to load, the method returns false with the combo still holding all
		// attributes and the Add button state left unchanged.
		if (model.init(filePath))
		{
			// Remove attributes from comboBox that are already used in the table
			for (int i = 0; i < model.getRowCount(); i++)
			{
				String attrName = model.getAttributeByIndex(i).getName();
				for (int j = 0; j < comboBox.getItemCount(); j++)
				{
					Attribute thisAttr = (Attribute) comboBox.getItemAt(j);
					if (thisAttr.getName().equals(attrName))
					{
						comboBox.removeItem(thisAttr);
						break;
					}
				}
			}
			addButton.setEnabled(comboBox.getItemCount() > 0);
			return true;
		}
		return false;
	}
	/**
	 * A pending edit is committed first so the list holds what the user typed. Output is
	 * name=value pairs joined by ",-,", e.g. "CKA_LABEL=key,-,CKA_ID=0x01"; a null value gives
	 * "name=".
	 */
	public String getAttributeList()
	{
		String attrList = ""; //$NON-NLS-1$

		if (table.isEditing())
		{
			table.getCellEditor().stopCellEditing();
		}

		for (int i = 0; i < table.getRowCount(); i++)
		{
			Attribute attr = table.getAttributeByRow(i);
			String name = attr.getName();
			String value = attr.getValue();

			String separator = ((i == 0) ? "" : ",-,"); //$NON-NLS-1$ //$NON-NLS-2$
			if (value == null)
			{
				attrList += separator + name + "="; //$NON-NLS-1$
			}
			else
			{
				attrList += separator + name + "=" + value; //$NON-NLS-1$
			}
		}
		return attrList;
	}
	public void actionPerformed(ActionEvent e)
	{
		String ac = e.getActionCommand();
		if (ac.equals(CMD_DELETE))
		{
			int count = table.getSelectedRowCount();
			if (count > 0)
			{
				int[] selectedSorted = table.getSelectedRows();
				for (int i = 0; i < count; i++)
				{
					// Selected rows are view indices and the table may be sorted, so each is
					// mapped to its model index before use.
					int rowModel = table.convertRowIndexToModel(selectedSorted[i]);
					model.setAttributeMarked(rowModel, true);

					Attribute removedAttribute = model.getAttributeByIndex(rowModel);
					removedAttribute.setDefaultValue();

					addAttrToComboBox(removedAttribute);
				}
				// Rows are only marked inside the loop and removed afterwards, so the model
				// indices converted for later selected rows stay valid while the loop runs.
				model.removeMarkedAttributes();
			}
		}

		else if (ac.equals(CMD_ADD))
		{
			Attribute newAttr = (Attribute)comboBox.getSelectedItem(); 
			// An attribute deleted before comes back still marked for deletion.
			newAttr.setMarked(false);
			model.addAttribute(newAttr);
			comboBox.removeItem(newAttr);
			table.scrollToLastRow();
		}

		addButton.setEnabled(comboBox.getItemCount() > 0);
	}
}
