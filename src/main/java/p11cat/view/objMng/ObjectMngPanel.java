package p11cat.view.objMng;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.DeleteObjectsAction;
import p11cat.controller.EnableAction;
import p11cat.controller.ExportCertAction;
import p11cat.controller.OpenCard2Action;
import p11cat.controller.OpenCardAction;
import p11cat.controller.RestartAction;
import p11cat.view.Card;
import p11cat.view.CardPanel;
import p11cat.view.ToolBar;

/**
 * This is the Panel, which is displayed, when the menu "PKCS#11 Object Management" is selected.
 * It contains a CardPanel, which contains the cards of this panel.
 * <br>
 * <br><i>Panel</i>: <i>title panel*, CardPanel</i> (with below cards)
 * <br>
 * <br>
 * <br><i>ToolBar Button</i> <b>Enter PIN</b>
 * <br>
 * <br><i>Entries of the Menu "Card"</i> <b>Enter PIN, Generate...</b>
 * <br>
 * 
 */
public class ObjectMngPanel extends Card
{
	/**
	 * Private class.
	 *
	 */
	private class ObjectMngPanelListener implements ComponentListener
	{
		public void componentHidden(ComponentEvent e) {
			// Hiding this panel releases the slot table lock so the user can switch slots again.
			statusInfo.softlockSlotTable(false);
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentResized(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
			// While object management is shown, the slot table is soft-locked so the active slot
			// cannot change under the loaded objects.
			statusInfo.softlockSlotTable(true);
		}
	};
	
	
	private static final long serialVersionUID = 915926678896404548L;
	
    /**
     * Contains the above cards.
     * @see CardPanel
     * @see Card
     */
    private CardPanel cardPanel;
    
    /**
     * The ObjectTablePanel for this panel.
     */
    private ObjectTablePanel objectTablePanel;
    
    /**
     * The ListAttrPanel for this panel.
     */
    private ListAttrPanel listAttrPanel;
    
    
    /**
     * The StatusInfo object of the P11CAT application.
     */
    private StatusInfo statusInfo;
    
    /**
     * The ObjectMngPanelListener object for the ComponentListener of this panel.
     */
    private ObjectMngPanelListener listener;
    
	
	/**
	 * Creates the panel, which is displayed, when the menu "PKCS#11 Object Management" is selected.
	 * An OpenCardAction to switch the card of the CardPanel is added to the "login/logout" ToolBar Button of the MainPanel,
	 * and to the "PKCS#11 Object Management" Menu Item of the menu bar.
	 * <br>
	 * <br><i>Panel</i>: <i>title panel*, CardPanel</i> (with below cards)
	 * <br><i>ToolBar Button</i> <b>Enter PIN</b>
	 * <br><i>Entries of the "PKCS#11 Object Management" Menu</i> <b>Enter PIN, Generate..., Import...</b>
	 * @param menuBar the menu bar of the main frame.
	 * @param toolBar the ToolBar of the main frame, which is placed by the login/logout button.
	 * @param statusInfo the class StatusInfo of the P11CAT application.
	 * @param restartAction the RestartAction of the MainPanel.
	 * @see Card#addTitlePanel()
	 * @see p11cat.view.MainPanel
	 * @see CardPanel
	 * @see Card
	 * @see ToolBar
	 * @see OpenCardAction
	 * @see RestartAction
	 */
	public ObjectMngPanel(JMenuBar menuBar, ToolBar toolBar, StatusInfo statusInfo, RestartAction restartAction) {
		// Set the title to the card panel.
		super(Messages.getString("P11CAT.ObjMng"));
		
		// Add a title panel at the NORTH of this card.
		addTitlePanel();
		
		// Create the OpenCardAction, which opens this Panel.
		// Add it to the ToolBar.
		OpenCardAction openAction = new OpenCardAction(this, EnableAction.EnableCondition.ST_LOGIN_USER_OR_KEYM);
		// Registering at the slot table lets the action follow the login state, so the card opens
		// only for a user or key manager login.
		statusInfo.registerActionAtSlotTable(openAction);
		toolBar.addButton(openAction, "/password.png");
		
		// Create a Menu, which uses the "Object Management" OpenCardAction.
		// The login/logout ToolBar Action is used for it, so that
		// the Menu item will get it's icon from ToolBar.
		JMenu menu = new JMenu(openAction);
		// The menu is built from the action, so it shares its text, icon and enabled state.
		menuBar.add(menu);
		
		// Create a new CardPanel, which contains the cards of
		// the menu "PKCS#11 Object Management".
		cardPanel = new CardPanel();
		
		// Create the object table panel. Add it to the CardPanel.
	    objectTablePanel = new ObjectTablePanel(statusInfo, this, restartAction);
	    // The object table panel is added first; the later panels receive it and depend on it
	    // existing.
	    cardPanel.addCard(objectTablePanel);
	    
	    // Create the OpenCard2Action for the objectTablePanel.
	    // Add it to the Menu "PKCS#11 Object Management".
	    OpenCard2Action openCard2Action = new OpenCard2Action(openAction, objectTablePanel, openAction.getEnableCondition());
	    // This action also follows the login state, using the same condition as openAction so menu
	    // item and toolbar button agree.
	    statusInfo.registerActionAtSlotTable(openCard2Action);
	    menu.add(openCard2Action);
	    menu.addSeparator();
	    
	    // Create the generate panel. Add it to the CardPanel.
	    GeneratePanel generatePanel = new GeneratePanel(menu, statusInfo, objectTablePanel, openAction);
	    cardPanel.addCard(generatePanel);
	    menu.addSeparator();
	    
	    // Create the import panel. Add it to the CardPanel.
	    ImportPanel importPanel = new ImportPanel(menu, statusInfo, objectTablePanel, openAction);
	    cardPanel.addCard(importPanel);
	    
	    // These buttons are added after the generate and import panels, so they follow any toolbar
	    // buttons those panels add.
	    objectTablePanel.addToolBarButton(new ExportCertAction(statusInfo, objectTablePanel), "/filesave.png");
	    objectTablePanel.addToolBarButton(new DeleteObjectsAction(statusInfo, objectTablePanel), "/editdelete.png");
	    
	    // Create the listAttr panel. Add it to the CardPanel.
	    listAttrPanel = new ListAttrPanel(statusInfo, objectTablePanel);
	    cardPanel.addCard(listAttrPanel);
		
		// Finally add the card panel at the CENTER of this panel.
		add(cardPanel, BorderLayout.CENTER);
		// statusInfo must be set before the listener is added, since the listener reads it when
		// the panel is shown.
		this.statusInfo = statusInfo;
		
		// Create a ComponentListener obejct and add it to the panel.
		listener = new ObjectMngPanelListener();
		addComponentListener(listener);
	}
	
	
	/**
	 * Initializes the object table panel of this card panel by fillObjectTable().
	 * @see ObjectTablePanel#fillObjectTable
	 */
	public void init() {
		// Reloading starts a background task, so the table may still be filling when the card
		// appears.
		objectTablePanel.fillObjectTable();
		cardPanel.showCard(objectTablePanel);
	}
	
	/**
	 * Switches the card of the cardPanel to the listAttrPanel. 
	 */
	public void showListAttrPanel() {
		cardPanel.showCard(listAttrPanel);
	}
}
