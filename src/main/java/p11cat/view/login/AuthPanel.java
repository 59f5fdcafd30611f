/*
 * Collects a user name plus one of three kinds of credential for a generic login: a password, a
 * key file with an optional password, or a smartcard key specification. Radio buttons choose the
 * kind; itemStateChanged stores the choice in cmd, flips the CardLayout to the matching card and
 * calls the login button's updateButton. getAuthToken reads only the fields of the chosen card and
 * flattens them into one string. setDeepEnabled walks the whole component tree to switch
 * everything on or off.
 */
package p11cat.view.login;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import p11cat.LayoutHelper;
import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.BrowseAction;
import p11cat.view.CommandNodePanel;

class AuthPanel extends JPanel implements ItemListener
{
	private static final long serialVersionUID = -6143147550300980920L;

	/**
	 * Names for the three credential kinds; each constant's name() serves both as a radio button
	 * action command and as a CardLayout key, which is how a selection finds its card.
	 */
	private static enum CMD
	{
		P, K, S
	}

	/**
	 * Starts as P to match the preselected password radio button and the password card, which is
	 * added first and so is the card CardLayout shows initially.
	 */
	private String cmd = CMD.P.name();

	private CardLayout cardLayout;
	private JPanel cardPanel;
	private JTextField userNameField = new JTextField(20);
	private JPasswordField passwordField;
	private JTextField keyfileField;
	private JPasswordField keyfilePwdField;
	private JTextField keyspecField;
	private AuthPanelLoginButton loginButton;

	/**
	 * Walks the tree depth-first, setting each component before its children, so cards hidden by
	 * the CardLayout are switched as well.
	 */
	private void setDeepEnabled(final Component component, final boolean enabled)
	{
		// Returning early also skips anything inside the button, so enabling the panel leaves the
		// button as it was.
		if (component == loginButton)
		{
			// the login button is never enabled here, only disabled
			if (enabled)
				return;
		}

		component.setEnabled(enabled);

		// Every Swing JComponent is a Container, so this also recurses into labels and fields,
		// which simply have no children.
		if (component instanceof Container)
		{
			Container container = (Container) component;
			for (int i = 0; i < container.getComponentCount(); i++)
			{
				setDeepEnabled(container.getComponent(i), enabled);
			}
		}

	}

	/**
	 * All three buttons share one ButtonGroup, so selecting one deselects the others; the password
	 * button starts selected.
	 */
	private JPanel createRadioButtonPanel()
	{
		JPanel panel = new JPanel();
		JRadioButton passwordRadioButton = new JRadioButton(Messages
						.getString("P11CAT.Login.Generic.RadioButton.Password")); //$NON-NLS-1$
		passwordRadioButton.setActionCommand(CMD.P.name());
		passwordRadioButton.setSelected(true);

		JRadioButton keyfileRadioButton = new JRadioButton(Messages
						.getString("P11CAT.Login.Generic.RadioButton.KeyFile")); //$NON-NLS-1$
		keyfileRadioButton.setActionCommand(CMD.K.name());

		JRadioButton smartcardRadioButton = new JRadioButton(Messages
						.getString("P11CAT.Login.Generic.RadioButton.Smartcard")); //$NON-NLS-1$
		smartcardRadioButton.setActionCommand(CMD.S.name());

		ButtonGroup radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(passwordRadioButton);
		radioButtonGroup.add(keyfileRadioButton);
		radioButtonGroup.add(smartcardRadioButton);

		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel.add(passwordRadioButton);
		panel.add(keyfileRadioButton);
		panel.add(smartcardRadioButton);

		// Listeners are attached only after setSelected(true), so the initial selection fires no
		// itemStateChanged; that matters because loginButton is not created until after this
		// method returns.
		passwordRadioButton.addItemListener(this);
		keyfileRadioButton.addItemListener(this);
		smartcardRadioButton.addItemListener(this);

		return panel;
	}

	private JPanel createPasswordPanel()
	{
		JPanel panel = new JPanel();

		passwordField = new JPasswordField(20);
		passwordField.setText(""); //$NON-NLS-1$

		// adjust size and positions
		passwordField.setMaximumSize(new Dimension(passwordField.getMaximumSize().width, passwordField
						.getPreferredSize().height));

		JLabel passwordLabel = new JLabel(Messages
						.getString("P11CAT.Login.Generic.LabelPassword")); //$NON-NLS-1$
		passwordLabel.setLabelFor(passwordField);

		panel.setLayout(new SpringLayout());
		panel.add(passwordLabel);
		panel.add(passwordField);

		LayoutHelper.makeSpringGrid(panel, new int[][]
		{
		{ 0, 1 } }, new int[]
		{ 0, 5, 0 }, new int[]
		{ 5, 5 });

		return panel;
	}

	private JPanel createKeyfilePanel(final StatusInfo statusInfo)
	{
		JPanel panel = new JPanel();

		keyfileField = new JTextField(20);
		keyfileField.setText(""); //$NON-NLS-1$

		JLabel keyfileLabel = new JLabel(Messages
						.getString("P11CAT.Login.Generic.LabelKeyFile")); //$NON-NLS-1$
		keyfileLabel.setLabelFor(keyfileField);

		JButton browseButton = new JButton(new BrowseAction(statusInfo, keyfileField,
						Messages.getString("P11CAT.Login.Generic.BrowseTitle")));

		keyfilePwdField = new JPasswordField(20);
		keyfilePwdField.setText(""); //$NON-NLS-1$

		JLabel keyfilePwdLabel = new JLabel(Messages
						.getString("P11CAT.Login.Generic.LabelKeyFilePwd")); //$NON-NLS-1$
		keyfilePwdLabel.setLabelFor(keyfilePwdField);

		panel.setLayout(new SpringLayout());
		panel.add(keyfileLabel);
		panel.add(keyfileField);
		panel.add(browseButton);
		panel.add(keyfilePwdLabel);
		panel.add(keyfilePwdField);

		LayoutHelper.makeSpringGrid(panel, new int[][]
		{
		{ 0, 1, 2 },
		{ 3, 4, -1 } }, new int[]
		{ 0, 5, 5, 0 }, new int[]
		{ 5, 5, 5 });

		return panel;
	}

	private JPanel createSmartcardPanel()
	{
		JPanel panel = new JPanel();

		keyspecField = new JTextField(20);
		keyspecField.setText(""); //$NON-NLS-1$

		// adjust size and positions
		keyspecField.setMaximumSize(new Dimension(keyspecField.getMaximumSize().width, keyspecField
						.getPreferredSize().height));

		JLabel keyspecLabel = new JLabel(Messages
						.getString("P11CAT.Login.Generic.LabelSmartcard")); //$NON-NLS-1$
		keyspecLabel.setLabelFor(keyspecField);

		panel.setLayout(new SpringLayout());
		panel.add(keyspecLabel);
		panel.add(keyspecField);

		LayoutHelper.makeSpringGrid(panel, new int[][]
		{
		{ 0, 1 } }, new int[]
		{ 0, 5, 0 }, new int[]
		{ 5, 5 });

		return panel;
	}

	/**
	 * The card names must equal the radio buttons' action commands, because itemStateChanged
	 * passes the command straight to cardLayout.show.
	 */
	private JPanel createCardPanel(final StatusInfo statusInfo)
	{
		cardLayout = new CardLayout();
		JPanel panel = new JPanel(cardLayout);

		panel.add(createPasswordPanel(), CMD.P.name());
		panel.add(createKeyfilePanel(statusInfo), CMD.K.name());
		panel.add(createSmartcardPanel(), CMD.S.name());

		return panel;
	}

	public AuthPanel(final StatusInfo statusInfo, final CommandNodePanel cmdPanel)
	{
		JLabel userNameLabel;
		JLabel authTokenLabel;
		JPanel radioButtonPanel;
		JPanel buttonPanelFlow;

		userNameField.setText(""); //$NON-NLS-1$

		userNameLabel = new JLabel(Messages
						.getString("P11CAT.Login.Generic.LabelUserName")); //$NON-NLS-1$
		userNameLabel.setLabelFor(userNameField);

		authTokenLabel = new JLabel(Messages
						.getString("P11CAT.Login.Generic.LabelAuthToken")); //$NON-NLS-1$
		radioButtonPanel = createRadioButtonPanel();
		cardPanel = createCardPanel(statusInfo);

		// passwordField, keyfileField and keyspecField are only assigned inside createCardPanel,
		// so this array has to be built after it or it would hold nulls; keyfilePwdField is not
		// among them.
		JTextField[] fields =
		{ userNameField, passwordField, keyfileField, keyspecField };
		loginButton = new AuthPanelLoginButton(cmdPanel, this, fields);
		buttonPanelFlow = new JPanel();
		buttonPanelFlow.add(loginButton);

		setLayout(new SpringLayout());
		add(userNameLabel);
		add(userNameField);
		add(authTokenLabel);
		add(radioButtonPanel);
		add(cardPanel);
		add(buttonPanelFlow);

		// The numbers in the grid follow the order of the add calls above, from 0 for the user
		// name label to 5 for the button row, with -1 for an empty cell.
		LayoutHelper.makeSpringGrid(this, new int[][]
		{
		{ 0, 1, -1 },
		{ 2, 3, -1 },
		{ -1, 4, -1 },
		{ -1, 5, -1 } }, new int[]
		{ 5, 10, 5, 5, 5 }, new int[]
		{ 5, 5, 5, 5, 5 });
	}

	/**
	 * Clears every input and disables the button for a fresh login; the chosen credential kind and
	 * the visible card stay as they were.
	 */
	public void init()
	{
		userNameField.setText(""); //$NON-NLS-1$
		clearAuthToken();
		loginButton.setEnabled(false);
	}

	/**
	 * Empties the fields of all three cards, not only the visible one, and leaves the user name
	 * untouched.
	 */
	public void clearAuthToken()
	{
		passwordField.setText(""); //$NON-NLS-1$
		keyfileField.setText(""); //$NON-NLS-1$
		keyfilePwdField.setText(""); //$NON-NLS-1$
		keyspecField.setText(""); //$NON-NLS-1$
	}

	public String getUserName()
	{
		return userNameField.getText();
	}

	/**
	 * Example: with the key file card chosen, path k.p12 and password pw give "k.p12#pw", while an
	 * empty password gives just "k.p12".
	 */
	public String getAuthToken()
	{
		if (cmd.equals(CMD.P.name()))
		{
			return new String(passwordField.getPassword());
		}
		else if (cmd.equals(CMD.K.name()))
		{
			String keyfileStr = keyfileField.getText();
			String keyfilePwdStr = new String(keyfilePwdField.getPassword());
			if (keyfilePwdStr.equals("")) //$NON-NLS-1$
			{
				return keyfileStr;
			}
			else
			{
				return keyfileStr + "#" + keyfilePwdStr; //$NON-NLS-1$
			}

		}
		else if (cmd.equals(CMD.S.name()))
		{
			return keyspecField.getText();
		}

		// Only reached if cmd matches none of the three names; cmd is assigned only from the
		// initializer and the radio buttons' commands, which are always one of them.
		return ""; //$NON-NLS-1$
	}

	/**
	 * Applies the recursive switch to this panel and all its contents, subject to the login-button
	 * rule in the private overload.
	 */
	public void setDeepEnabled(final boolean enabled)
	{
		setDeepEnabled(this, enabled);
	}

	/**
	 * Invoked when a radio button is selected
	 */
	@Override
	public void itemStateChanged(final ItemEvent e)
	{
		// Each switch fires DESELECTED for the old button and SELECTED for the new one; ignoring
		// the first keeps cmd from taking the command of the button being left.
		if (e.getStateChange() != ItemEvent.SELECTED)
			return;

		cmd = ((JRadioButton) e.getItem()).getActionCommand();
		cardLayout.show(cardPanel, cmd);
		// Called last, after cmd and the visible card have both changed.
		loginButton.updateButton();
	}

}
