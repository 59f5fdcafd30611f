/*
 * Login button for AuthPanel. Its action is a CommandAction bound to the given command panel, the
 * credential fields are handed on to ListenerButton, and a back-reference lets code holding the
 * button reach the panel.
 */
package p11cat.view.login;

import javax.swing.JTextField;

import p11cat.Messages;
import p11cat.controller.CommandAction;
import p11cat.view.CommandNodePanel;
import p11cat.view.ListenerButton;

class AuthPanelLoginButton extends ListenerButton
{

	private static final long serialVersionUID = -7268579162497447886L;

	private AuthPanel authPanel;

	public AuthPanelLoginButton(final CommandNodePanel cmdPanel, final AuthPanel authPanel,
					final JTextField[] listenerFieldsLogin)
	{
		super(new CommandAction(Messages.getString("P11CAT.Login.Button"), cmdPanel), //$NON-NLS-1$
						listenerFieldsLogin);
		this.authPanel = authPanel;
	}

	public AuthPanel getAuthPanel()
	{
		return authPanel;
	}

}
