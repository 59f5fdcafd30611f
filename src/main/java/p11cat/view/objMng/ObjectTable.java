package p11cat.view.objMng;

import java.awt.Point;
import java.awt.event.MouseEvent;

import p11cat.StatusInfo;
import p11cat.model.ObjectTableModel;
import p11cat.model.P11Object;
import p11cat.view.Table;

/**
 * The object table, that is used by the ObjectTablePanel for PKCS#11 objects.
 * <br>
 * <br><i>Popup Menu</i> ----
 */
public class ObjectTable extends Table
{
	private static final long serialVersionUID = 4633837933282831760L;

	/**
	 * The object table model for PKCS#11 objects.
	 */
	private ObjectTableModel objectTableModel = null;
	
	/**
	 * The StatusInfo object of the P11CAT application.
	 */
	private StatusInfo statusInfo;


	/**
	 * Creates an object table for PKCS#11 objects.
	 * A row sorter for the table is automatically created.
	 * @param statusInfo the StatusInfo object of the P11CAT application.
	 */
	public ObjectTable(StatusInfo statusInfo) {
		super();
		
		// Save the StatusInfo object in a local variable.
		this.statusInfo = statusInfo;
		
		// Call the method setAutoCreateRowSorter to enable sorting of the table.
		setAutoCreateRowSorter(true);
		
		// The model field is kept so rows can be added and updated directly without casting
		// getModel().
		objectTableModel = new ObjectTableModel();
		setModel(objectTableModel);
	}
	
	
	/**
	 * Adds one object to the object table.
	 * @param object the object to add to the table.
	 * @return the row index of the added object.
	 */
	public int addObject(P11Object object) {
		return objectTableModel.addObject(object);
	}
	
	/**
	 * Adds multiple objects to the object table and selects only the
	 * added objects.
	 * @param objects the objects to add to the table.
	 */
	public void addAndSelectObjects(P11Object[] objects) {
		// Clear the table's selection.
	    clearSelection();
	    
	    // The first object replaces the selection and the rest are appended, so only the new rows
	    // end up selected.
	    boolean first = true;
	    // For each object in the array of created objects do:
	    for (int i = 0; i < objects.length; i++) {
	    	// Add the object to the table.
	    	int row = addObject(objects[i]);
	    	// Convert the row index into a view index.
	    	int index = convertRowIndexToView(row);
	    	// In case it's the first object, set a selection interval to the object's row.
	    	if (first) {
	    		// The model row is converted to a view index because the table may be sorted and
	    		// selection works on view rows.
	    		getSelectionModel().setSelectionInterval(index, index);
	    		first = false;
	    	}
	    	// In case it's not the first object, add the selection interval to the table.
	    	else {
	    		getSelectionModel().addSelectionInterval(index, index);
	    	}
	    }
	    
	    // Scrolls so the new selection is visible after adding.
	    scrollToSelectedRow();
	}
	
	/**
	 * Removes all entries from the table.
	 */
	public void clear() {
		objectTableModel.clear();
		// Re-enabling auto row sorting installs a fresh sorter, dropping any sort built on the old
		// rows.
		setAutoCreateRowSorter(true);
	}
	
	
	/**
	 * Updates all selected rows of this table.
	 * The update is done by the method updateObject
	 * of the ObjectTableModel class.
	 *
	 */
	public void updateSelectedObjects() {
		if (getSelectedRowCount() > 0) {
			int [] rows = getSelectedRows();
			// Change all selected objects:
			for (int i = 0; i < rows.length; i++) {
				// Selected rows are view indices; the model needs model indices when the table is
				// sorted.
				int row = convertRowIndexToModel(rows[i]);
				objectTableModel.updateObject(row, statusInfo);
			}
		}
	}
	
	@Override
	public String getToolTipText(MouseEvent ev) {
		Point p = ev.getPoint();
		int currentRow = rowAtPoint(p);
		int currentColumn = columnAtPoint(p);
		
		// Values starting with "0x" are read as hex byte pairs; for example "0x4142" gets the
		// tooltip "0x4142  (AB)".
		String toolTipText = getValueAt(currentRow, currentColumn).toString();
		
		// Check if the toolTipText starts with "0x".
		if (toolTipText.startsWith("0x")) {
			// Convert the hex digit pairs after the leading "0x" into characters.
			StringBuilder str = new StringBuilder();
			// The bound length-1 stops before a trailing odd digit, so "0x414" converts only "41".
			for (int i = 2; i < toolTipText.length()-1; i += 2) {
				// Get a substring with the length of two characters.
				String subStr = toolTipText.substring(i, i+2);
				
				// Convert the hex string into an integer and convert that integer into a character.
				str.append((char) Integer.parseInt(subStr, 16));
			}
			
			// Append the result to the toolTipText.
            toolTipText += "  (" + str.toString() + ")";
		}
		
		return toolTipText;
	}
}
