package p11cat.view.objMng;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.controller.EnableAction;
import p11cat.controller.OpenCardAction;
import p11cat.model.AttributeTableModel;
import p11cat.view.AttributeTable;
import p11cat.view.Card;

/**
 * Panel, to display the attribute list of a PKCS#11 object.
 * <br>
 * <br><i>Panel</i>: <i>Table</i>
 * <br>
 * <br>
 * <br><i>ToolBar Button</i> ----
 * <br>
 * <br><i>Entries of the Menu "Card"</i> ----
 * <br>
 * 
 */
class ListAttrPanel extends Card
{
	private static final long serialVersionUID = 5444454316719776512L;
	
	
	/**
	 * The StatusInfo object of the P11CAT application.
	 */
	private StatusInfo statusInfo;
	
	/**
	 * The panel with the object table.
	 */
	private ObjectTablePanel objectTablePanel;
	
	/**
	 * The table for this panel.
	 */
	private AttributeTable table;
	
	
	/**
	 * Creates a panel to display the attribute list of a PKCS#11 object.
	 * @param statusInfo the StatusInfo object of the P11CAT application.
	 * @param objectTablePanel the panel with the object table.
	 */
	public ListAttrPanel(StatusInfo statusInfo, final ObjectTablePanel objectTablePanel) {
		// The card title comes from the message bundle, so the key must exist there for the card
		// to show a title.
		super(Messages.getString("P11CAT.ObjMng.ListAttr"));
		
		// Add a Button, for switching back to the objectTablePanel.
		addBackButtonPanel(objectTablePanel, Messages.getString("P11CAT.ButtonText.BackObjTable"));
		
		// Add an Action and a button to the objectTablePanel, for switching the card back to the listAttrPanel.
		OpenCardAction openAction = new OpenCardAction(this, EnableAction.EnableCondition.OT_ONE_OBJECT_SELECTED);
		// Registering the action lets the object table panel enable or disable it as the selection
		// changes, so the forward button only works with exactly one object selected.
		objectTablePanel.registerAction(openAction);
		// The button lives on the object table panel's toolbar, not on this card, because it is
		// the way in to this card.
		objectTablePanel.addToolBarButton(openAction, "/forward.png");
		
		
		///////////////////////////////////////////////////////////////////////////
		//              Build a JPanel with a label to it's left:                //
		///////////////////////////////////////////////////////////////////////////
		// Create the label.
		JLabel label = new JLabel(Messages.getString("P11CAT.ObjMng.ListAttr.Label"));
		// Make sure that the label will be displayed BOLD.
		Font font = label.getFont();
		// A look and feel may return no font; deriving from null would throw.
		if (font != null) {
			// OR-ing in BOLD keeps any italic style the label already had.
			label.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
		}
		// Create a JPanel, with the label at it's left.
		JPanel labelPanel = new JPanel();
		// Left alignment keeps the label flush with the table below instead of centred.
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		labelPanel.add(label);
		
		
		///////////////////////////////////////////////////////////////////////////
		//                     Build the JTable JScrollPane:                     //
		///////////////////////////////////////////////////////////////////////////
		// Create the table.
		this.table = new AttributeTable();
		// Create a JScrollPane with the table.
		JScrollPane scrollPane = new JScrollPane(table);
		
		
		///////////////////////////////////////////////////////////////////////////
		//           Combine the above generated JPanels to one JPanel:          //
		///////////////////////////////////////////////////////////////////////////
		JPanel contentPanel = new JPanel();
	    // Zero gaps let the label sit directly on top of the scroll pane.
	    contentPanel.setLayout(new BorderLayout(0,0));
	    contentPanel.add(labelPanel, BorderLayout.NORTH);
	    contentPanel.add(scrollPane, BorderLayout.CENTER);
	    
	    
	    ///////////////////////////////////////////////////////////////////////////
	    // Add the above generated JPanel to the CENTER of the ListAttrPanel,    //
	    // which is an instance of the class Card.                               //
	    ///////////////////////////////////////////////////////////////////////////
	    add(contentPanel, BorderLayout.CENTER);
	    
	    // Save parameter in class variables.
	    this.statusInfo = statusInfo;
	    // The panel is kept so init() can read the currently selected handle each time the card
	    // opens.
	    this.objectTablePanel = objectTablePanel;
	}
	
	
	/**
	 * Initializes this panel.
	 * Gets the object handle of the selected object by the objectTablePanel
	 * and uses it, to create a AttributeTableModel object.
	 * This AttributeTableModel object is used by the AttributeTable
	 * to display the object's attribute list.
	 */
	public void init() {
		// Get the selected object handle by the objectTablePanel.
		long hObject = objectTablePanel.getSelectedObjectHandle();
		
		// Get a string with the attribute list of the object.
		String attributeValueList = null;
		// On failure attributeValueList stays null and the table model is still built with it, so
		// the card shows without attributes instead of keeping stale ones.
		try {
			// A handle of 0 arrives here when no row is selected.
			attributeValueList = P11.getAttributeValueList(hObject);
		}
		catch (Exception e) {
			// Print PKCS#11 exceptions to the status bar. Nothing else can be done.
			statusInfo.printException(e, statusInfo.getActiveSlotId());
		}
		
		// Create a AttributeTableModel object, which uses the string
		// above, and pass the model to the table.
		table.init(new AttributeTableModel(hObject, attributeValueList, statusInfo));
	}
}
