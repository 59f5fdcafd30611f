package p11cat.controller;

import javax.swing.AbstractAction;

import p11cat.Constants;
import p11cat.model.AuthState;
import p11cat.model.ObjectTableModel;
import p11cat.view.SlotTable;
import p11cat.view.objMng.ObjectTable;

/**
 * This is an action which is enabled and disabled by the tables on
 * the right depending on the login status, initialization status and
 * selected slot. The condition for enabling and disabling is stored
 * in the enableCondition variable having a value from EnableCondition
 *
 */
public abstract class EnableAction extends AbstractAction {

	private static final long serialVersionUID = -871265085633358982L;

	public enum EnableCondition {
		ALWAYS_TRUE, // always enabled

		// Conditions on slot selection in slot table

		ST_IS_P11_INIT,
		ST_SLOT_SELECTED_NO_ERROR,
		ST_NO_LOGIN_OR_LOGGED_SLOT_SELECTED,
		ST_NO_LOGIN_AND_TOKEN_INIT,
		ST_NO_LOGIN_AND_PIN_INIT,
		ST_LOGIN,
		ST_LOGIN_SO,
		ST_LOGIN_SO_AND_PIN_NOT_INIT,
		/**
		 * Logged-in as user
		 */
		ST_LOGIN_USER,
		/**
		 * Logged-in as user or as keymanager
		 */
		ST_LOGIN_USER_OR_KEYM,
		ST_LOGIN_SO_OR_USER,
		ST_LOGIN_SO_ONLY_OR_USER_ONLY,
		ST_LOGIN_ADMIN_AND_TOKEN_INIT, // logged-in as admin and
									   // token initialized
		ST_FOR_INIT_TOKEN, // for init token: admin login if the token
						   // is not initialized, otherwise no login
		ST_LOGIN_KEY_MANAGER,
		// Conditions on objects selection
		
		OT_OBJECTS_SELECTED,
		OT_ONE_OBJECT_SELECTED,
		OT_CERT_SELECTED,
		
		OT_OBJECTS_SELECTED_AND_LOGIN_USER_OR_KEYM,
	}  
	
	private EnableCondition enableCondition;
	
	private boolean isNoLoginOrLoggedSlotSelected(SlotTable stable) {
		int selectedSlotRow = stable.getSelectedRow();
		int loggedInSlotRow = stable.getLoggedIntoRow();
		// True when no slot is logged in, or when the logged-in slot is the selected one.
		return (loggedInSlotRow < 0 || loggedInSlotRow == selectedSlotRow);
	}
	
	public EnableAction(String name, EnableCondition enableCondition) {
		super(name);
		this.enableCondition = enableCondition;
		// Every action starts disabled except ALWAYS_TRUE, until a table calls setEnabled with its
		// current state.
		setEnabled(enableCondition.equals(EnableCondition.ALWAYS_TRUE));
	}
	
	public EnableCondition getEnableCondition() {
		return enableCondition;
	}
	
	/**
	 * Called by the slot table on changes. The OT_ conditions are not listed in this switch, so
	 * for them this always disables the action.
	 */
	public void setEnabled(SlotTable stable) {
		if (enableCondition.equals(EnableCondition.ALWAYS_TRUE)) {
			return;
		}
		
		if (enableCondition.equals(EnableCondition.ST_IS_P11_INIT)) {
			setEnabled(stable.isP11Init());
			return;
		}
		
		// No selection or a slot in error disables every condition below, whatever the login
		// state.
		if (stable.getSelectedRow() < 0 || stable.hasError(stable.getSelectedRow())) {
			setEnabled(false);
			return;			
		}
		// now we have a valid slot selected
		boolean b = false;
		
		// Login-dependent conditions also require that the login belongs to the selected slot, not
		// to some other slot.
		boolean isSlotLoggedIn = (stable.getSelectedRow() == stable.getLoggedIntoRow());
		
		AuthState as = new AuthState(SlotTable.getCurrentAuthState());
		
		switch (enableCondition) {

		case ST_SLOT_SELECTED_NO_ERROR:
			b = true;
			break;
			
		case ST_NO_LOGIN_OR_LOGGED_SLOT_SELECTED:
			b = isNoLoginOrLoggedSlotSelected(stable);
			break;
						
		case ST_NO_LOGIN_AND_TOKEN_INIT:
			b = as.isZero() && stable.getCurrentTokenInitStatus().equals(Constants.InitStatus.TRUE);
			break;
			
		case ST_NO_LOGIN_AND_PIN_INIT:
			b = as.isZero() && stable.getCurrentPinInitStatus().equals(Constants.InitStatus.TRUE);
			break;
			
		case ST_LOGIN:
			b = !as.isZero();
			break;
			
		case ST_LOGIN_SO:
			b = as.isSO() && isSlotLoggedIn;
			break;
			
		case ST_LOGIN_SO_AND_PIN_NOT_INIT:
			b = as.isSO() && stable.getCurrentPinInitStatus().equals(Constants.InitStatus.FALSE) && isSlotLoggedIn;
			break;
			
		case ST_LOGIN_USER:
			b = as.isUser() && isSlotLoggedIn;
			break;
		case ST_LOGIN_USER_OR_KEYM:
			b = ( as.isUser() || as.isKeyManager() ) && isSlotLoggedIn;
			break;			
		case ST_LOGIN_SO_OR_USER:
			b = ( as.isSO() || as.isUser() ) && isSlotLoggedIn;
			break;
			
		case ST_LOGIN_SO_ONLY_OR_USER_ONLY:
			// Generic login mode excludes this condition, as does holding both roles at once.
			b = (isSlotLoggedIn && 
				 ((as.isSO() && !as.isUser() && !SlotTable.isGeneric()) ||
				 (as.isUser() && !as.isSO() && !SlotTable.isGeneric())) );
			break;
			
		case ST_LOGIN_ADMIN_AND_TOKEN_INIT:
			b = as.isAdmin() && stable.getCurrentTokenInitStatus().equals(Constants.InitStatus.TRUE);
			break;
			
		// An uninitialized token needs an admin login, while an initialized one needs no login at
		// all.
		case ST_FOR_INIT_TOKEN:
			if (!stable.getCurrentTokenInitStatus().equals(Constants.InitStatus.TRUE)) {
				b = as.isAdmin();
			} else {
				b = as.isZero();
			}
			break;			
		case ST_LOGIN_KEY_MANAGER:
			b = as.isKeyManager() && isSlotLoggedIn;
			break;
		case ALWAYS_TRUE:
		case ST_IS_P11_INIT:
		}
		
		setEnabled(b);
	}

	/**
	 * Called by the object table. The ST_ conditions fall to default here and disable the action.
	 */
	public void setEnabled(ObjectTable otable) {
		if (enableCondition.equals(EnableCondition.ALWAYS_TRUE)) {
			return;
		}
		
		boolean b = false;
		
		switch (enableCondition) {
		case OT_OBJECTS_SELECTED:
			b = (otable.getSelectedRowCount() > 0);
			break;
			
		case OT_ONE_OBJECT_SELECTED:
			b = (otable.getSelectedRowCount() == 1);
			break;

		case OT_CERT_SELECTED:
			if (otable.getSelectedRowCount() == 1) {
				// The class column holds the object class name, compared with the CKO_CERTIFICATE
				// constant's text.
				String objClass = (String) otable.getValueAt(otable.getSelectedRow(), ObjectTableModel.COLUMN_CLASS);
				b = objClass.equals(Constants.ObjClass.CKO_CERTIFICATE.toString());
			}
			break;

		case OT_OBJECTS_SELECTED_AND_LOGIN_USER_OR_KEYM:
			AuthState as = new AuthState(SlotTable.getCurrentAuthState());			
			b = (otable.getSelectedRowCount() > 0) && (as.isUser() || as.isKeyManager());
			break;
		
		default:
		}	
		
		setEnabled(b);
	}
	
}
