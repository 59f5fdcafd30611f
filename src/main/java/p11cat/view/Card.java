/*
 * Base panel for one page of a card layout, where the component name is both the visible title and
 * the key CardPanel uses to show it. Subclasses add a bold title header or a back button that
 * opens the previous card, and override init, which CardPanel calls each time the card is shown.
 */
package p11cat.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import p11cat.controller.EnableAction;
import p11cat.controller.OpenCardAction;

public class Card extends JPanel
{
	private static final long	serialVersionUID	= 1683003783314485821L;

	protected void addTitlePanel()
	{
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));

		JLabel title = new JLabel(getName());
		Font f = title.getFont();
		// Keeps the current font style and adds bold, one point larger than the label's default
		// size.
		title.setFont(f.deriveFont(f.getStyle() | Font.BOLD, f.getSize2D() + 1));
		titlePanel.add(title);
		titlePanel.add(Box.createRigidArea(new Dimension(0, 10)));
		titlePanel.add(new JSeparator());
		titlePanel.add(Box.createRigidArea(new Dimension(0, 10)));
		// Both header helpers use the NORTH region, which BorderLayout fills with one component,
		// so whichever helper runs last is the one displayed.
		add(titlePanel, BorderLayout.NORTH);
	}
	protected void addBackButtonPanel(Card previousCard, String previousCardName)
	{
		JPanel backButtonPanel = new JPanel();
		backButtonPanel.setLayout(new BoxLayout(backButtonPanel, BoxLayout.Y_AXIS));

		JButton backButton = new JButton();
		// The back action is always enabled, and the button text is overwritten with the previous
		// card's name after the action is set.
		backButton.setAction(new OpenCardAction(previousCard, EnableAction.EnableCondition.ALWAYS_TRUE));
		backButton.setText(previousCardName);
		backButton.setIcon(new ImageIcon(getClass().getResource("/back.png"))); //$NON-NLS-1$
		backButtonPanel.add(backButton);

		backButtonPanel.add(Box.createRigidArea(new Dimension(0, 10)));

		add(backButtonPanel, BorderLayout.NORTH);
	}
	public Card(String title)
	{
		super();
		setName(title);
		setLayout( new BorderLayout(0, 0));
		setBorder( new EmptyBorder( 10, 10, 10, 10));
	}
	public Card(String title, int padding)
	{
		super();
		setName(title);
		setLayout( new BorderLayout(0, 0));
		setBorder( new EmptyBorder( padding, padding, padding, padding));
	}
	/**
	 * Empty by default; CardPanel calls it right before the card is shown.
	 */
	public void init()
	{
	}
}
