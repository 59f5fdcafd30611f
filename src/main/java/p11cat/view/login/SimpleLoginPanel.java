package p11cat.view.login;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import p11cat.Messages;
import p11cat.StatusInfo;
import p11cat.controller.CommandAction;
import p11cat.controller.OpenCardAction;
import p11cat.view.ListenerButton;

/**
 *
 * Class to contain the view of the SimpleLoginPanel.
 *
 */
abstract class SimpleLoginPanel extends LoginNodePanel {

    private static final long serialVersionUID = 6328258888021562580L;

    private JPasswordField pinField = new JPasswordField(20);

    private ListenerButton loginButton;
    /**
     *
     * Sole class constructor.
     *
     * @param statusInfo
     *            The status panel to which the action relates.
     * @param cardAction
     *            The card action passed on to the login node panel.
     * @param pinLabel
     *            Label for pin field
     */
    public SimpleLoginPanel(StatusInfo statusInfo, OpenCardAction cardAction,
            String pinLabel) {

        super(statusInfo, cardAction);

        // The PIN field starts empty; init() clears it again each time the panel is shown.
        pinField.setText(""); //$NON-NLS-1$


        JLabel pinFieldLabel = new JLabel(pinLabel);
        pinFieldLabel.setLabelFor(pinField);

        // The button is tied to this field array, so its enabled state follows the PIN field.
        JTextField[] fields = { pinField };
        loginButton = new ListenerButton(new CommandAction(Messages
                .getString("P11CAT.Login.Button"), this), fields); //$NON-NLS-1$

        setLayout(new FlowLayout(FlowLayout.LEFT));
        add(pinFieldLabel);
        add(pinField);
        add(loginButton);

    }

    @Override
    public void init() {
        pinField.setText(""); //$NON-NLS-1$
        // After a reset the field is empty, so the login button starts disabled until the watched
        // PIN field gets input.
        loginButton.setEnabled(false);
    }

    /**
     * Method to get the current value of the pin field.
     *
     * @return The pin currently entered into the pin field.
     */
    public String getPin() {
        // Builds a new String from the password field's char array on every call, so the returned
        // PIN is a copy.
        return new String(pinField.getPassword());
    }
}
