/*
 * Node panel type whose subclasses must run a command when an action event arrives.
 */
package p11cat.view;

import java.awt.event.ActionEvent;

public abstract class CommandNodePanel extends NodePanel
{
	private static final long serialVersionUID = 5853629881261555413L;
	
	public abstract void executeCommand(ActionEvent ae);
}
