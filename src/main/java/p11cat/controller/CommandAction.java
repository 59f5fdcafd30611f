package p11cat.controller;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import p11cat.view.CommandNodePanel;

/**
 * This class represents the action associated with a button within the
 * command nodes. It forwards the event to the executeCommand method
 * of the command node panel it belongs to.
 *
 */
public class CommandAction extends AbstractAction {

	private static final long serialVersionUID = -6088304849391827641L;

	private CommandNodePanel parent;
	
	public CommandAction(String name, CommandNodePanel parent) {
		super(name);
		this.parent = parent;
	}

	/**
	 * All buttons of a command node share its executeCommand method, so the event is passed on so
	 * the node can tell the source.
	 */
	public void actionPerformed(ActionEvent event) {
		parent.executeCommand(event);
	}
	
}
