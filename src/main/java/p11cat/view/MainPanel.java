/*
 * Builds the application's main window content and drives the PKCS#11 lifecycle from it. The
 * constructor lays out a tool bar on top, a status bar at the bottom, and a horizontal split in
 * the centre: slot tabs on the left, and on the right a vertical split with the card panel above
 * the status message tabs. The status table, the shared tool bar, the menu bar and a StatusInfo
 * object are handed to each card panel, so all cards report through the same components. After
 * construction, init() initializes PKCS#11 and starts slot discovery. clear() undoes this for a
 * restart, and close() calls clear() and then ends the process.
 */
package p11cat.view;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import p11cat.Messages;
import p11cat.P11;
import p11cat.StatusInfo;
import p11cat.controller.ClearStatusTableAction;
import p11cat.controller.EnableAction;
import p11cat.controller.OpenCardAction;
import p11cat.controller.RestartAction;
import p11cat.controller.SaveStatusTableAction;
import p11cat.controller.ShowAboutDialogAction;
import p11cat.controller.ShowVersionInfoDialogAction;
import p11cat.view.backup.BackupRestorePanel;
import p11cat.view.configMng.ConfigMngPanel;
import p11cat.view.info.InfoPanel;
import p11cat.view.login.LoginPanel;
import p11cat.view.objMng.ObjectMngPanel;
import p11cat.view.slotMng.SlotMngPanel;

/**
 * The main panel of the P11CAT application.
 */
public class MainPanel extends JPanel {

	private static final long serialVersionUID = -8294157074762934261L;

	private ToolBar toolBar;
	
	private StatusTable statusTable;
	
	private SlotPanel slotPanel;
	
	private OpenCardAction openDefaultCardAction;

	/**
	 * Main GUI which includes all the other elements.
	 * @param p11cat the P11CAT frame
	 * @param menuBar the main menu bar
	 */
	public MainPanel(P11CAT p11cat, JMenuBar menuBar) {		
		
		this.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setLayout(new BorderLayout(5, 5));
		
		// status table with scrollbar
	    statusTable = new StatusTable();
	    JScrollPane scrollPane = new JScrollPane(statusTable);
	    // Gives the empty viewport area below the last row the table's colour, so a short table
	    // does not show a different background.
	    scrollPane.getViewport().setBackground(statusTable.getBackground());

	    // status table action bar
	    JToolBar actionBar = new JToolBar();
	    actionBar.setOrientation(JToolBar.VERTICAL);
	    actionBar.setFloatable(false);
	    actionBar.add(new SaveStatusTableAction(statusTable));
	    actionBar.add(new ClearStatusTableAction(statusTable));
		
	    JPanel statusPanel = new JPanel();
	    statusPanel.setLayout(new BorderLayout(0, 0));
	    statusPanel.add(actionBar, BorderLayout.EAST);
	    statusPanel.add(scrollPane, BorderLayout.CENTER);
	    
		JTabbedPane statusTabs = new JTabbedPane();
		statusTabs.setMinimumSize(new Dimension(400, 150));
		statusTabs.addTab(Messages.getString("P11CAT.StatusPanel.Title"), statusPanel);
		
		// main toolBar
		toolBar = new ToolBar();
		JPanel tbPanel = new JPanel();
		tbPanel.setBorder(BorderFactory.createEtchedBorder());
		tbPanel.setLayout(new BorderLayout());
		tbPanel.add(toolBar);
		this.add(tbPanel, BorderLayout.NORTH);
		
		// buttons
		RestartAction restartAction = new RestartAction(this);
		toolBar.addButton(restartAction, "/reload.png");
		toolBar.addSeparator();
		
		// status bar
	    StatusBar statusBar = new StatusBar();
		this.add(statusBar, BorderLayout.SOUTH);
		
		// card panel
	    Card defaultCard = new Card("Default");
		// With the ALWAYS_TRUE condition this action can always switch back to the default card;
		// clear() relies on that during a restart.
		openDefaultCardAction = new OpenCardAction(defaultCard, EnableAction.EnableCondition.ALWAYS_TRUE);

		// slot (selection) panel
		slotPanel = new SlotPanel(openDefaultCardAction, restartAction, statusTable, statusBar);
		
		JTabbedPane slotTabs = new JTabbedPane();
		slotTabs.addTab(Messages.getString("P11CAT.SlotPanel.Title"), slotPanel);
		
		// the StatusInfo facade
		StatusInfo statusInfo = new StatusInfo(p11cat, statusTable, slotPanel.getSlotTable());
		
		// add cards to the card panel
		CardPanel cardPanel = new CardPanel();
		cardPanel.addCard(defaultCard);
		cardPanel.addCard(new InfoPanel(menuBar, toolBar, statusInfo));
		
		cardPanel.addCard(new LoginPanel(menuBar, toolBar, statusInfo, openDefaultCardAction));
		cardPanel.addCard(new SlotMngPanel(menuBar, toolBar, statusInfo));
		cardPanel.addCard(new ObjectMngPanel(menuBar, toolBar, statusInfo, restartAction));
		// This separator falls between whatever the panels added before and after it place on the
		// shared tool bar, so the order of these addCard calls sets the tool bar grouping.
		toolBar.addSeparator();
		cardPanel.addCard(new ConfigMngPanel(menuBar, toolBar, statusInfo));
		cardPanel.addCard(new BackupRestorePanel(menuBar, toolBar, statusInfo));
		
		// help menu
		ShowAboutDialogAction showAboutDialogAction = new ShowAboutDialogAction(p11cat);
		ShowVersionInfoDialogAction showVersionInfoDialogAction = new ShowVersionInfoDialogAction(p11cat);
		// The menu takes its title from the about action.
		JMenu helpMenu = new JMenu(showAboutDialogAction);
	    helpMenu.add(showAboutDialogAction);
	    helpMenu.add(showVersionInfoDialogAction);
	    menuBar.add(helpMenu);
		
	    JSplitPane splitPaneV = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPaneV.setTopComponent(cardPanel);
		splitPaneV.setBottomComponent(statusTabs);
		splitPaneV.setBorder(BorderFactory.createEmptyBorder());
		// Gives 90% of any extra height to the card panel and 10% to the status tabs.
		splitPaneV.setResizeWeight(0.9);
		
		JSplitPane splitPaneH = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPaneH.setLeftComponent(slotTabs);
		splitPaneH.setRightComponent(splitPaneV);
		splitPaneH.setBorder(BorderFactory.createEmptyBorder());
		
		this.add(splitPaneH, BorderLayout.CENTER);
	}
	
	/**
	 * Initializes PKCS#11 and the slot panel.
	 */
	public void init() {
		// If initialization throws, the error is printed and slotPanel.init(false) runs, so no
		// slot discovery starts.
		try {
			P11.initialize();
			statusTable.printInfo(Messages.getString("P11CAT.Message.P11Initialized"));
			slotPanel.init(true);
		} catch (Exception e) {
			statusTable.printException(e);
			statusTable.printError(Messages.getString("P11CAT.Message.P11CfgCheck"));
			slotPanel.init(false);
		}
	}
	
	/**
	 * Clear resources during restart.
	 */
	public void clear() {
		// Returns to the default card first. The active slot is then logged out while PKCS#11 is
		// still initialized, and only after that is the library finalized.
		openDefaultCardAction.actionPerformed(null);
		slotPanel.getSlotTable().logoutAtRestart(statusTable);
		P11.finalizeP11();
		statusTable.printInfo(Messages.getString("P11CAT.Message.P11Finalized"));
	}
	
	/**
	 * Clears resources and exits the P11CAT application.
	 */
	public void close() {
		clear();
		// The process ends only after clear() has logged out and finalized PKCS#11.
		System.exit(0);
	}
}
