/*
 * Button that is enabled only while none of its watched text fields is empty. Each field reports
 * document changes and key presses to it, and Enter in a field clicks the button when it is
 * enabled.
 */
package p11cat.view;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ListenerButton extends JButton implements DocumentListener, KeyListener
{
	private static final long	serialVersionUID	= -1720641276730851048L;
	private JTextField[]		fields;

	public ListenerButton(Action action, JTextField[] enableFields)
	{
		super(action);
		this.fields = enableFields;
		for (int i = 0; i < fields.length; i++)
		{
			fields[i].getDocument().addDocumentListener(this);
			fields[i].addKeyListener(this);
		}
		// Starts disabled until the first text change triggers updateButton.
		setEnabled(false);
	}
	/**
	 * Only fields that are showing, visible and enabled count, so a hidden or disabled empty field
	 * does not block the button; with no fields the button is enabled.
	 */
	public void updateButton()
	{
		boolean enableButton = true;
		for (int i = 0; i < fields.length; i++)
		{
			JTextField field = fields[i];
			if (field.isShowing() && field.isVisible() && field.isEnabled() 
					&& (field.getDocument().getLength() == 0))
			{
				enableButton = false;
				break;
			}
		}
		setEnabled(enableButton);
	}
	public void changedUpdate(DocumentEvent e)
	{
		updateButton();
	}
	public void insertUpdate(DocumentEvent e)
	{
		updateButton();
	}
	public void removeUpdate(DocumentEvent e)
	{
		updateButton();
	}
	public void keyPressed(KeyEvent e)
	{
		if ((e.getKeyCode() == KeyEvent.VK_ENTER) && isEnabled())
		{
			doClick();
		}
	}
	public void keyReleased(KeyEvent e)
	{
		;
	}
	public void keyTyped(KeyEvent e)
	{
		;
	}
}
