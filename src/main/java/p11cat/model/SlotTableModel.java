/*
 * Backs a Swing table of slots, one row per Slot kept in a vector, with columns for slot id, token
 * init, PIN init and login state. Rows enter through addSlot and are refreshed through
 * setLoginStatus or updateRow, and each change fires the matching table event so the view
 * repaints. Init errors found while adding or refreshing a slot are printed to the StatusTable
 * given at construction.
 */
package p11cat.model;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import p11cat.Messages;
import p11cat.view.StatusTable;

public class SlotTableModel extends AbstractTableModel {
	private static final long	serialVersionUID	= 4167204683513166524L;

	/**
	 * Header order must match the COLUMN_* indices below, since getValueAt and getColumnName both
	 * index by the same column number.
	 */
	private String[]			columnNames			=
			{
		Messages.getString("P11CAT.SlotPanel.Col.SlotId"),	
		Messages.getString("P11CAT.SlotPanel.Col.TokenInit"),	
		Messages.getString("P11CAT.SlotPanel.Col.PinInit"),	
		Messages.getString("P11CAT.SlotPanel.Col.LoginStatus")	
			};

	private Vector<Slot>		slots				= new Vector<Slot>();

	private StatusTable			statusTable;

	public SlotTableModel(StatusTable statusTable) {
		this.statusTable = statusTable;
	}

	public static final int	COLUMN_SLOT_ID		= 0;
	public static final int	COLUMN_TOKEN_INIT	= 1;
	public static final int	COLUMN_PIN_INIT		= 2;
	public static final int	COLUMN_LOGIN_STATUS	= 3;

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return slots.size();
	}

	/**
	 * The login column shows the slot's login status as a hex string through AuthState; any column
	 * outside 0..3 yields null.
	 */
	public Object getValueAt(int row, int col) {
		Slot slot = slots.elementAt(row);
		AuthState auth = new AuthState(slot.getLoginStatus());
		switch (col) {
		case COLUMN_SLOT_ID:
			return slot.getSlotId();
		case COLUMN_TOKEN_INIT:
			return slot.getTokenInitStatus();
		case COLUMN_PIN_INIT:
			return slot.getPinInitStatus();
		case COLUMN_LOGIN_STATUS:
			return auth.getHexString();
		}
		return null;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	public void addSlot(Slot slot) {
		// The row index is taken before appending, so it is the new row's index, e.g. 3 when three
		// slots already exist.
		int row = slots.size();
		slots.addElement(slot);

		// Error occured while Init
		// Print Error on Status Panel
		if (slot.getInitException() != null) {
			statusTable.printException(slot.getInitException(), slot.getSlotId());
		}

		fireTableRowsInserted(row, row);
	}

	public void clear() {
		slots.removeAllElements();
		fireTableDataChanged();
	}

	public void setLoginStatus(long loginStatus, int row) {
		slots.elementAt(row).setLoginStatus(loginStatus);
		fireTableRowsUpdated(row, row);
	}

	/**
	 * Returns the first row whose login status is nonzero, scanning top to bottom, or -1 when no
	 * slot is logged in or the table is empty.
	 */
	public int getLoggedRow() {
		for (int row = 0; row < getRowCount(); row++) {
			if (slots.elementAt(row).getLoginStatus() != 0) {
				return row;
			}
		}
		return -1;
	}

	public void updateRow(int row) {
		Slot slot = slots.elementAt(row);
		// A false result from the refresh means it failed, so the slot's stored init exception is
		// printed; the row is redrawn either way.
		if (!slot.updateTokenAndPinInitStatus()) {
			statusTable.printException(slot.getInitException(), slot.getSlotId());
		}
		fireTableRowsUpdated(row, row);
	}

}
