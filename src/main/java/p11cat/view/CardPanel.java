/*
 * Hosts Card pages in a CardLayout, keyed by each card's name.
 */
package p11cat.view;

import java.awt.CardLayout;

import javax.swing.JPanel;

public class CardPanel extends JPanel
{
	private static final long	serialVersionUID	= 7809224480830521652L;

	private CardLayout			cardLayout;

	public CardPanel()
	{
		super();
		cardLayout = new CardLayout();
		setLayout(cardLayout);
	}
	public void addCard(Card card)
	{
		add(card, card.getName());
	}
	/**
	 * A null card is ignored; otherwise the card's init runs before it is brought to front, so it
	 * shows fresh content.
	 */
	public void showCard(Card card)
	{
		if (card != null)
		{
			card.init();
			cardLayout.show(this, card.getName());
		}
	}
}
