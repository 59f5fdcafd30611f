/*
 * Plain button whose text, icon and enabled state all come from the Action it is given.
 */
package p11cat.view.login;

import javax.swing.Action;
import javax.swing.JButton;

public class LogoutButton extends JButton
{

	private static final long serialVersionUID = 4123528685781010430L;

	public LogoutButton(Action action)
	{
		super(action);
	}

}
