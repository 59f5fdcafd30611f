package p11cat.view;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import p11cat.Constants;
import p11cat.Messages;
import p11cat.controller.EnableAction;
import p11cat.controller.LogoutAction;
import p11cat.controller.OpenCardAction;
import p11cat.controller.SlotTableListener;
import p11cat.model.AuthState;
import p11cat.model.Slot;
import p11cat.model.SlotTableModel;
import p11cat.view.renderer.LabelCellRenderer;
import p11cat.view.renderer.SlotIdCellRenderer;

/**
 * Table that displays information about slots, tokens, PIN states, and token objects.
 */
public class SlotTable extends Table {

	/**
	 * Keeps serialized forms of this table compatible across builds.
	 */
	private static final long serialVersionUID = 273989979848174209L;

	/**
	 * Current authentication state, i.e., no login performed if state is zero. This 
	 * state is not properly updated if the user can log into more than one slot.
	 */
	private static long authState;
	
	/**
	 * Flag indicating a generic login.
	 */
	private static boolean generic = false;

	/**
	 * Status bar below the slot table.
	 */
	private StatusBar statusBar;
	
	/**
	 * Table model containing the data model.
	 */
	private SlotTableModel model;

	/**
	 * Table listener responsible for notifying the listening actions.
	 */
	private SlotTableListener listener;

	/**
	 * Cell renderer for the slot ID column.
	 */
	private SlotIdCellRenderer slotIdRenderer;

	/**
	 * Cell renderer for the initialization state (token/PIN) columns.
	 */
	private LabelCellRenderer initStateRenderer;

	/**
	 * Cell renderer for the authentication state column.
	 */
	private LabelCellRenderer loginStatusRenderer;

	/**
	 * Flag telling whether PKCS#11 is currently initialized.
	 */
	private boolean isP11Init = false;

	/**
	 * ID of the currently selected slot.
	 */
	private long selectedSlotId = -1;
	
	/**
	 * Actions registered on the slot table.
	 */
	private Vector<EnableAction> actions = new Vector<EnableAction>();
	
	
	/**
	 * Updates the enabled state of the registered actions.
	 */
	private void updateActions() {
		// Each action decides for itself, from this table's state, whether it is enabled.
		for (int i = 0; i < actions.size(); i++) {
			actions.elementAt(i).setEnabled(this);
		}
	}

	/**
	 * Returns the cell renderer for the slot ID column.
	 */
	private SlotIdCellRenderer getSlotIdRenderer() {

		// Created lazily on first use and reused for every cell of the column.
		if (slotIdRenderer == null) {
			slotIdRenderer = new SlotIdCellRenderer();
		}

		return slotIdRenderer;
	}

	/**
	 * Returns the cell renderer for the initialization state (token/PIN) columns.
	 */
	private LabelCellRenderer getInitStateRenderer() {

		if (initStateRenderer == null) {

			ImageIcon cameraIcon = new ImageIcon(
					getClass().getResource("/camera_test.png"));

			ImageIcon cancelIcon = new ImageIcon(
					getClass().getResource("/cancel.png"));

			// The values, icons, texts and colors arrays run in parallel: entry i of each belongs
			// to values[i].
			Constants.InitStatus values[] = { Constants.InitStatus.TRUE, 
											  Constants.InitStatus.FALSE,
					 						  Constants.InitStatus.ERROR };
			
			ImageIcon icons[] = { 	cameraIcon, 	
			 						null,			
					 				cancelIcon 		};

			String texts[] = { 	null, 													
								null, 													
								Messages.getString("P11CAT.SlotPanel.InitStatus.Error") };

			Color colors[] = { 	null, 												
								null,										
								Color.red  	};

			initStateRenderer = new LabelCellRenderer(values, icons, texts, colors);
		}

		return initStateRenderer;
	}

	/**
	 * Returns the cell renderer for the authentication state column.
	 */
	private LabelCellRenderer getLoginStatusRenderer() {

		if (loginStatusRenderer == null) {

			ImageIcon gpgIcon = new ImageIcon(
					getClass().getResource("/gpg.png"));
			AuthState s = new AuthState(getCurrentAuthState());
			
			Object values[] = { "00000000"          };
		    ImageIcon icons[] = { null, gpgIcon   		};	
		    String texts[] = {  null, s.getHexString() 	};
		    
		    loginStatusRenderer = new LabelCellRenderer(values, icons, texts); 
		}

		return loginStatusRenderer;
	}

	/**
	 * Table showing slot, token and PIN initialization state for all available slots.
	 */
	public SlotTable(OpenCardAction openCardAction, StatusTable statusTable, StatusBar statusBar) {

		this.statusBar = statusBar;
		
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTableHeader().setReorderingAllowed(false);

		listener = new SlotTableListener(this, openCardAction);
		getSelectionModel().addListSelectionListener(listener);

		model = new SlotTableModel(statusTable);
		setModel(model);
		
		// fix column width to fit content
		Slot tmpSlot = new Slot(0x000aaaaa, Constants.InitStatus.ERROR, Constants.InitStatus.ERROR, 0L);
		model.addSlot(tmpSlot);
		adjustColumnWidth();
		model.clear();
	}

	/**
	 * Initializes the slot table.
	 * @param isP11Init flag telling whether PKCS#11 is currently initialized.
	 */
	public void init(boolean isP11Init) {
		this.isP11Init = isP11Init;
		// The rows are cleared before the actions are updated, so the actions see an empty table.
		model.clear();
		updateActions();
		// a successful initialization enables the table
		setEnabled(isP11Init); 
	}

	/**
	 * Adds a Slot to the slot table
	 */
	public void addSlot(Slot slot) {
		model.addSlot(slot);
	}
	
	/**
	 * Returns the correct cell renderer for the cell.
	 */
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// Columns are 0 for the slot ID, 1 and 2 for the token and PIN state, and 3 for the login
		// state.
		switch (column) {
		case SlotTableModel.COLUMN_SLOT_ID:
			return getSlotIdRenderer();
		case SlotTableModel.COLUMN_TOKEN_INIT:
		case SlotTableModel.COLUMN_PIN_INIT:
			return getInitStateRenderer();
		case SlotTableModel.COLUMN_LOGIN_STATUS:
			return getLoginStatusRenderer();
		default:
			return super.getCellRenderer(row, column);
		}
	}
	
	/**
	 * Returns whether P11 is currently initialized
	 * @return true if PKCS#11 is initialized
	 */
	public boolean isP11Init() {
		return isP11Init;
	}

	/**
	 * Returns the ID of the currently selected slot.
	 * @return currently selected slot ID
	 */
	public long getSelectedSlotId() {
		return selectedSlotId;
	}

	/**
	 * Tests if a slot has generated an error.
	 * @param row the view row of the slot
	 * @return whether the token or PIN state of the row is an error
	 */
	public boolean hasError(int row) {
		// Columns 1 and 2 must hold Constants.InitStatus values, or the cast throws.
		return ((Constants.InitStatus) getValueAt(row, SlotTableModel.COLUMN_TOKEN_INIT)).equals(Constants.InitStatus.ERROR)
				||
				((Constants.InitStatus) getValueAt(row, SlotTableModel.COLUMN_PIN_INIT)).equals(Constants.InitStatus.ERROR);
	}

	/**
	 * Provides the current token initialization status
	 * @return TRUE indicates an initialized token, otherwise not initialized
	 */
	public Constants.InitStatus getCurrentTokenInitStatus() {
		// Assumes that the token information is always in the same column
		return (getSelectedRow() < 0 ? Constants.InitStatus.FALSE : (Constants.InitStatus)getValueAt(getSelectedRow(), SlotTableModel.COLUMN_TOKEN_INIT));
	}

	/**
	 * Provides the current PIN initialization status
	 * @return TRUE indicates an initialized pin, otherwise not initialized
	 */
	public Constants.InitStatus getCurrentPinInitStatus() {
		// Assumes that the PIN information is always in the same column
		return (getSelectedRow() < 0 ? Constants.InitStatus.FALSE :(Constants.InitStatus)getValueAt(getSelectedRow(), SlotTableModel.COLUMN_PIN_INIT));
	}

	/**
	 * Returns the row view index containing the active slot. Returns -1 if there is 
	 * no active slot.
	 */
	public int getLoggedIntoRow() {
		// Model rows are converted to view rows so that the result still holds when the table is
		// sorted.
		return convertRowIndexToView(model.getLoggedRow());
	}

	/**
	 * Returns the ID of the active slot. Returns -1 if no slot is active.
	 * @return active slot ID
	 */
	public long getActiveSlotId() {
		int r = getLoggedIntoRow();
		// Column 0 must hold a Long, since the value is unboxed here.
		return r >= 0 ? (Long) getValueAt(r, SlotTableModel.COLUMN_SLOT_ID) : -1;
	}
	
	/**
	 * Register an action that responds to a slot table event.
	 * @param action the action
	 */
	public void registerAction(EnableAction action) {
		actions.addElement(action);
	}
	
	/**
	 * Updates the slot view.
	 */
	public void updateAfterSlotChange() {
		// selected row and slot ID
		int sr = getSelectedRow();
		// With no selection the slot ID becomes -1 and the status bar is blanked.
		if (sr >= 0) {
			selectedSlotId = (Long) getValueAt(sr, SlotTableModel.COLUMN_SLOT_ID);
			updateSelectedRow();
		} else {
			selectedSlotId = -1;
		}
		
		// status bar contents
		if (sr >= 0 && !hasError(sr)) {
			statusBar.update(selectedSlotId);
		} else {
			statusBar.update(-1);
		}
	}

	/**
	 * Updates the currently selected row by synchronizing its contents with the row in the 
	 * table model and enabling or disabling the registered actions.
	 */
	public void updateSelectedRow() {
		if (getSelectedRow() >= 0) {
			model.updateRow(convertRowIndexToModel(getSelectedRow()));
			updateActions();
		}
	}

	/**
	 * Updates the login status by synchronizing it with the login status in the table model
	 * and updating the registered actions.
	 * @param status the P11 login status
	 */
	public void updateLoginStatus(long status) {
		if (getSelectedRow() >= 0) {
			// deploy the login status in the model
			setCurrentAuthState(status);
			model.setLoginStatus(status, convertRowIndexToModel(getSelectedRow()));
			updateSelectedRow();
		}
		// enable the table if there is no login
		this.setEnabled(status == 0); 
	}

	/**
	 * Logs out from the active slot.
	 */
	public void logout(boolean printToStatusTable) {
		// Only the first registered LogoutAction is called.
		for (int i = 0; i < actions.size(); i++) {
			EnableAction action = actions.elementAt(i);
			if (action instanceof LogoutAction) {
				((LogoutAction)action).logout(printToStatusTable);
				break;
			}
		}
		// a logout enables the table
		setEnabled(isP11Init);
	}
	
	/**
	 * Logs out from the active slot.
	 */
	public void logoutAtRestart(StatusTable statusTable) {
		long slotId = getActiveSlotId();
		// Skips the logout when no row is logged in, so restarting without a login only touches
		// the enabled state.
		if (slotId >= 0) {
			long authState = getCurrentAuthState();
			for (int i = 0; i < actions.size(); i++) {
				EnableAction action = actions.elementAt(i);
				if (action instanceof LogoutAction) {
					((LogoutAction)action).logoutAtRestart(statusTable, authState, slotId);
					break;
				}
			}
		}
		// a logout enables the table
		setEnabled(isP11Init);
	}
	
	/**
	 * Provides the tool tip.
	 * @param e the MouseEvent that initiated the ToolTip display
	 * @return the tool tip
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		Point p = e.getPoint();
		int r = rowAtPoint(p);
		int c = columnAtPoint(p);
		String toolTip = null;
		
		// only return tool tips for the slot ID
		if (c == SlotTableModel.COLUMN_SLOT_ID) {
			// Only column 0 has a tool tip; every other cell returns null.
			toolTip = getValueAt(r, c).toString();
		}

		return toolTip;
	}

	/**
	 * Sets the current authentication state.
	 * @param authState the new authentication state, zero meaning no login
	 */
	public static void setCurrentAuthState(long authState) {
		SlotTable.authState = authState;
		// A zero state means no login, so the generic flag is cleared with it.
		if (authState == 0L) {
			generic = false;
		}
	}
	
	/**
	 * Returns the current authentication state.
	 * @return authentication state
	 */
	public static long getCurrentAuthState() {
		return authState;				
	}

	/**
	 * Sets the generic state.
	 * @param generic whether a generic login is active
	 */
	public static void setGeneric(boolean generic) {
		SlotTable.generic = generic;
	}

	/**
	 * Returns true if a generic login is active.
	 * @return generic state
	 */
	public static boolean isGeneric() {
		return generic;				
	}
	
	/**
	 * Sets the enabled state of the table and adapts its background color.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// The background follows the enabled state, so a locked table is visibly greyed.
			this.setBackground(UIManager.getColor("Table.background"));
		} else {
			this.setBackground(UIManager.getColor("Table.gridColor"));
		}
	}  
	
	/**
	 * Locks the slot table for any interaction except logout.
	 * @param softlocked true to lock; false unlocks only if no login is active
	 */
	public void setSoftlocked(boolean softlocked) {
		if (softlocked) {
			setEnabled(false);
		} else {
			// Unlocking keeps the table disabled while a login is active.
			if (authState == 0L) {
				setEnabled(true);
			}
		}
	}
}
